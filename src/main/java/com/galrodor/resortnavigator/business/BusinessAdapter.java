/*
 * Binds business records from a Firebase query to list rows. Each row shows the title, an optional
 * distance (converted to kilometres when configured), remote icons picked from a config snapshot,
 * an optional category line and a special marker, and it opens the detail screen when clicked.
 * onCreateViewHolder captures the parent's context and builds the icon layout params that
 * onBindViewHolder reuses, so binding depends on a holder having been created first. Because rows
 * are recycled, each bind sets visibility, icons and the title's centering rule in both
 * directions.
 */
package com.galrodor.resortnavigator.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.detail.BusinessDetailActivity;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class BusinessAdapter extends FirebaseRecyclerAdapter<Business, BusinessAdapter.MyHolder> {
    /**
     * Database child path the list reads from. The value "dining-resort" suppresses distances, and
     * the path prefixes the item path handed to the detail screen.
     */
    private final String dbContext;
    /**
     * Icon config keyed by icon name. An icon is drawn only if its entry has an active child equal
     * to true, and its url child gives the image address.
     */
    private DataSnapshot listIconsSnap;
    /**
     * Taken from the RecyclerView parent in onCreateViewHolder and null until then, so binding
     * relies on a holder having been created first.
     */
    private Context mContext;

    public BusinessAdapter(@NonNull FirebaseRecyclerOptions<Business> options, String dbContext, DataSnapshot listIconsSnap) {
        super(options);
        this.dbContext = dbContext;
        this.listIconsSnap = listIconsSnap;
    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, final Business model) {
        // Fill in the id from the database key if it is missing
        if (TextUtils.isEmpty(model.getId())) {
            // Written back into the model so the click handler's detail path uses the database key
            // when the record carries no id field.
            model.setId(getRef(position).getKey());
        }

        // Name
        holder.titleTextView.setText(model.getTitle());


        // Distance
        if (model.getDistance() == null || dbContext.equals("dining-resort") || !mContext.getResources().getBoolean(R.bool.display_business_distance)) {
            // Hide if we don't have a distance, if this is a dining item, or if the config doesn't show it
            holder.distanceTextView.setVisibility(View.GONE);
            holder.distanceUnitTextView.setVisibility(View.GONE);
        } else {
            // Distance is stored in miles: 3.0 becomes 4.828 in metric and shows as "5" after the
            // "%.0f" rounding below.
            double distance = model.getDistance();
            // If we're using metric we need to swap
            if (mContext.getResources().getBoolean(R.bool.use_metric)) {
                // miles to KM
                distance = (distance * 1.60934);
                holder.distanceUnitTextView.setText(R.string.distance_unit_metric);
            }

            holder.distanceTextView.setText(String.format(Locale.getDefault(), "%.0f", distance));
            holder.distanceTextView.setVisibility(View.VISIBLE);
            holder.distanceUnitTextView.setVisibility(View.VISIBLE);
        }

        // List Icons
        holder.listIconsLinearLayout.removeAllViews();
        // The icon row was just cleared, because recycled holders would otherwise still carry the
        // previous row's icons.
        if (model.getListIcons() != null && !model.getListIcons().isEmpty()) {
            for (String icon : model.getListIcons()) {
                StyleUtils.debugText("icon", icon);

                // Names missing from the snapshot, or not marked active, add no view.
                if (listIconsSnap.hasChild(icon) && listIconsSnap.child(icon).hasChild("active") &&
                        listIconsSnap.child(icon).child("active").getValue(Boolean.class)) {
                    SimpleDraweeView draweeView = new SimpleDraweeView(mContext);
                    // This is the shared icon-size params field built in onCreateViewHolder, not
                    // the category block's local of the same name.
                    draweeView.setLayoutParams(lp);
                    draweeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    try {
                        String urlString = listIconsSnap.child(icon).child("url").getValue(String.class);
                        StyleUtils.debugText("urlString", urlString);
                        // Validates the url; a malformed one skips the icon
                        URL myUrl = new URL(urlString);
                        Uri myUri = Uri.parse(urlString);

                        // Each icon gets its own hierarchy so the image is scaled to fit inside
                        // the fixed square rather than cropped.
                        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(mContext.getResources())
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                .build();

                        draweeView.setHierarchy(hierarchy);
                        draweeView.setImageURI(myUri);
                        holder.listIconsLinearLayout.addView(draweeView);
                    } catch (MalformedURLException e) {
                        // Only the bad icon is dropped, and the loop continues with the remaining
                        // names.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Category
        if (model.getCategory() == null || model.getCategory().equals("")) {
            // Hide the category and center the title vertically
            holder.categoryTimeTextView.setVisibility(View.GONE);
            // The title's layout params are changed in place and then set back so the view lays
            // out again with the new rule.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            holder.titleTextView.setLayoutParams(lp);
        } else {
            // category - if this item does indeed have category, we'll tack it on
            holder.categoryTimeTextView.setText(model.getCategory());
            holder.categoryTimeTextView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
            // Passing 0 removes the centering rule. Without this, a holder recycled from a row
            // with no category would keep its title centered over the category text.
            lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            holder.titleTextView.setLayoutParams(lp);
        }

        // Open the detail screen on click
        holder.recreationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logViewItemEventNoLocation("open_business", model.getTitle(), mContext);
                Intent detailIntent = new Intent(view.getContext(), BusinessDetailActivity.class);
                detailIntent.putExtra("itemDetailParcelable", model);
                // The detail screen gets both the parcelled model and its database path; dbContext
                // "shops" with id "k1" gives "shops/k1".
                detailIntent.putExtra("itemDetailPath", dbContext + "/" + model.getId());
                // The launch below casts mContext to Activity, so the list must be hosted in an
                // Activity context; request code 1 is what that Activity's result handler
                // receives.
                detailIntent.putExtra("itemType", "business");
                ((Activity) mContext).startActivityForResult(detailIntent, 1);
            }
        });

        // If it has a special it will show. Otherwise we will be hiding it
        holder.specialImageView.setVisibility((model.getHasSpecial()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Icon-size params shared by every icon view, rebuilt each time a holder is created, from the
     * list_favorite_image_dimens dimension.
     */
    LinearLayout.LayoutParams lp;
    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        final float iconSize = mContext.getResources().getDimension(R.dimen.list_favorite_image_dimens);
        lp = new LinearLayout.LayoutParams((int)iconSize, (int)iconSize);


        View customView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_business, parent, false);
        return new MyHolder(customView);
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView distanceTextView;
        TextView distanceUnitTextView;
        TextView categoryTimeTextView;
        RelativeLayout recreationRelativeLayout;
        ImageView specialImageView;
        LinearLayout listIconsLinearLayout;

        public MyHolder(View v) {
            super(v);

            titleTextView = v.findViewById(R.id.list_title);
            distanceTextView = v.findViewById(R.id.list_distance);
            distanceUnitTextView = v.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = v.findViewById(R.id.list_category);
            recreationRelativeLayout = v.findViewById(R.id.recreation);
            specialImageView = v.findViewById(R.id.special_image_view);
            listIconsLinearLayout = v.findViewById(R.id.left_list_icons);
        }
    }
}
