package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Firebase Crashlytics, one per FirebaseApp: recorded exceptions and log lines are
 * kept in memory instead of being reported.
 */
public class FirebaseCrashlytics {
    private static final Map<FirebaseApp, FirebaseCrashlytics> sInstances = new WeakHashMap<>();

    private final List<Throwable> mExceptions = new ArrayList<>();
    private final List<String> mLogs = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (sInstances) {
            FirebaseCrashlytics crashlytics = sInstances.get(app);
            if (crashlytics == null) {
                crashlytics = new FirebaseCrashlytics();
                sInstances.put(app, crashlytics);
            }
            return crashlytics;
        }
    }

    public synchronized void recordException(@NonNull Throwable throwable) {
        mExceptions.add(throwable);
    }

    public synchronized void log(@NonNull String message) {
        mLogs.add(message);
    }

    /** Test hook: the exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return Collections.unmodifiableList(new ArrayList<>(mExceptions));
    }

    /** Test hook: the log lines so far, oldest first. */
    public synchronized List<String> getLogs() {
        return Collections.unmodifiableList(new ArrayList<>(mLogs));
    }
}
