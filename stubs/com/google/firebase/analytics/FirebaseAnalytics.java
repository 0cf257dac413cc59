package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Analytics for Firebase, one per application: logged events are kept in
 * memory in the order logged, instead of being sent.
 */
public class FirebaseAnalytics {
    private static final Map<Context, FirebaseAnalytics> sInstances = new WeakHashMap<>();

    /**
     * One logged event: its name and a copy of its parameters.
     */
    public static final class LoggedEvent {
        private final String mName;
        private final Bundle mParams;

        LoggedEvent(String name, Bundle params) {
            mName = name;
            mParams = params;
        }

        public String getName() {
            return mName;
        }

        public Bundle getParams() {
            return mParams;
        }
    }

    private final List<LoggedEvent> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(@NonNull Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        synchronized (sInstances) {
            FirebaseAnalytics analytics = sInstances.get(appContext);
            if (analytics == null) {
                analytics = new FirebaseAnalytics();
                sInstances.put(appContext, analytics);
            }
            return analytics;
        }
    }

    public synchronized void logEvent(@NonNull String name, Bundle params) {
        // Any name is kept here; the SDK drops events whose names break its naming rules.
        mEvents.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /**
     * Test hook: every event logged so far, oldest first.
     */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }
}
