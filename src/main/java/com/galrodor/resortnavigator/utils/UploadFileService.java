package com.galrodor.resortnavigator.utils;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Uploads a local file to Firebase Storage and stores its download URL in the database.
 * Started with the extras "path" (the local file), "firebaseStoragePath" (where it goes in the
 * bucket) and "firebaseDbPath" (a path under the app_db root, e.g.
 * "user-written/&lt;loc&gt;/hunts/&lt;hunt&gt;/&lt;uid&gt;/&lt;step&gt;/drawable"). Each upload stops
 * its own start when it is done.
 */
public class UploadFileService extends Service {

    private static final String TAG = "UploadFileService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String path = intent.getStringExtra("path");
        String firebaseStoragePath = intent.getStringExtra("firebaseStoragePath");
        final String firebaseDbPath = intent.getStringExtra("firebaseDbPath");

        // Kept final because the success callback reuses this reference to ask for the download
        // URL.
        final StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(firebaseStoragePath);
        storageRef.putFile(Uri.fromFile(new File(path)))
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // A download URL exists only once the upload has finished, so it is
                        // requested inside the upload's success callback.
                        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUri) {
                                FirebaseUtils.getDatabaseRef(UploadFileService.this).child(firebaseDbPath)
                                        .setValue(downloadUri.toString());
                                // stopSelf(startId) stops the service only if no later start has
                                // arrived since this one, so an upload still running from a newer
                                // start is not cut off.
                                stopSelf(startId);
                            }
                        }).addOnFailureListener(new UploadFailure(startId));
                    }
                })
                .addOnFailureListener(new UploadFailure(startId));

        // If the process is killed, the service is not restarted, so an interrupted upload is not
        // retried.
        return START_NOT_STICKY;
    }

    /**
     * A failed upload is logged and its start stopped; nothing is written to the database.
     */
    private class UploadFailure implements OnFailureListener {
        private final int mStartId;

        UploadFailure(int startId) {
            mStartId = startId;
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            StyleUtils.debugText(TAG + " upload failed", e.getMessage());
            stopSelf(mStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
