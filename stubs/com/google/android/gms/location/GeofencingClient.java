package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play services geofencing client: a device stand-in that keeps the registered
 * geofences with their PendingIntents and answers through real Tasks. Adding needs the fine
 * location permission, as on a device. The request's initial trigger is honoured against the
 * device's last known location: ENTER (or EXIT) is sent at once through the PendingIntent for the
 * new geofences the device is inside (or outside of), with the GeofencingEvent extras.
 */
public class GeofencingClient {
    private static final class Registration {
        final Geofence mGeofence;
        final PendingIntent mPendingIntent;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
        }
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Registration> mRegistrations = new LinkedHashMap<>();

    GeofencingClient(Context context) {
        mContext = context;
    }

    /**
     * Registers the request's geofences (an id already registered is replaced).
     */
    public Task<Void> addGeofences(@NonNull GeofencingRequest request, @NonNull final PendingIntent pendingIntent) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // Only fine location is checked; Play services also wants background location for apps
        // targeting Android 10 or later.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            source.setException(new SecurityException("Adding geofences requires ACCESS_FINE_LOCATION"));
            return source.getTask();
        }
        synchronized (this) {
            for (Geofence geofence : request.getGeofences()) {
                mRegistrations.put(geofence.getRequestId(), new Registration(geofence, pendingIntent));
            }
        }
        source.setResult(null);

        Location location = lastKnownLocation();
        if (location != null) {
            List<String> inside = new ArrayList<>();
            List<String> outside = new ArrayList<>();
            for (Geofence geofence : request.getGeofences()) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        geofence.getLatitude(), geofence.getLongitude(), distance);
                (distance[0] <= geofence.getRadius() ? inside : outside).add(geofence.getRequestId());
            }
            // DWELL is ignored and nothing is sent after this, unlike Play services, which follows
            // the device as it moves.
            int trigger = request.getInitialTrigger();
            if ((trigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 && !inside.isEmpty()) {
                sendTransition(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, inside);
            }
            if ((trigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0 && !outside.isEmpty()) {
                sendTransition(pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, outside);
            }
        }
        return source.getTask();
    }

    /**
     * Removes every geofence registered with this PendingIntent.
     */
    public Task<Void> removeGeofences(@NonNull PendingIntent pendingIntent) {
        synchronized (this) {
            Iterator<Registration> it = mRegistrations.values().iterator();
            while (it.hasNext()) {
                if (it.next().mPendingIntent.equals(pendingIntent)) {
                    it.remove();
                }
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Removes the geofences with these request ids.
     */
    public Task<Void> removeGeofences(@NonNull List<String> geofenceRequestIds) {
        synchronized (this) {
            mRegistrations.keySet().removeAll(geofenceRequestIds);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Test hook: the geofences registered now, in the order first added.
     */
    public synchronized List<Geofence> getRegisteredGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (Registration registration : mRegistrations.values()) {
            geofences.add(registration.mGeofence);
        }
        return geofences;
    }

    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    private void sendTransition(final PendingIntent pendingIntent, int transition, List<String> requestIds) {
        final Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds.toArray(new String[0]));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    pendingIntent.send(mContext, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    // The app cancelled its PendingIntent, so the transition has nowhere to go.
                }
            }
        });
    }
}
