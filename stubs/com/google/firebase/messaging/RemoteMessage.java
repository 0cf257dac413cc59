package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Cloud Messaging message: its data payload (key/value strings).
 */
public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(@NonNull Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /**
     * The data payload; a key the sender did not set is absent (get gives null).
     */
    @NonNull
    public Map<String, String> getData() {
        return mData;
    }
}
