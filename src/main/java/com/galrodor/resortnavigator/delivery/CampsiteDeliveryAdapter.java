package com.galrodor.resortnavigator.delivery;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampsiteDelivery;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.text.DecimalFormat;

/**
 * Binds each campsite delivery from the database into a lodging-style row: the title is centered,
 * the sleeps views are hidden and the cheapest rate is shown. Tapping a row opens
 * CampsiteDeliveryDetailActivity with the model as a parcelable extra. mContext is captured when a
 * holder is created and used later when binding and on click.
 */
class CampsiteDeliveryAdapter extends FirebaseRecyclerAdapter<CampsiteDelivery, CampsiteDeliveryAdapter.MyHolder> {

    /**
     * Filled in onCreateViewHolder, which RecyclerView runs before binding any holder it created.
     */
    private Context mContext;

    /**
     * Formats a price with a dollar sign, grouping and two decimals, e.g. 1234.5 becomes
     * "$1,234.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    CampsiteDeliveryAdapter(FirebaseRecyclerOptions<CampsiteDelivery> options) {
        super(options);
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView sleepsTextView;
        TextView rateTextView, sleepsLabelTextView;
        RelativeLayout relativeLayout;

        public MyHolder(View v) {
            super(v);
            titleTextView = (TextView) v.findViewById(R.id.list_title);
            sleepsTextView = (TextView) v.findViewById(R.id.list_sleeps_value);
            sleepsLabelTextView = (TextView) v.findViewById(R.id.list_sleeps);
            rateTextView = (TextView) v.findViewById(R.id.list_rate);
            relativeLayout = (RelativeLayout) v.findViewById(R.id.item_lodging);
        }
    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, final CampsiteDelivery model) {

        // Copies the database key from the snapshot's reference onto the model, so the parcel sent
        // on tap carries it.
        model.setKey(getRef(position).getKey());

        // Set the title
        holder.titleTextView.setText(model.getTitle());

        // Hide the Sleeps value
        holder.sleepsTextView.setVisibility(View.GONE);
        // Hide the Sleeps label
        holder.sleepsLabelTextView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                holder.titleTextView.getLayoutParams();
        // Centers the title now that the sleeps views are hidden.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        holder.titleTextView.setLayoutParams(layoutParams);

        // -1.0 marks that no rate has been seen yet; the first rate always replaces it and later
        // ones only when smaller.
        double lowest = -1.0;

        for (int i = 0; i < model.getRates().size(); i++ ) {
            if (model.getRates().get(i).getRate() < lowest || lowest == -1.0) {
                lowest = model.getRates().get(i).getRate();
            }
        }

        // Rates of 25.0 and 15.5 give "$15.50"; an empty rates list leaves -1.0, which, like a
        // lowest rate of 0, shows the no-charge text.
        if (lowest < .01) {
            holder.rateTextView.setText(mContext.getString(R.string.no_charge));
        } else {
            holder.rateTextView.setText(this.decFormatter.format(lowest));
        }

        // The listener captures this bind's model and is replaced on each rebind, so a recycled
        // row opens its current item.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detailIntent = new Intent(mContext, CampsiteDeliveryDetailActivity.class);
                detailIntent.putExtra("com.galrodor.resortnavigator.model.CampsiteDelivery", model);
                mContext.startActivity(detailIntent);
            }
        });
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        mContext = viewGroup.getContext();
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_lodging, viewGroup, false);

        return new MyHolder(view);
    }
}
