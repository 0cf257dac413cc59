/*
 * Registers and removes Play Services geofences around campground locations read from the Firebase
 * "campground-locations" node, and records in a "currentGuest" subscription flag whether the
 * device is inside each one. The string-ID entry points read the location once, set its ID from
 * the snapshot key, and pass it to the object overloads. Building needs fine-location permission
 * and a nonzero latitude, longitude and radius. It estimates the starting inside/outside state
 * from the last GPS fix and writes that state once the fence is added. Later enter and exit
 * transitions arrive as intents at this same class, running as an IntentService, which updates the
 * flag for each triggering fence.
 */
package com.galrodor.resortnavigator.utils;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.List;

/**
 * As an IntentService, it handles the transition intents sent by the geofencing client one at a
 * time on a worker thread, not on the main thread.
 */
public class SubscriptionGeofence extends IntentService {
    /**
     * Passed to the superclass as the worker thread's name by the no-argument constructor.
     */
    public static final String TRANSITION_INTENT_SERVICE = "ReceiveTransitionsIntentService";
    private static String TAG = "SubscriptionGeofence";
    /**
     * Created on first use by getGeofencePendingIntent and then reused for every fence this
     * instance adds.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * The location the last build or remove call on this instance was for; the add-geofence
     * callbacks write the ID of the location they fenced, not this one.
     */
    private String mLocationId = "";

    /**
     * The system needs this public no-argument constructor to create the service when a geofence
     * PendingIntent fires.
     */
    public SubscriptionGeofence() {
        super(TRANSITION_INTENT_SERVICE);
    }

    public SubscriptionGeofence(String name) {
        super(name);
    }

    /**
     * The single-value read runs asynchronously. If the node is missing, getValue returns null and
     * nothing is removed; a cancelled read also removes nothing.
     */
    public void removeSubscriptionGeofence(String locationId, final Activity context) {

        DatabaseReference ref = FirebaseUtils.getDatabaseRef(context);
        DatabaseReference refLoc = ref.child("campground-locations");
        refLoc.child(locationId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                final CampgroundLocation campgroundLocation = dataSnapshot.getValue(CampgroundLocation.class);
                if (campgroundLocation != null) {
                    // The snapshot key is the location ID, the fence's request ID.
                    campgroundLocation.setID(dataSnapshot.getKey());
                    removeSubscriptionGeofence(campgroundLocation, context);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes this location's fence by its request ID, the location ID. All fences from this
     * class share one PendingIntent, so the other locations' fences stay.
     */
    public void removeSubscriptionGeofence(CampgroundLocation campgroundLocation, Activity context) {
        mLocationId = campgroundLocation.getID();
        final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        // Removal matches only this request ID, so the shared PendingIntent stays registered for
        // any other fences.
        geofencingClient.removeGeofences(Collections.singletonList(campgroundLocation.getID()))
                .addOnSuccessListener(context, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Geofences removed
                    }
                })
                .addOnFailureListener(context, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failed to remove geofences
                    }
                });
    }

    public void buildSubscriptionGeofence(String locationId, final Activity context) {

        // Set before the asynchronous lookup, so the instance names the requested location at once.
        mLocationId = locationId;
        DatabaseReference ref = FirebaseUtils.getDatabaseRef(context);
        DatabaseReference refLoc = ref.child("campground-locations");
        // A single-value listener reads the node once and then detaches, so later edits to the
        // location do not rebuild the fence.
        refLoc.child(locationId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                final CampgroundLocation campgroundLocation = dataSnapshot.getValue(CampgroundLocation.class);
                if (campgroundLocation != null) {
                    campgroundLocation.setID(dataSnapshot.getKey());
                    buildSubscriptionGeofence(campgroundLocation, context);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void buildSubscriptionGeofence(CampgroundLocation campgroundLocation, final Activity context) {
        mLocationId = campgroundLocation.getID();
        final String locationId = campgroundLocation.getID();

        // Without fine-location permission the method returns before any fence is added or any
        // flag is written, and the caller gets no signal.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // A null LocationManager or a missing GPS fix leaves location null, so the starting state
        // below counts as outside.
        if (lm != null && lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // A zero in any of the three values is taken as unset, so such a location gets no fence
        // and no flag write.
        if (campgroundLocation.getLongitude() != 0 && campgroundLocation.getLatitude() != 0 && campgroundLocation.getFenceRadius() != 0) {
            final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);

            // Create a geofence and check if phone is in geofence
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(campgroundLocation.getID())
                    .setCircularRegion(campgroundLocation.getLatitude(), campgroundLocation.getLongitude(), campgroundLocation.getFenceRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();

            // INITIAL_TRIGGER_ENTER makes the client send an enter transition right after adding
            // if the device is already inside, so onHandleIntent can also set the flag to true.
            GeofencingRequest geofenceRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofence(geofence)
                    .build();

            // This Location is only a point for distanceTo; its provider string is never read.
            Location geofenceLocation = new Location("");
            geofenceLocation.setLatitude(campgroundLocation.getLatitude());
            geofenceLocation.setLongitude(campgroundLocation.getLongitude());

            // The comparison is strict. For example, with a 100 m radius, a fix 80 m from the
            // centre gives true, while a fix at exactly 100 m, or no fix at all, gives false.
            final Boolean isInGeofence = location != null && location.distanceTo(geofenceLocation) < campgroundLocation.getFenceRadius();

            // On success the flag takes the estimate from the last fix; on failure it is forced to
            // false, so a location without a live fence is never left marked as current.
            geofencingClient.addGeofences(geofenceRequest, getGeofencePendingIntent(context))
                    .addOnSuccessListener(context, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.d(TAG, "Created geofence");
                            // This uses the final local locationId rather than mLocationId, which
                            // a later build or remove call on this instance could overwrite before
                            // the callback runs.
                            FirebaseUtils.updateSubscription(context, locationId, // The campground location ID
                                    "currentGuest", isInGeofence);
                        }
                    })
                    .addOnFailureListener(context, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, "Failed to create geofence: ");
                            FirebaseUtils.updateSubscription(context, locationId, // The campground location ID
                                    "currentGuest", false);
                            e.printStackTrace();
                        }
                    });
        }
    }

    private PendingIntent getGeofencePendingIntent(Activity context) {
        // Reuse the PendingIntent if we already have it. Otherwise, create a new PendingIntent
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(context, SubscriptionGeofence.class);
        // Request code 0 with this explicit intent gives the same PendingIntent on every call, so
        // transitions for all locations reach onHandleIntent, which tells them apart by request
        // ID.
        mGeofencePendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Check the error code

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Intents with no geofencing data, or that carry an error, are ignored and change no flag.
        if (event != null && !event.hasError()) {
            // Get the transition type
            int geofenceTransition = event.getGeofenceTransition();

            // Only enter and exit are requested when the fence is built, so this branch logs any
            // other transition type and writes nothing.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER
                    && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.e(TAG, "ERROR");
            } else {
                // Create a List of all Geofences that triggered
                List<Geofence> triggerList = event.getTriggeringGeofences();
                // One event can list several fences; each gets the same transition written to its
                // own location ID.
                for (int i = 0; i < triggerList.size(); i++) {
                    // The geofence request ID is the campground location ID
                    String locationId = triggerList.get(i).getRequestId();
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        FirebaseUtils.updateSubscription(this, locationId, // The campground location ID
                                "currentGuest", true);
                        Log.d(TAG, "Geofence Entered: subscribing");
                    } else {
                        FirebaseUtils.updateSubscription(this, locationId, // The campground location ID
                                "currentGuest", false);
                        Log.d(TAG, "Geofence Entered: unsubscribing");
                    }
                }
            }
        }
    }
}
