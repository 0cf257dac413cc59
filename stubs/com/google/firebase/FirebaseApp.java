package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the Firebase core app object (firebase-common): one default app per Android
 * application, holding its context and options. The other Firebase stand-ins keep their state per
 * FirebaseApp, so each new Application (each Robolectric test) starts with fresh state.
 */
public class FirebaseApp {
    private static FirebaseApp sDefaultApp;

    private final Context mApplicationContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        mApplicationContext = applicationContext;
        mOptions = options;
    }

    /**
     * Creates the default app for this application context, or returns it if this context already
     * has it. A different application context replaces the default app with a new one.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (sDefaultApp != null && sDefaultApp.mApplicationContext == appContext) {
            return sDefaultApp;
        }
        // The SDK never replaces an existing default app; it returns that one.
        sDefaultApp = new FirebaseApp(appContext, FirebaseOptions.fromResource(appContext));
        return sDefaultApp;
    }

    /**
     * The default app; initializeApp must have run first (the Application class does it).
     */
    public static synchronized FirebaseApp getInstance() {
        if (sDefaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return sDefaultApp;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
