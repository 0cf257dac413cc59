/*
 * Rebuilds event reminder alarms after the device boots. It first loads all titled locations into
 * a static map. Only then does it query the user's upcoming resort and local favorites for the
 * stored campground, so that location titles can be resolved. Each favorite event is fetched and
 * passed to EventAlarmReceiver.scheduleAlarm with the user's notification time frame. The fields
 * set in onReceive are read later inside the asynchronous callbacks.
 */
package com.galrodor.resortnavigator.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AlarmBootReceiver extends BroadcastReceiver {
    private DatabaseReference dbUserRef;
    private DatabaseReference dbLocationRef;
    private Context mContext;
    private SharedPreferences sharedPref;
    private String cLocationId;
    /**
     * Static, so it is shared by every receiver instance in the process; entries are only added or
     * overwritten, never removed.
     */
    private static Map<String, Location> inCampgroundLocations = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot broadcast is handled, and the action is compared without regard to case.
        if((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")))
        {
            dbUserRef = FirebaseUtils.getUserRef(context);
            dbLocationRef = FirebaseUtils.getDatabaseLocationRef(context);

            // With no user reference nothing is loaded and no alarm is scheduled.
            if (dbUserRef != null) {
                            sharedPref = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                            String currentLocationJson = sharedPref.getString("currentLocationJson", null);
                

                            mContext = context;
                            // Stays empty when no location JSON is stored; otherwise it becomes
                            // the ID parsed from the stored CampgroundLocation.
                            cLocationId = "";
                            if (currentLocationJson != null) {
                                Gson gson = new Gson();
                                final CampgroundLocation campgroundLocation = gson.fromJson(currentLocationJson, CampgroundLocation.class);
                                cLocationId = campgroundLocation.getID();                            
                            }

                            dbLocationRef
                                .child("locations")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        // Locations with a null or empty title are skipped, so
                                        // their events fall back to the event's own location text.
                                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                            if (postSnapshot.getValue() != null) {
                                                Location location = postSnapshot.getValue(Location.class);
                                                if (location != null && location.getTitle() != null && !location.getTitle().equals("")) {
                                                    inCampgroundLocations.put(postSnapshot.getKey(), location);
                                                }
                                            }
                                        }

                                        // Both favorite lists are requested only after the
                                        // location map is filled, so the title lookup below can
                                        // use it.
                                        getFavoriteList("events-resort");
                                        getFavoriteList("events-local");
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
            }
        }
    }

    private void getFavoriteList (final String eventType) {
        int timeFrame;
        // The stored preference is a string parsed to an int, so a non-numeric value throws
        // NumberFormatException. Both branches fall back to the same default resource.
        if (eventType.equals("events-local")) {
            timeFrame = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("local_event_notification_time_frame", mContext.getString(R.string.local_event_prior_time)));
        } else {
            timeFrame = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("resort_event_notification_time_frame", mContext.getString(R.string.local_event_prior_time)));
        }
        final int fTimeFrame = timeFrame;
        // Limits the query to favorites whose startDate is at or after the boot time, so past
        // events get no alarm.
        Query query = dbUserRef
            .child("campground-locations")
            .child(cLocationId)
            .child("favorites")
            .child(eventType)
            .orderByChild("startDate")
            .startAt(Calendar.getInstance().getTimeInMillis());

        // This listener stays attached, so any later change under these favorites runs the loop
        // again and schedules the alarms again.
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    // A missing favorite flag counts as not favorited.
                    Boolean inFavorites = postSnapshot.child ("favorite").getValue(Boolean.class);
                    if (inFavorites == null) {
                        inFavorites = false;
                    }

                    if (inFavorites && postSnapshot.getKey() != null) {
                        String resortNavigatorId = postSnapshot.getKey();

                        dbLocationRef
                            .child(eventType)
                            .child(resortNavigatorId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Event event = dataSnapshot.getValue(Event.class);
                                    if (event != null) {
                                        String key = dataSnapshot.getKey();

                                        // The event's node key is parsed as its start time, so
                                        // keys must be numeric or Long.parseLong throws.
                                        event.setStartDate(Long.parseLong(key));
                                        String locationTitle = event.getLocation();
                                        // A resort location ID found in the map overrides the
                                        // event's own location text with that location's title.
                                        if (event.getResortLocationId() != null && inCampgroundLocations.containsKey(event.getResortLocationId())) {
                                            locationTitle = inCampgroundLocations.get(event.getResortLocationId()).getTitle();
                                        }
                                        EventAlarmReceiver.scheduleAlarm (mContext, event, event.getStartDate().intValue(), fTimeFrame, locationTitle);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
