/*
 * Adapter for the navigation drawer. Each entry's key selects the action, and its value map
 * supplies the "title" and, for community rows, the "communityId". getView builds the row with a
 * dark gray icon and title, then attaches a click handler that closes the drawer and dispatches on
 * the key: menu-grid, login and settings screens, sign-out, favorites, or, for any unknown key,
 * loading that community from Firebase. Loading a community fills the "resort_navigator"
 * preferences with its colors, time zone, icon set, JSON and ID, and "change_community" removes
 * the JSON and ID again. The context must be an Activity, because it is cast for its layout
 * inflater and its drawer.
 */
package com.galrodor.resortnavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import com.galrodor.resortnavigator.events.AgendaActivity;
import com.galrodor.resortnavigator.mainmenu.SettingsActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.store.OrderHistoryActivity;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter presents the nav drawer menu items and contains all click actions for all
 * possible user logged in status.
 */

public class DrawerAdapter extends ArrayAdapter<Map.Entry<String, Map<String, String>>> {
    /**
     * Option keys matched against entry keys in getView; a key that matches none of these falls
     * through to the default branch and is treated as a community row.
     */
    static final String FIND_ANOTHER_RESORT = "change_community";
    static final String STAFF_VIEW = "staff_view";
    static final String GUEST_VIEW = "guest_view";
    static final String MAIN_MENU = "main_menu";
    static final String LOGIN = "login";
    static final String LOGOUT = "logout";
    static final String ORDERS = "orders";
    static final String NOTIFICATIONS = "notifications";
    static final String AGENDA = "myAgenda";
    static final String NOTIFICATION_SETTINGS = "notifications_settings";
    static final String NOTIFICATION_SYSTEM_SETTINGS = "notifications_system_settings";
    static final String ADD_TO_FAVORITES = "add_to_favorites";
    static final String REMOVE_FROM_FAVORITES = "remove_from_favorites";
    /**
     * Maps option keys to drawable resource names, which are resolved by name at bind time. Both
     * favorite keys share the star icon, and keys missing from the map get the person icon.
     */
    private static Map<String, String> iconMap;

    private final int layoutResourceId;
    private final Context mContext;

    /**
     * The map is refilled on every construction. The context must be an Activity, because getView
     * casts it.
     */
    DrawerAdapter(Context context, int layoutResourceId, List<Map.Entry<String, Map<String, String>>> data) {
        super(context, layoutResourceId, data);
        iconMap = new HashMap<>();
        iconMap.put(ADD_TO_FAVORITES, "baseline_star_white_36");
        iconMap.put(REMOVE_FROM_FAVORITES, "baseline_star_white_36");
        iconMap.put(FIND_ANOTHER_RESORT, "ic_map_white_36dp");
        iconMap.put(STAFF_VIEW, "baseline_vpn_key_white_24");
        iconMap.put(GUEST_VIEW, "baseline_menu_open_white_24");
        iconMap.put(MAIN_MENU, "baseline_menu_open_white_24");
        iconMap.put(LOGIN, "ic_power_settings_new_white_24dp");
        iconMap.put(LOGOUT, "ic_power_settings_new_white_24dp");
        iconMap.put(NOTIFICATION_SETTINGS, "ic_notifications_white_24dp");
        iconMap.put(NOTIFICATION_SYSTEM_SETTINGS, "ic_notifications_white_24dp");
        iconMap.put(NOTIFICATIONS, "baseline_list_white_24");
        iconMap.put(ORDERS, "baseline_receipt_white_24");
        iconMap.put(AGENDA, "ic_event_white_36dp");

        mContext = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflated through the activity's inflater into the parent's layout params without
        // attaching; the row is returned at the end.
        final View row = ((Activity) mContext).getLayoutInflater().inflate(layoutResourceId, parent, false);
        ImageView coverArt = row.findViewById(R.id.imageview_cover_art);
        TextView titleView = row.findViewById(R.id.textview_menu_item);
        final Map.Entry<String, Map<String, String>> currentEntry = getItem(position);
        final String option = currentEntry.getKey();
        if (iconMap.containsKey(option)) {
            // getIdentifier turns a name such as "ic_event_white_36dp" into its drawable id, and
            // it returns 0 when no drawable has that name.
            coverArt.setImageResource(mContext.getResources().getIdentifier(iconMap.get(option), "drawable",
                    mContext.getPackageName()));
        } else {
            coverArt.setImageResource(R.drawable.ic_person_white_24dp);
        }
        // The row label comes from the entry's value map, not from the key.
        titleView.setText(currentEntry.getValue().get("title"));
        coverArt.setColorFilter(Color.DKGRAY);
        titleView.setTextColor(Color.DKGRAY);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) mContext).drawerLayout.closeDrawer(GravityCompat.START);
                // Read on each click, so a community chosen since the row was bound is already
                // reflected.
                SharedPreferences sharedPref = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                // Null when no community is chosen, so the favorite calls below are skipped.
                final String currentLocationId = sharedPref.getString("currentLocationID", null);
                switch (option) {
                    case FIND_ANOTHER_RESORT:
                        // The selector activity's class name comes from a string resource and is
                        // loaded by reflection. If loading fails, the stack trace is printed, but
                        // the stored location has already been removed.
                        String locationClassString = mContext.getString(R.string.activity_location_selector);
                        try {
                            // Removing the current ID and JSON first means the selector starts
                            // with no community chosen.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.remove("currentLocationID");
                            editor.remove("currentLocationJson");
                            editor.apply();
                            Class<?> locationActivity = Class.forName(locationClassString);
                            Intent mIntent = new Intent(mContext, locationActivity);
                            // CLEAR_TOP together with finish() leaves the selector in place of the
                            // screens that were open for the old community.
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(mIntent);
                            ((Activity) mContext).finish();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                        /*
                         * The actions for STAFF_VIEW, GUEST_VIEW and LOGIN
                         * handle user's need to navigate around the menu grid, or go back
                         * to the grid's main menu from any screen on site.
                         */
                    case STAFF_VIEW:
                        Intent menuIntent = new Intent(mContext, GridMenuActivity.class);
                        menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // "gridDbContext" tells GridMenuActivity which menu tree to show:
                        // "staff-menu" here, "main-menu" for guests and after choosing a
                        // community.
                        menuIntent.putExtra("gridDbContext", "staff-menu");
                        mContext.startActivity(menuIntent);
                        break;
                    case GUEST_VIEW:
                        Intent guestIntent = new Intent(mContext, GridMenuActivity.class);
                        guestIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        guestIntent.putExtra("gridDbContext", "main-menu");
                        mContext.startActivity(guestIntent);
                        break;
                    case LOGIN:
                        mContext.startActivity(new Intent(mContext, AuthUIActivity.class));
                        break;
                    case LOGOUT:
                        // Sign-out is asynchronous. The completion callback opens the login screen
                        // with "signout" set and shows a toast without checking
                        // task.isSuccessful().
                        AuthUI.getInstance()
                                .signOut(mContext)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        Intent mIntent = new Intent(mContext, AuthUIActivity.class);
                                        mIntent.putExtra("signout", true);
                                        mContext.startActivity(mIntent);
                                        Toast.makeText(mContext, mContext.getString(R.string.toast_after_logout),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                        break;
                    // Both settings options open the same notification preference fragment
                    // directly, without the header list; only the system variant adds
                    // "messageRoot".
                    case NOTIFICATION_SETTINGS:
                    case NOTIFICATION_SYSTEM_SETTINGS:
                        Intent notificationIntent = new Intent(mContext, SettingsActivity.class);
                        if (option.equals(NOTIFICATION_SYSTEM_SETTINGS)) {
                            notificationIntent.putExtra("messageRoot", true);
                        }
                        notificationIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                SettingsActivity.NotificationPreferenceFragment.class.getName());
                        notificationIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                        mContext.startActivity(notificationIntent);
                        break;
                    case NOTIFICATIONS:
                        Intent notificationsIntent = new Intent(mContext, MessagesActivity.class);
                        // Opens the messages screen at its root.
                        notificationsIntent.putExtra("messageRoot", true);
                        mContext.startActivity(notificationsIntent);
                        break;
                    case ORDERS:
                        Intent orderHistoryIntent = new Intent(mContext, OrderHistoryActivity.class);
                        orderHistoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(orderHistoryIntent);
                        break;
                    case AGENDA:
                        Intent agenda = new Intent(mContext, AgendaActivity.class);
                        agenda.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(agenda);
                        break;
                    case ADD_TO_FAVORITES:
                        if (currentLocationId != null) {
                            // Passes true to mark the current community as a favorite, or false in
                            // the branch below to clear it. The final argument is null.
                            FirebaseUtils.setCommunityFavorite(mContext, currentLocationId,true, null);
                        }
                        break;
                    case REMOVE_FROM_FAVORITES:
                        if (currentLocationId != null) {
                            FirebaseUtils.setCommunityFavorite(mContext, currentLocationId,false, null);
                        }
                        break;
                    default:
                        // Community rows carry the community to open under "communityId" in their
                        // value map.
                        final String locationID = currentEntry.getValue().get("communityId");
                        DatabaseReference dbRef = FirebaseUtils.getDatabaseRef(mContext);
                        // keepSynced keeps both the community record and its data cached and
                        // synced locally, so they stay available offline.
                        dbRef.child("campground-locations").child(locationID).keepSynced(true);
                        dbRef.child("location-data").child(locationID).keepSynced(true);
                        Query locationData = dbRef
                                .child("campground-locations")
                                .child(locationID);
                        final Intent mIntent = new Intent(mContext, GridMenuActivity.class);

                        // One-shot read of the community record; onCancelled is empty, so a failed
                        // read leaves the drawer closed with nothing opened.
                        locationData.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(final DataSnapshot dataSnapshot) {
                                // A community whose record is gone yields null and is not opened.
                                CampgroundLocation campgroundLocation = dataSnapshot.getValue(CampgroundLocation.class);
                                if (campgroundLocation == null) {
                                    return;
                                }
                                // The record body has no ID of its own, so the database key is
                                // copied in before it is stored or sent on.
                                campgroundLocation.setID(dataSnapshot.getKey());
                                SharedPreferences sharedPref = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                                SharedPreferences.Editor locationEditor = sharedPref.edit();
                                locationEditor.putString("campgroundTimeZone", campgroundLocation.getTimeZone());
                                // Color.parseColor expects strings such as "#FF5722" and stores
                                // them as packed ARGB ints.
                                locationEditor.putInt("colorAccent", Color.parseColor(campgroundLocation.getColorAccent()));
                                locationEditor.putInt("colorBackground", Color.parseColor(campgroundLocation.getColorBackground()));
                                locationEditor.putInt("colorPrimary", Color.parseColor(campgroundLocation.getColorPrimary()));
                                // The optional colors are written only when present, so a
                                // community without them keeps the values saved by the previous
                                // community.
                                if (!TextUtils.isEmpty(campgroundLocation.getColorHighlightedText())) {
                                    locationEditor.putInt("colorHighlightedText", Color.parseColor(campgroundLocation.getColorHighlightedText()));
                                }
                                if (!TextUtils.isEmpty(campgroundLocation.getColorIcon())) {
                                    locationEditor.putInt("colorIcon", Color.parseColor(campgroundLocation.getColorIcon()));
                                }
                                // An icon set is accepted only if its "_camper" drawable exists;
                                // for example, set "forest" needs a drawable named forest_camper,
                                // and otherwise the default set from resources is stored.
                                if (mContext.getResources()
                                        .getIdentifier(campgroundLocation.getIconSet() + "_camper", "drawable", mContext.getPackageName()) == 0) {
                                    locationEditor.putString("iconSet", mContext.getString(R.string.default_icon_set));
                                } else {
                                    locationEditor.putString("iconSet", campgroundLocation.getIconSet());
                                }
                                // These are the same two keys that FIND_ANOTHER_RESORT removes.
                                locationEditor.putString("currentLocationJson", new Gson().toJson(campgroundLocation));
                                locationEditor.putString("currentLocationID", campgroundLocation.getID());
                                locationEditor.apply();
                                // apply() updates the in-memory preferences at once, so reads of
                                // these keys from this point on see the new community.
                                FirebaseUtils.updateLocationRef(mContext);
                                // The full record is passed along with the intent, so the grid
                                // screen receives the community together with "main-menu".
                                mIntent.putExtra("currentLocationParcel", campgroundLocation);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mIntent.putExtra("gridDbContext", "main-menu");
                                mContext.startActivity(mIntent);

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

                }
            }

        });

        return row;
    }
}
