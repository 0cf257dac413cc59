package com.google.android.gms.location;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Play services location entry point: one geofencing client per application,
 * so registered geofences last as long as the app.
 */
public final class LocationServices {
    private static final Map<Context, GeofencingClient> sGeofencingClients = new WeakHashMap<>();

    private LocationServices() {
    }

    /**
     * Play services returns a new client each call; here one is cached per application.
     */
    public static GeofencingClient getGeofencingClient(@NonNull Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        synchronized (sGeofencingClients) {
            GeofencingClient client = sGeofencingClients.get(appContext);
            if (client == null) {
                client = new GeofencingClient(appContext);
                sGeofencingClients.put(appContext, client);
            }
            return client;
        }
    }
}
