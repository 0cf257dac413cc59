/*
 * Binds Hunt records from a FirebaseUI query to list rows that reuse the business list-item
 * layout. Each row hides the distance and badge views and shows only the title. Tapping a row
 * opens the grading screen when the scoring permission and the admin context are both true;
 * otherwise it opens the detail screen. In both cases the hunt is passed as a parcelable extra,
 * with request code 1.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

public class HuntAdapter extends FirebaseRecyclerAdapter<Hunt, HuntAdapter.MyHolder> {

    private Context mContext;
    /**
     * Read once in the constructor as "canScan" OR "isAdmin" from preferences, so later preference
     * changes are not seen by an existing adapter.
     */
    private boolean userCanScore;
    /**
     * Supplied by whoever creates the adapter; grading needs both this and userCanScore.
     */
    private boolean adminContext;

    HuntAdapter(FirebaseRecyclerOptions<Hunt> options, Context context,boolean adminContext) {
        super(options);
        this.mContext = context;
        this.adminContext = adminContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        userCanScore = sharedPreferences.getBoolean("canScan", false) || sharedPreferences.getBoolean("isAdmin", false);
    }

    @Override
    protected void onBindViewHolder(@NonNull MyHolder holder, int position, @NonNull final Hunt model) {
        holder.titleTextView.setText(model.getTitle());
        // Hunts have no distance or special badge, so these views are hidden on every bind, which
        // also resets recycled rows.
        holder.distanceTextView.setVisibility(View.GONE);
        holder.distanceUnitTextView.setVisibility(View.GONE);
        holder.specialImageView.setVisibility(View.GONE);
        holder.recreationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags must hold. A scorer browsing outside the admin list still gets the
                // ordinary detail screen.
                if(userCanScore&&adminContext) {
                    // mContext is cast to Activity to start the screen for a result, so the
                    // adapter must be built with an Activity context.
                    Intent intent = new Intent(v.getContext(), HuntGradingActivity.class);
                    // model is the final parameter captured per bind, so each row's listener sends
                    // its own hunt.
                    intent.putExtra("itemDetailParcelable", model);
                    intent.putExtra("itemType","hunt");
                    ((Activity) mContext).startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(v.getContext(), HuntDetailActivity.class);
                    intent.putExtra("itemDetailParcelable", model);
                    intent.putExtra("itemType","hunt");
                    ((Activity) mContext).startActivityForResult(intent, 1);
                }
            }
        });
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_business, parent, false);
        return new MyHolder(view);
    }

    /**
     * Looks up the row views once per inflated view so binds reuse them.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView distanceTextView;
        TextView distanceUnitTextView;
        TextView categoryTimeTextView;
        RelativeLayout recreationRelativeLayout;
        ImageView specialImageView;

        public MyHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            distanceTextView = v.findViewById(R.id.list_distance);
            distanceUnitTextView = v.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = v.findViewById(R.id.list_category);
            recreationRelativeLayout = v.findViewById(R.id.recreation);
            specialImageView = v.findViewById(R.id.special_image_view);
        }
    }
}
