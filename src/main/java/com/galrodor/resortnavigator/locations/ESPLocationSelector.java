/*
 * Shows a screen listing the listed campground locations from the Firebase database and lets the
 * user pick an active one. onCreate sets a default reference point and registers a lasting value
 * listener. Each data change rebuilds the whole list: read the children, sort them by ordinal with
 * sortLocations, then inflate one row per location. Tapping an active row stores its time zone,
 * theme colours and icon set in shared preferences, hands the location to FirebaseUtils, and opens
 * the detail screen or the grid menu. onDestroy removes the listener registered in onCreate.
 */
package com.galrodor.resortnavigator.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Campground Location Selector.
 */
public class ESPLocationSelector extends BaseActivity {
    /**
     * Static, so it is shared by every instance of this screen; each data change replaces it with
     * a new list.
     */
    private static List<CampgroundLocation> locations;
    /**
     * Static reference point for the distance calculation, reset from string resources on every
     * onCreate.
     */
    private static Location mLocation = new Location("");
    /**
     * This activity, kept so the anonymous listeners below can use it as their Context.
     */
    private Activity mContext;
    /**
     * Private "resort_navigator" preferences that receive the selected location's settings on a
     * row tap.
     */
    private SharedPreferences sharedPref;
    /** The lasting list query and its listener, removed when the screen is destroyed. */
    private Query mLocationQuery;
    /**
     * Holds the listener returned by addValueEventListener, so onDestroy can remove the same
     * instance.
     */
    private ValueEventListener mLocationListener;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        final DatabaseReference databaseRef = FirebaseUtils.getDatabaseRef(this);

        // Double.parseDouble throws NumberFormatException if either resource string is not a
        // number, and this happens before super.onCreate.
        mLocation.setLatitude(Double.parseDouble(getString(R.string.campground_selector_default_lat)));
        mLocation.setLongitude(Double.parseDouble(getString(R.string.campground_selector_default_long)));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esp_location_selector);

        mContext = this;

        sharedPref = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);

        // Open the drawer from the hamburger icon.
        findViewById(R.id.hamburgerMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        // Keep this data synced.
        databaseRef.child("campground-locations").keepSynced(true);

        // Get locations.
        mLocationQuery = databaseRef.child("campground-locations").orderByChild("listed").equalTo(true);
        // Only children whose "listed" field equals true are returned. The listener fires once
        // with the current data and again on every later change, so the list below is rebuilt each
        // time.
        mLocationListener = mLocationQuery.addValueEventListener(

            new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {

                    // Add items.
                    locations = new ArrayList<CampgroundLocation>();

                    // The children arrive in the query's "listed" order, so the real order comes
                    // only from sortLocations.
                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                        CampgroundLocation temp = child.getValue(CampgroundLocation.class);
                        // The database key becomes the location's ID, because the stored value
                        // does not supply it.
                        temp.setID(child.getKey());

                        locations.add(temp);
                    }

                    // Sort items.
                    locations = sortLocations(locations);

                    // Get content container.
                    LinearLayout contentContainer = (LinearLayout) findViewById(R.id.campground_location);

                    // Remove previous views.
                    contentContainer.removeAllViews();

                    // Declare layout parameters.
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

                    // Add views for every item.
                    for (final CampgroundLocation currentItem : locations) {

                        // Inflating with a null root means the row's own layout params are
                        // dropped. The params passed to addView on the next line replace them.
                        LinearLayout curOuterLayout = (LinearLayout) getLayoutInflater()
                            .inflate(R.layout.list_item_esp_campground_locations, null);

                        // Each row gets zero height and weight 1. In a vertical container the rows
                        // share the space equally, so three locations each take a third.
                        contentContainer.addView(curOuterLayout, linearLayoutParams);

                        // Add drawable and text.
                        TextView mainText = (TextView) curOuterLayout.findViewById(R.id.list_title);
                        mainText.setText(currentItem.getName());

                        // Get drawable view.
                        SimpleDraweeView imageView =
                            (SimpleDraweeView) curOuterLayout.findViewById(R.id.location_header);

                        // Set drawables.
                        ResortNavigatorUtils.setLocalOrRemoteDrawable(imageView,
                            mContext,
                            currentItem.getLocalDrawable(),
                            currentItem.getDrawable());

                        // Get distance.
                        float[] results = new float[3];

                        Location.distanceBetween(
                            mLocation.getLatitude(),
                            mLocation.getLongitude(),
                            currentItem.getLatitude(),
                            currentItem.getLongitude(),
                            results);

                        // Set string description.
                        TextView locationText = (TextView) curOuterLayout.findViewById(R.id.list_location);
                        locationText.setText(currentItem.getCity() + ", " + currentItem.getState());

                        // Set active text and listener.
                        TextView isActive = (TextView) curOuterLayout.findViewById(R.id.active);
                        RelativeLayout isActiveListener =
                            (RelativeLayout) curOuterLayout.findViewById(R.id.location);

                        // Set listener for active locations.
                        if (currentItem.getActive()) {
                            // Clears any text left from the layout, so active rows show no status
                            // label.
                            isActive.setText(null);
                            // Open the selected location.
                            isActiveListener.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Store time zone.
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("campgroundTimeZone", currentItem.getTimeZone());

                                    // Store theme colors.
                                    editor.putInt("colorAccent", Color.parseColor(currentItem.getColorAccent()));
                                    // Color.parseColor throws IllegalArgumentException for a
                                    // string it cannot read. A bad colour therefore stops the tap
                                    // handler before the preferences are saved or the next screen
                                    // opens.
                                    editor.putInt("colorBackground", Color.parseColor(currentItem.getColorBackground()));
                                    editor.putInt("colorPrimary", Color.parseColor(currentItem.getColorPrimary()));

                                    // Choose icon set.
                                    editor.putString("iconSet", currentItem.getIconSet());
                                    // apply updates the in-memory preferences at once and writes
                                    // them to disk in the background, so the next screen can read
                                    // them right away.
                                    editor.apply();

                                    // Store the location and update the database location references.
                                    FirebaseUtils.loadSelectedCampgroundParams(currentItem, mContext);

                                    // Set up the correct menu or behaviour.
                                    Intent intent;
                                    // getBusinessOnly can be null, and the null check avoids an
                                    // unboxing exception. A null or false value opens the grid
                                    // menu; only true opens the detail screen.
                                    if (currentItem.getBusinessOnly() != null && currentItem.getBusinessOnly()) {
                                        intent = new Intent(mContext, ItemDetailActivity.class);
                                    } else {
                                        intent = new Intent(mContext, GridMenuActivity.class);
                                    }

                                    // Pass the selected location.
                                    intent.putExtra("currentLocationParcel", currentItem);

                                    mContext.startActivity(intent);
                                }
                            });
                        } else {
                            // Inactive rows show the inactive label, and their click listener is
                            // cleared. A recycled listener from an earlier active state cannot
                            // fire.
                            isActive.setText(R.string.location_inactive);
                            // Disable listener for inactive locations.
                            isActiveListener.setOnClickListener(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            }
        );
    }

    @Override
    protected void onDestroy() {
        // Without this, the listener would keep firing after the activity is gone and would touch
        // views of a destroyed screen.
        mLocationQuery.removeEventListener(mLocationListener);
        super.onDestroy();
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's reassignment does
     * not change the reference.
     */
    private static List<CampgroundLocation> sortLocations(List<CampgroundLocation> campgroundLocations) {
        Collections.sort(campgroundLocations, new Comparator<CampgroundLocation>() {
            @Override
            public int compare(CampgroundLocation lhs, CampgroundLocation rhs) {

                // Locations without an ordinal sort after all that have one. Two nulls compare
                // equal, and because Collections.sort is stable they keep their database order.
                // For example, ordinals 2, null, 1 sort to 1, 2, null.
                if (lhs.getOrdinal() == null) {
                    // Locations without an ordinal go last.
                    return rhs.getOrdinal() == null ? 0 : 1;
                } else if (rhs.getOrdinal() == null) {
                    return -1;
                } else {
                    // Both ordinals are present, so their natural ordering decides the result in
                    // ascending order.
                    return lhs.getOrdinal().compareTo(rhs.getOrdinal());
                }
            }
        });

        return campgroundLocations;
    }
}
