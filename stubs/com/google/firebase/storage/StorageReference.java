/*
 * Every Task here is already complete when returned, because the work runs at once on the calling
 * thread, unlike Cloud Storage, whose tasks finish after a network round trip.
 */
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a Cloud Storage location: a path in the bucket, which is a file under the app's
 * files folder (files/storage/&lt;path&gt;).
 */
public class StorageReference {
    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    /**
     * The location at the given path below this one; slashes separate folders.
     */
    public StorageReference child(@NonNull String pathString) {
        StringBuilder path = new StringBuilder(mPath);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                if (path.length() > 0) {
                    path.append('/');
                }
                path.append(part);
            }
        }
        return new StorageReference(mStorage, path.toString());
    }

    /**
     * Copies the file (a file:// or content:// URI) to this location.
     */
    public UploadTask putFile(@NonNull Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File target = getFile();
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create folder " + parent);
            }
            long copied = 0;
            // The whole copy blocks the caller, whereas the real putFile transfers in the
            // background.
            try (InputStream in = open(uri); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                }
            }
            source.setResult(new UploadTask.TaskSnapshot(this, copied));
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /**
     * The file:// URI of the object here; fails if nothing has been uploaded to this location.
     */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = getFile();
        if (file.isFile()) {
            source.setResult(Uri.fromFile(file));
        } else {
            source.setException(new FileNotFoundException("Object does not exist at location " + mPath));
        }
        return source.getTask();
    }

    private File getFile() {
        return new File(mStorage.getBucketFolder(), mPath);
    }

    private InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = mStorage.getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }
}
