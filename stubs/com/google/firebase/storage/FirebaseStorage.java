package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Cloud Storage for Firebase, one per FirebaseApp: the bucket is the folder
 * "storage" in the app's own files folder, so uploads are file copies and download URLs are
 * file:// URIs.
 */
public class FirebaseStorage {
    private static final Map<FirebaseApp, FirebaseStorage> sInstances = new WeakHashMap<>();

    private final Context mContext;

    private FirebaseStorage(Context context) {
        mContext = context;
    }

    public static FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (sInstances) {
            FirebaseStorage storage = sInstances.get(app);
            if (storage == null) {
                storage = new FirebaseStorage(app.getApplicationContext());
                sInstances.put(app, storage);
            }
            return storage;
        }
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    Context getContext() {
        return mContext;
    }

    File getBucketFolder() {
        return new File(mContext.getFilesDir(), "storage");
    }
}
