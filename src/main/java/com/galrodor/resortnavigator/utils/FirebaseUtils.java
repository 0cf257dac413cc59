/*
 * Gathers the app's Firebase access into static helpers: it builds Realtime Database references
 * under the root named by the app_db string, reads the current campground from the
 * "resort_navigator" shared preferences (stored as Gson JSON under currentLocationJson), logs
 * "view_item" analytics events, and keeps Cloud Messaging topic subscriptions in step with
 * per-user records. The database instance, the root reference and the location reference are
 * cached in static fields, so loadSelectedCampgroundParams must run after the stored campground
 * changes for location lookups to follow it. Topic names sent to messaging are the location ID
 * followed by the topic key, while the database stores the bare key under
 * users/<uid>/campground-locations/<location>/subscriptions. Subscribing, unsubscribing and
 * favoriting move topic states between subscribedTopics and removed-subscribedTopics so a later
 * subscribe can restore them.
 */
package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.events.EventAlarmReceiver;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members with process-wide cached references, so every caller shares the same
 * database handles.
 */
public class FirebaseUtils {

    /**
     * Created lazily by getDatabase with disk persistence turned on, then reused for the life of
     * the process.
     */
    static private FirebaseDatabase mDatabase;
    /**
     * Root reference under the app_db name, cached on the first call to getDatabaseRef and never
     * reset afterwards.
     */
    static private DatabaseReference mDataRef;
    /**
     * Reference for the current campground's location-data node, or the app root when no
     * campground is stored; it is replaced only by updateLocationRef.
     */
    static private DatabaseReference mLocationDataRef;
    /** The lasting topics listener checkSubscriptionUpdates keeps per location. */
    static private final Map<String, ValueEventListener> mTopicsListeners = new HashMap<>();

    private static final String TAG = "FirebaseUtils";

    /**
     * Reads the stored campground JSON and returns its ID, or null when no campground has been
     * saved; the JSON is parsed again with a new Gson on every call.
     */
    public static String getCampgroundLocationId(Context context) {
        String cLocationJson = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getString("currentLocationJson", null);
        if (cLocationJson != null) {
            return new Gson().fromJson(cLocationJson, CampgroundLocation.class)
                    .getID();
        } else {
            return null;
        }
    }

    /**
     * Resolves the current campground ID from preferences and tags the event with it; when no
     * campground is stored the ID is null and the event goes out without the campground_location
     * parameter.
     */
    public static void logViewItemEvent(String itemType, String itemCategory, Context context) {
        String accountID = getCampgroundLocationId(context);
        logViewItemEvent(itemType, itemCategory, context, accountID);
    }

    public static void logViewItemEvent(String itemType, String itemCategory, Context context, String campgroundLocation) {

        Bundle params = new Bundle();
        // The caller's itemType becomes the parameter name and the trimmed category its value,
        // e.g. ("favorite_event", " Bingo ") gives favorite_event="Bingo"; itemCategory must not
        // be null since it is trimmed.
        params.putString(itemType, itemCategory.trim());

        // enforce account ID
        if (campgroundLocation != null &&
                !campgroundLocation.equals("")) {
            // Null and empty IDs are both skipped; a value of only spaces passes the check and is
            // stored as an empty string after trimming.
            params.putString("campground_location", campgroundLocation.trim());
        }

        // Every overload logs under the one event name view_item, so items are told apart only by
        // their parameters.
        FirebaseAnalytics.getInstance(context).logEvent("view_item", params);
    }

    /**
     * Logs the caller's bundle as is, with no campground parameter added.
     */
    public static void logViewItemEvent(Bundle params, Context context) {
        logViewItemEvent(params, context, null);
    }

    public static void logViewItemEvent(Bundle params, Context context, String campgroundLocation) {

        // The caller's bundle is changed in place: campground_location is added to it before
        // logging, so reusing the same bundle carries that entry into later events.
        if (campgroundLocation != null &&
                !campgroundLocation.equals("")) {
            params.putString("campground_location", campgroundLocation.trim());
        }

        FirebaseAnalytics.getInstance(context).logEvent("view_item", params);
    }

    /**
     * If this function is used, the supplied campground location is not linked in reports as the previous campground
     */
    public static void logViewItemEventNoLocation(String itemType, String itemCategory, Context context) {
        // Passing a null location skips the campground_location parameter entirely.
        logViewItemEvent(itemType, itemCategory, context, null);
    }

    public static FirebaseDatabase getDatabase() {
        // Firebase requires setPersistenceEnabled before any other use of the instance, so it is
        // set right after the instance is first obtained, and the null check keeps it from being
        // called a second time.
        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance();
            mDatabase.setPersistenceEnabled(true);
        }
        return mDatabase;
    }

    public static DatabaseReference getDatabaseRef(Context context) {
        // The root name comes from the app_db string resource; the context is only needed on the
        // first call, after which the cached reference is returned.
        if (mDataRef == null) {
            mDataRef = getDatabase()
                    .getReference(context.getString(R.string.app_db));
        }
        return mDataRef;
    }

    /**
     * Get the data reference location for location data
     * mLocationDataRef is only updated when the location is updated to ensure offline values are saved appropriately
     */
    public static DatabaseReference getDatabaseLocationRef(Context context) {
        // Builds the location reference from the stored campground on first use; afterwards the
        // cached value is returned even if preferences change, until updateLocationRef runs again.
        if (mLocationDataRef == null) {
            updateLocationRef(context);
        }
        return mLocationDataRef;
    }

    /**
     * Returns the scanned-items node, narrowed to the current campground's child only when the
     * Firebase project ID is exactly resort-navigator; for any other project all campgrounds share
     * the one scanned-items node. Returns null when no campground is stored.
     */
    public static DatabaseReference getDatabaseScannedLocationRef(Context context) {
        String cLocationJson = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getString("currentLocationJson", null);
        if (cLocationJson != null) {
            CampgroundLocation cLocation = new Gson().fromJson(cLocationJson, CampgroundLocation.class);
            DatabaseReference ref = getDatabase()
                    .getReference(context.getString(R.string.app_db))
                    .child("/scanned-items/");
            FirebaseApp app = FirebaseApp.getInstance();
            // getProjectId may return null, hence the check before equals.
            if (app.getOptions().getProjectId() != null &&
                    app.getOptions().getProjectId().equals("resort-navigator")) {
                ref = ref.child(cLocation.getID());
            }
            return ref;
        } else {
            return null;
        }
    }

    /**
     * The path is built by string concatenation as <app_db>/location-data/<id>; a null ID becomes
     * the literal segment null.
     */
    public static DatabaseReference getDatabaseLocationRefWithID(Context context, String campgroundLocationID) {
        return getDatabase()
                .getReference(context.getString(R.string.app_db) + "/location-data/" + campgroundLocationID);
    }

    /**
     * Recomputes mLocationDataRef from preferences: the campground's location-data node when one
     * is stored, otherwise the app root, so getDatabaseLocationRef does not return null once this
     * has run.
     */
    public static void updateLocationRef(Context context) {
        String cLocationJson = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getString("currentLocationJson", null);
        if (cLocationJson != null) {
            CampgroundLocation cLocation = new Gson().fromJson(cLocationJson, CampgroundLocation.class);
            mLocationDataRef = getDatabaseLocationRefWithID(context, cLocation.getID());
        } else {
            mLocationDataRef = getDatabase()
                    .getReference(context.getString(R.string.app_db));
        }
    }

    public static DatabaseReference getUserRef(Context context) {
        // Returns <app_db>/users/<uid> for the signed-in user, or null when nobody is signed in;
        // most writers below return early on that null.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) {
            return getDatabase()
                    .getReference(context.getString(R.string.app_db))
                    .child("users")
                    .child(uid);
        } else {
            return null;
        }
    }

    /**
     * Uses the stored campground ID, so the result is null when no campground is saved.
     */
    public static DatabaseReference getUserWrittenRef(Context context) {
        return getUserWrittenRef(context, FirebaseUtils.getCampgroundLocationId(context));
    }

    /**
     * Needs both a signed-in user and a location; the user ID gates the result, while the returned
     * node user-written/<location> is keyed by location alone.
     */
    public static DatabaseReference getUserWrittenRef(Context context, String location) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null &&
                location != null) {
            return getDatabase()
                    .getReference(context.getString(R.string.app_db))
                    .child("user-written")
                    .child(location);
        } else {
            return null;
        }
    }

    public static DatabaseReference getRewardsDBRef(Context context) {
        // The campground_based_rewards string is parsed as a boolean: only "true" (any case)
        // places rewards under the current location reference; any other value keeps them at the
        // app root shared by all campgrounds.
        if (Boolean.parseBoolean(context.getString(R.string.campground_based_rewards))) {
            return getDatabaseLocationRef(context);
        } else {
            return getDatabase()
                    .getReference(context.getString(R.string.app_db));
        }
    }

    public static void subscribeToTopics(Context context, String locationID) {

        // check parameter
        if (locationID == null) {
            // Only a null ID falls back to ResortNavigatorUtils.getLocationID; an empty string is
            // passed on as is.
            locationID = ResortNavigatorUtils.getLocationID(context);
        }

        // get references
        DatabaseReference dbUserRef = getUserRef(context);
        // Without a signed-in user there is no per-user node to record subscriptions in, so
        // nothing is subscribed.
        if (dbUserRef == null) {
            return;
        }

        // When no location can be resolved either, the call does nothing.
        if (locationID != null) {
            subscribeToTopics(dbUserRef.child("campground-locations").child(locationID),
                    getDatabaseLocationRef(context),
                    locationID,
                    context);
        }
    }

    /**
     * Subscribes to all topics defined by campground locations
     */
    public static void subscribeToTopics(final DatabaseReference dbUserLocationRef, final DatabaseReference dbLocationRef, final String locationID, final Context context) {

        // Works in two asynchronous reads: first the user's saved topic states, then the
        // location's topic definitions; the second read is issued from inside the first callback
        // so it works on the merged old states.
        StyleUtils.debugText("subscribeToTopic - WithRef");
        StyleUtils.debugText("locationId", locationID);

        // get ref
        final DatabaseReference dbUserSubscriptionRef = dbUserLocationRef.child("subscriptions");

        // get a map of old values
        dbUserSubscriptionRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // get a list of old topics
                final Map<String, Boolean> oldDataMap = new HashMap<>();

                // Removed states are loaded first and current states second, so when a key is in
                // both, the subscribedTopics value wins; e.g. removed {news:true} and subscribed
                // {news:false} leave news=false.
                DataSnapshot snapshotRemovedTopics = snapshot.child("removed-subscribedTopics");
                if (snapshotRemovedTopics.hasChildren()) {
                    for (DataSnapshot topic : snapshotRemovedTopics.getChildren()) {
                        // Values are cast straight to Boolean, so each stored topic value is
                        // expected to be a boolean.
                        oldDataMap.put(topic.getKey(), (Boolean) topic.getValue());
                    }
                }
                DataSnapshot snapshotSubscribed = snapshot.child("subscribedTopics");
                if (snapshotSubscribed.hasChildren()) {
                    for (DataSnapshot topic : snapshotSubscribed.getChildren()) {
                        oldDataMap.put(topic.getKey(), (Boolean) topic.getValue());
                    }
                }

                // remove old values
                dbUserSubscriptionRef.child("removed-subscribedTopics").removeValue();

                // get new references
                dbLocationRef.child("messages-config/topics").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // Built from scratch and written over subscribedTopics, so topics no
                        // longer listed under messages-config/topics drop out of the user's
                        // record.
                        Map<String, Boolean> subscribedTopicsMap = new HashMap<String, Boolean>();

                        // iterate subscriptions
                        for (DataSnapshot subscriptionSnapshot : snapshot.getChildren()) {

                            // A topic the user already had a state for keeps that state, true or
                            // false; only true states are subscribed on this device, and false
                            // ones are not unsubscribed here.
                            if (!oldDataMap.isEmpty() && oldDataMap.containsKey(subscriptionSnapshot.getKey())) {

                                // get the previous subscription state
                                Boolean subscription = oldDataMap.get(subscriptionSnapshot.getKey());

                                // if true, ensure the subscription is subscribed on this device
                                if (subscription) {
                                    // Messaging topic names join the location ID and the key with
                                    // no separator, e.g. location abc and key news give abcnews.
                                    FirebaseMessaging.getInstance().subscribeToTopic(locationID + subscriptionSnapshot.getKey());
                                }
                                subscribedTopicsMap.put(subscriptionSnapshot.getKey(), subscription);


                            } else {

                                // get the subscription value from the DB
                                Boolean subscription = subscriptionSnapshot.child("default").getValue(Boolean.class);
                                // A topic with no default entry counts as not a default.
                                if (subscription == null) {
                                    subscription = false;
                                }

                                // get the current user ID and check if the user is included in this subscription
                                String uid = FirebaseAuth.getInstance().getUid();
                                // New topics are turned on when they are defaults or when the
                                // signed-in user's ID is listed under the topic's users node;
                                // otherwise they are recorded as false, so later checks treat them
                                // as already decided.
                                if (subscription ||
                                        uid != null &&
                                                subscriptionSnapshot.child("users").hasChild(uid)) {
                                    FirebaseMessaging.getInstance().subscribeToTopic(locationID + subscriptionSnapshot.getKey());
                                    subscribedTopicsMap.put(subscriptionSnapshot.getKey(), true);
                                } else {
                                    subscribedTopicsMap.put(subscriptionSnapshot.getKey(), false);
                                }
                            }
                        }

                        // ensure to re-subscribe to a geofence
                        if (!oldDataMap.isEmpty() &&
                                oldDataMap.containsKey("currentGuest")) {
                            // currentGuest (written by SubscriptionGeofence) is not listed under
                            // messages-config/topics, so it is copied from the old states by hand
                            // to keep its value in the rewritten map.
                            subscribedTopicsMap.put("currentGuest", oldDataMap.get("currentGuest"));
                        }

                        // update the DB
                        dbUserSubscriptionRef.child("subscribedTopics").setValue(subscribedTopicsMap);

                        // subscribe to the subscription geofence, if possible
                        SubscriptionGeofence subscriptionGeofence = new SubscriptionGeofence("currentGuest");
                        // The cast requires the given context to be an Activity.
                        subscriptionGeofence.buildSubscriptionGeofence(locationID, (Activity) context);
                    }

                    // A cancelled second read leaves the device subscriptions and the stored
                    // subscribedTopics unchanged, though removed-subscribedTopics has already been
                    // cleared.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });

            }

            // If the first read is cancelled, removed-subscribedTopics is kept and no topics are
            // touched.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // also subscribe to the system topics
        if (Boolean.parseBoolean(context.getString(R.string.campground_selector_enable)) &&
                !locationID.equals("system-data")) {
            // With the campground selector on, each non-system location also pulls in the shared
            // system-data topics; the recursion stops because that call's location is system-data.
            // This runs right after the listeners are registered, not after their reads finish.
            subscribeToTopics(getUserRef(context).child("campground-locations").child("system-data"),
                    getDatabaseRef(context).child("location-data").child("system-data"),
                    "system-data",
                    context);
        }
    }

    public static void unsubscribeToTopics(Context context, String locationID) {

        // Both null and empty IDs fall back to the stored location ID here, unlike
        // subscribeToTopics, which replaces only null.
        if (TextUtils.isEmpty(locationID)) {
            locationID = ResortNavigatorUtils.getLocationID(context);
        }
        StyleUtils.debugText("locationId", locationID);

        // get reference
        DatabaseReference dbUserRef = getUserRef(context);
        // Stops when there is no user or still no location.
        if (dbUserRef == null ||
                TextUtils.isEmpty(locationID)) {
            return;
        }
        DatabaseReference dbUserLocationRef = dbUserRef.child("campground-locations").child(locationID);

        // remove geofences associated with subscribeCurrent == campground location
        SubscriptionGeofence subscriptionGeofence = new SubscriptionGeofence("currentGuest");
        // The currentGuest geofence is removed before the topic states are read, and the cast
        // needs an Activity context.
        subscriptionGeofence.removeSubscriptionGeofence(locationID, (Activity) context);

        unsubscribeToTopics(dbUserLocationRef, locationID, context);
    }

    /**
     * Moves each stored topic state from subscribedTopics to removed-subscribedTopics and
     * unsubscribes the device from all of them, true and false alike, so a later subscribeToTopics
     * can restore the user's choices.
     */
    private static void unsubscribeToTopics(final DatabaseReference dbUserLocationRef, final String locationID, Context context) {

        // get a ref
        final DatabaseReference dbUserSubscriptionRef = dbUserLocationRef.child("subscriptions");

        // get the list of subscribed topics
        dbUserSubscriptionRef.child("subscribedTopics").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // unsubscribe from the topics
                Map<String, Boolean> unsubscribedTopicsMap = new HashMap<>();
                for (DataSnapshot topic : snapshot.getChildren()) {
                    // The topic name is built the same way as when subscribing: location ID
                    // followed directly by the key.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(locationID + topic.getKey());
                    unsubscribedTopicsMap.put(topic.getKey(), (Boolean) topic.getValue());
                }

                // add an entry to track removed topics
                dbUserSubscriptionRef.child("subscribedTopics").removeValue();
                // The removed-subscribedTopics node also marks the location as unsubscribed:
                // checkSubscriptionUpdates skips any location that has it.
                dbUserSubscriptionRef.child("removed-subscribedTopics").setValue(unsubscribedTopicsMap);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Updates the subscription values at the database and the client level
     */
    public static void updateSubscription(Context context, String locationID, String subscribedTopic, Boolean subscribe) {

        // get a reference
        DatabaseReference dbUserRef = getUserRef(context);
        // Without a user nothing is stored and the device subscription is not changed.
        if (dbUserRef == null) {
            return;
        }

        // messaging topics are prefixed with the location ID
        String messagingTopic;
        // A null location is used for topics not tied to a campground: the bare topic key is used
        // and the database write is skipped; updateDetailFavorites passes null and records its own
        // state under detail-pages.
        if (locationID != null) {
            messagingTopic = locationID + subscribedTopic;
        } else {
            messagingTopic = subscribedTopic;
        }

        // update the location subscriptions node
        if (locationID != null) {
            dbUserRef.child("campground-locations")
                    .child(locationID)
                    .child("subscriptions")
                    .child("subscribedTopics")
                    .child(subscribedTopic)
                    .setValue(subscribe);
        }

        StyleUtils.debugText("subscribedTopic", messagingTopic);

        // subscribe is unboxed here, so it must not be null.
        if (subscribe) {
            FirebaseMessaging.getInstance().subscribeToTopic(messagingTopic);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(messagingTopic);
        }
    }

    /**
     * Checks to see if there are any new or changed user or global subscriptions for updating and subscribes to new topics if necessary
     */
    public static void checkSubscriptionUpdates(final Context context, final String locationID) {
        // ensure default topics are subscribed
        StyleUtils.debugText("checkSubscriptionUpdates");
        // locationID must not be null: it is used as a child key and in equals below.
        DatabaseReference dbUserRef = getUserRef(context);
        if (dbUserRef == null) {
            return;
        }
        // ensure favorites only update location if user has opted in or favorited this campground
        dbUserRef.child("campground-locations").child(locationID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean favorite = dataSnapshot.child("favorite").getValue(Boolean.class);
                if (favorite == null) {
                    favorite = false;
                }
                // Topics are refreshed only for a favorited location, for every location when the
                // campground selector is off, or for system-data.
                if (favorite ||
                        !Boolean.parseBoolean(context.getString(R.string.campground_selector_enable)) ||
                        locationID.equals("system-data")) {

                    // A location whose states were moved to removed-subscribedTopics by
                    // unsubscribing is left alone.
                    if (!dataSnapshot.hasChild("subscriptions/removed-subscribedTopics")) {
                        final DatabaseReference dbUserLocationRef = dataSnapshot.getRef();
                        // subscribe to topics, now and as they change while the app runs; a later
                        // check for this location replaces the listener rather than adding one
                        DatabaseReference topicsRef = getDatabaseRef(context).child("location-data").child(locationID).child("messages-config/topics");
                        // The old listener is detached from the same path it was attached to,
                        // which holds because the path depends only on the location ID used as the
                        // map key.
                        if (mTopicsListeners.containsKey(locationID)) {
                            topicsRef.removeEventListener(mTopicsListeners.get(locationID));
                        }
                        // addValueEventListener returns the listener it was given, which is what
                        // gets stored; it fires once with the current data and again on every
                        // change to the topics.
                        mTopicsListeners.put(locationID, topicsRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(final DataSnapshot dataSnapshot) {
                                // the user's choices as stored now, not as they were when the
                                // listener was added
                                dbUserLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot userSnapshot) {
                                        // Checked again on each change because the user may have
                                        // unsubscribed after the listener was added.
                                        if (userSnapshot.hasChild("subscriptions/removed-subscribedTopics")) {
                                            return;
                                        }
                                        DataSnapshot subscribedTopicsSnapshot = userSnapshot.child("subscriptions").child("subscribedTopics");

                                        // get list of topics
                                        String uid = FirebaseAuth.getInstance().getUid();
                                        for (DataSnapshot topic : dataSnapshot.getChildren()) {
                                            // A topic is handled when the user has no stored state
                                            // for it yet, or when the user is named in its users
                                            // list; topics already decided that do not name the
                                            // user are left as they are. E.g. stored {news:false}
                                            // and a new topic deals: deals is set from its default
                                            // while news is untouched.
                                            if ((topic.getKey() != null &&
                                                    !subscribedTopicsSnapshot.hasChild(topic.getKey())) ||
                                                    (uid != null &&
                                                            topic.child("users").hasChild(uid))) {

                                                // get the subscription value from the DB
                                                Boolean isDefaultSubscription = topic.child("default").getValue(Boolean.class);
                                                if (isDefaultSubscription == null) {
                                                    isDefaultSubscription = false;
                                                }

                                                if (isDefaultSubscription ||
                                                        uid != null &&
                                                                topic.child("users").hasChild(uid)) {
                                                    // updateSubscription both writes the state under
                                                    // subscribedTopics and changes the device
                                                    // subscription, so the next change event sees the
                                                    // topic as already stored.
                                                    updateSubscription(context, locationID, topic.getKey(), true);
                                                } else {
                                                    updateSubscription(context, locationID, topic.getKey(), false);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        }));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // check system settings
        if (Boolean.parseBoolean(context.getString(R.string.campground_selector_enable)) &&
                !locationID.equals("system-data")) {

            // check system settings, if enabled
            checkSubscriptionUpdates(context, "system-data");
        }
    }

    /**
     * Records a favorite or unfavorite for a location in preferences, the user's database node and
     * the messaging topics. When cLocation is null the stored current campground is loaded and
     * gets the favorite flag, whatever locationID is.
     */
    public static void setCommunityFavorite(Context context,
                                            String locationID,
                                            Boolean favorite,
                                            CampgroundLocation cLocation) {

        StyleUtils.debugText("favorite", favorite);
        StyleUtils.debugText("communityId", locationID);

        DatabaseReference dbUserRef = getUserRef(context);
        if (dbUserRef == null) {
            return;
        }

        // get a copy of the current list of favorites
        Set<String> favoritesList = new HashSet<String>(context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getStringSet("communityFavorites", new HashSet<String>()));
        DatabaseReference dbUserLocationRef = dbUserRef.child("campground-locations").child(locationID);

        // One editor serves both writes below; each apply stores what has been put so far.
        SharedPreferences.Editor editor = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit();

        if (cLocation == null) {
            String cLocationJson = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                    .getString("currentLocationJson", null);
            if (cLocationJson != null) {
                cLocation = new Gson().fromJson(cLocationJson, CampgroundLocation.class);
            }
        }

        // update the selected community
        cLocation.setFavorite(favorite);
        // The stored current campground is overwritten with the given or loaded object, so passing
        // a different campground makes it the stored current one.
        editor.putString("currentLocationJson", new Gson().toJson(cLocation));
        editor.apply();

        // update database
        if (favorite) {
            // favoriting an item
            favoritesList.add(locationID);

            // subscribe to alerts
            subscribeToTopics(dbUserLocationRef, getDatabaseRef(context).child("location-data").child(locationID), locationID, context);

            // update analytics
            FirebaseUtils.logViewItemEvent("favorite_location", locationID, context, locationID);

        } else {
            // unfavoriting an item
            favoritesList.remove(locationID);

            // unsubscribe
            unsubscribeToTopics(dbUserLocationRef, locationID, context);

            // update analytics
            FirebaseUtils.logViewItemEvent("unfavorite_location", locationID, context, locationID);
        }

        // save the new copy of the favorites list
        editor.putStringSet("communityFavorites", favoritesList);
        // The set written here is the copy made above, since the set returned by getStringSet is
        // not to be changed in place.
        editor.apply();

        // The flag is written in two places: under the location node, which
        // checkSubscriptionUpdates reads, and in the community-favorites map keyed by location ID.
        dbUserLocationRef.child("favorite")
                .setValue(favorite);
        dbUserRef.child("community-favorites")
                .child(locationID)
                .setValue(favorite);
    }

    public static String getEventDBContext(Event event) {
        // Only "local" events are listed under events-local; resort and member hosted events (and
        // events with no type) are under events-resort, where the favourite readers look.
        return "local".equals(event.getType()) ? "events-local" : "events-resort";
    }

    /**
     * Marks a business as favorite in the user's detail-pages node and at the given reference,
     * then sets the messaging topic named by the business ID alone, since a null location is
     * passed.
     */
    public static void updateDetailFavorites(DatabaseReference dbDetailFavoritesRef, Business business, Context context, Boolean favorite) {
        DatabaseReference dbUserRef = getUserRef(context);
        if (dbUserRef == null) {
            return;
        }
        dbUserRef.child("detail-pages").child("favorites").child(business.getId()).setValue(favorite);
        dbDetailFavoritesRef.setValue(favorite);
        updateSubscription(context, null, business.getId(), favorite);
        // Logged without a location so the business title is not linked to the current campground.
        FirebaseUtils.logViewItemEventNoLocation((favorite) ? "favorite_detail" : "unfavorite_detail",
                business.getTitle(),
                context);

        // display toast
        Toast.makeText(context,
                context.getString((favorite) ? R.string.favorite_detail : R.string.unfavorite_detail, business.getTitle()),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Saves an event favorite under the current campground at favorites/<events-local or
     * events-resort>/<eventKey>, storing the flag and start date, then updates the shared
     * reference, the alarm and the agenda; does nothing without a user or a stored campground.
     */
    public static void updateFavorites(DatabaseReference dbEventFavoritesRef, Event event, Context context, String locationName, String eventKey) {

        String campgroundLocation = FirebaseUtils.getCampgroundLocationId(context);
        DatabaseReference dbUserRef = getUserRef(context);
        if (dbUserRef == null ||
                campgroundLocation == null) {
            return;
        }

        // Built before the writes so addAgendaItem and removeAgendaItem derive the same type-key
        // agenda key.
        AgendaItem agendaItem = new AgendaItem(event, eventKey, locationName);
        DatabaseReference dbActiveRef = dbUserRef.child("campground-locations").child(campgroundLocation).child("favorites").child(FirebaseUtils.getEventDBContext(event)).child(eventKey);
        // update the user's favorite entry
        dbActiveRef.child("favorite").setValue(event.getFavorite());
        dbActiveRef.child("startDate").setValue(event.getStartDate());

        // event.getFavorite must already hold the new state, since it is written as is and also
        // picks the agenda branch below.
        dbEventFavoritesRef.setValue(event.getFavorite());

        // schedule notification
        EventAlarmReceiver.setNotification(event, context, locationName);
        // update the agenda
        if (event.getFavorite()) {
            addAgendaItem(dbUserRef, campgroundLocation, agendaItem);
            FirebaseUtils.logViewItemEventNoLocation("favorite_event",
                    event.getTitle(),
                    context);
        } else {
            removeAgendaItem(dbUserRef, campgroundLocation, agendaItem);
            FirebaseUtils.logViewItemEventNoLocation("unfavorite_event",
                    event.getTitle(),
                    context);
        }
    }

    /**
     * Clears a favorite known only by its numeric key, so eventType must match the folder name
     * getEventDBContext gave when the favorite was saved (events-local or events-resort).
     */
    public static void removeEventFavorite(DatabaseReference dbEventFavoritesRef, Context context, Long key, String eventType, String eventTitle) {

        String campgroundLocation = FirebaseUtils.getCampgroundLocationId(context);
        DatabaseReference dbUserRef = getUserRef(context);
        if (dbUserRef == null ||
                campgroundLocation == null) {
            return;
        }

        // remove favorite
        dbUserRef.child("campground-locations").child(campgroundLocation).child("favorites").child(eventType).child(String.valueOf(key)).child("favorite").setValue(false);

        // also update the static favorites reference
        dbEventFavoritesRef.setValue(false);
        // The agenda key is built as event-<key>, which matches addAgendaItem only for items whose
        // type is event.
        removeAgendaItem(dbUserRef, campgroundLocation, "event-" + key);
        FirebaseUtils.logViewItemEventNoLocation("unfavorite_event",
                eventTitle,
                context);

        // remove notification
        EventAlarmReceiver.setNotification(key, context);
    }

    public static void addAgendaItem(DatabaseReference dbUserRef, String cLocation, AgendaItem agendaItem) {
        // Agenda entries are keyed by type and key joined with a dash, e.g. type event and key 42
        // give event-42, so saving the same item twice overwrites one entry.
        String key = agendaItem.getType() + "-" + agendaItem.getKey();
        dbUserRef.child("campground-locations").child(cLocation).child("agenda").child(key).setValue(agendaItem);
    }

    private static void removeAgendaItem(DatabaseReference dbUserRef, String cLocation, AgendaItem agendaItem) {
        String key = agendaItem.getType() + "-" + agendaItem.getKey();
        removeAgendaItem(dbUserRef, cLocation, key);
    }

    public static void removeAgendaItem(DatabaseReference dbUserRef, String cLocation, String key) {
        // Removing a key that is not there leaves the agenda unchanged.
        dbUserRef.child("campground-locations").child(cLocation).child("agenda").child(key).removeValue();
    }

    /**
     * Saves the chosen campground's JSON, ID, time zone, colours and icon set to preferences, then
     * repoints the cached location reference.
     */
    public static void loadSelectedCampgroundParams(CampgroundLocation campgroundLocation, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit();
        editor.putString("currentLocationJson", new Gson().toJson(campgroundLocation));
        // An empty ID leaves the previous currentLocationID in place while the JSON is still
        // replaced.
        if (!TextUtils.isEmpty(campgroundLocation.getID())) {
            editor.putString("currentLocationID", campgroundLocation.getID());
        }
        editor.putString("campgroundTimeZone", campgroundLocation.getTimeZone());
        // Color.parseColor throws on a null or unparsable value, so accent, background and primary
        // must be valid colours such as #RRGGBB; a throw here comes before apply, so none of these
        // edits are saved.
        editor.putInt("colorAccent", Color.parseColor(campgroundLocation.getColorAccent()));
        editor.putInt("colorBackground", Color.parseColor(campgroundLocation.getColorBackground()));
        editor.putInt("colorPrimary", Color.parseColor(campgroundLocation.getColorPrimary()));
        if (!TextUtils.isEmpty(campgroundLocation.getColorHighlightedText())) {
            // Only the highlighted-text colour is guarded: a bad value is printed and skipped
            // while the other settings are still saved.
            try {
                editor.putInt("colorHighlightedText", Color.parseColor(campgroundLocation.getColorHighlightedText()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(campgroundLocation.getColorIcon())) {
            // The icon colour is checked only for emptiness, so an unparsable value still throws.
            editor.putInt("colorIcon", Color.parseColor(campgroundLocation.getColorIcon()));
        }
        editor.putString("iconSet", campgroundLocation.getIconSet());
        editor.apply();

        // Must follow apply so updateLocationRef reads the new JSON; apply updates the in-memory
        // preferences at once, so the read sees it.
        updateLocationRef(context);
    }
}
