package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the Firebase app options (firebase-common). Only the project id is kept; it is read
 * from the app's string resource named "project_id", as the real options are read from resources.
 */
public final class FirebaseOptions {
    private final String mProjectId;

    private FirebaseOptions(String projectId) {
        mProjectId = projectId;
    }

    /**
     * Reads the options from the app's resources; a missing "project_id" string gives a null id.
     */
    public static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("project_id", "string", context.getPackageName());
        // Without google_app_id the SDK returns null instead.
        return new FirebaseOptions(id == 0 ? null : context.getString(id));
    }

    public String getProjectId() {
        return mProjectId;
    }
}
