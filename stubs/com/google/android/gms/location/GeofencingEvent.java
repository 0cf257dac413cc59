package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a Play services geofence transition, read from the intent the geofence's
 * PendingIntent delivers. The intent carries EXTRA_TRANSITION (int, a GEOFENCE_TRANSITION_*
 * value) with EXTRA_REQUEST_IDS (String array, the triggering geofences' ids), or
 * EXTRA_ERROR_CODE (int) for an error. GeofencingClient fills these in; a test may too.
 */
public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.geofence_request_ids";
    public static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        mErrorCode = errorCode;
        mTransition = transition;
        mTriggeringGeofences = triggeringGeofences;
    }

    /**
     * The event in the intent, or null if the intent holds no geofencing event.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                // Only the id is known: latitude, longitude, radius and transitions read 0, where
                // Play services gives the real geofence.
                geofences.add(new CircularGeofence(requestId, 0, 0, 0, 0));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), Collections.unmodifiableList(geofences));
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    /** A GEOFENCE_TRANSITION_* value, or -1 for an error event. */
    public int getGeofenceTransition() {
        return mTransition;
    }

    /** The triggering geofences (only their request ids are known), or null for an error event. */
    public List<Geofence> getTriggeringGeofences() {
        return hasError() ? null : mTriggeringGeofences;
    }
}
