/*
 * Each Task is already finished when returned and nothing is sent over the network, whereas the
 * real FirebaseMessaging completes the Task only after the FCM servers answer.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Cloud Messaging's topic subscriptions, one per FirebaseApp: the topics
 * this device is subscribed to, kept in memory. Topic names follow FCM's rule; a bad name fails
 * the Task and is not kept.
 */
public class FirebaseMessaging {
    private static final Map<FirebaseApp, FirebaseMessaging> sInstances = new WeakHashMap<>();
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private final Set<String> mTopics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (sInstances) {
            FirebaseMessaging messaging = sInstances.get(app);
            if (messaging == null) {
                messaging = new FirebaseMessaging();
                sInstances.put(app, messaging);
            }
            return messaging;
        }
    }

    public Task<Void> subscribeToTopic(String topic) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (isValidTopic(topic)) {
            synchronized (this) {
                mTopics.add(topic);
            }
            source.setResult(null);
        } else {
            source.setException(invalidTopic(topic));
        }
        return source.getTask();
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (isValidTopic(topic)) {
            synchronized (this) {
                mTopics.remove(topic);
            }
            source.setResult(null);
        } else {
            source.setException(invalidTopic(topic));
        }
        return source.getTask();
    }

    /**
     * Test hook: the topics subscribed now, in the order they were first subscribed.
     */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(mTopics));
    }

    private static boolean isValidTopic(String topic) {
        return topic != null && TOPIC_NAME.matcher(topic).matches();
    }

    private static IllegalArgumentException invalidTopic(String topic) {
        return new IllegalArgumentException("Invalid topic name: " + topic
                + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}.");
    }
}
