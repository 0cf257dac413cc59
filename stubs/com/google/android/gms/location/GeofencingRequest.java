package com.google.android.gms.location;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a Play services geofencing request: the geofences to add and the initial trigger
 * (which transition to report at once if the device is already inside).
 */
public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;
    /**
     * This value is kept in the trigger, but GeofencingClient here never sends a dwell transition,
     * unlike Play services, which reports one after the loitering delay.
     */
    public static final int INITIAL_TRIGGER_DWELL = 4;

    private final List<Geofence> mGeofences;
    private final int mInitialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        mGeofences = Collections.unmodifiableList(new ArrayList<>(geofences));
        mInitialTrigger = initialTrigger;
    }

    public List<Geofence> getGeofences() {
        return mGeofences;
    }

    public int getInitialTrigger() {
        return mInitialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();
        private int mInitialTrigger = INITIAL_TRIGGER_ENTER | INITIAL_TRIGGER_DWELL;

        public Builder setInitialTrigger(int initialTrigger) {
            mInitialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(@NonNull Geofence geofence) {
            mGeofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            if (mGeofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(mGeofences, mInitialTrigger);
        }
    }
}
