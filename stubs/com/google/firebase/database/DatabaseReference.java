// Stand-in for the Firebase Realtime Database client (data kept in memory in this process):
// a location in the tree. Writes change the tree at once; listeners hear of them on the main
// looper.

package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random sRandom = new SecureRandom();
    private static final int[] sLastRandom = new int[12];
    private static long sLastPushTime;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    public DatabaseReference child(String path) {
        String[] more = Values.split(path);
        String[] full = Arrays.copyOf(mPath, mPath.length + more.length);
        System.arraycopy(more, 0, full, mPath.length, more.length);
        return new DatabaseReference(mDatabase, full);
    }

    /** A child with a new unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(pushId());
    }

    /**
     * 8 characters of the time in milliseconds, then 12 random ones; within one millisecond the
     * random part counts up, so keys keep their order.
     */
    private static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now != sLastPushTime) {
            for (int i = 0; i < 12; i++) sLastRandom[i] = sRandom.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && sLastRandom[i] == 63) sLastRandom[i--] = 0;
            if (i >= 0) sLastRandom[i]++;
        }
        sLastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(sLastRandom[i]);
        return new String(id);
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return mPath.length == 0 ? null : mPath[mPath.length - 1];
    }

    /** Replaces the data here; beans are written through their getters, null removes. */
    public Task<Void> setValue(Object value) {
        mDatabase.write(Collections.singletonMap(mPath, Values.normalize(value)));
        // Already complete here; the SDK's task completes only once the server confirms the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes each value at its key, a path relative to here, all in one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String[], Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).mPath, Values.normalize(entry.getValue()));
        }
        mDatabase.write(writes);
        return Tasks.forResult(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        mDatabase.runTransaction(this, handler);
    }

    /** The path from the root, e.g. "/resort-navigator/users" (there is no server URL here). */
    @Override
    public String toString() {
        // The SDK's toString starts with the database URL instead.
        return "/" + Values.join(mPath);
    }
}
