package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Firebase Instance ID, one per FirebaseApp: a token generated on first use and kept
 * for the life of the app, as the messaging token of this installation.
 */
public class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> sInstances = new WeakHashMap<>();
    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (sInstances) {
            FirebaseInstanceId instanceId = sInstances.get(app);
            if (instanceId == null) {
                instanceId = new FirebaseInstanceId();
                sInstances.put(app, instanceId);
            }
            return instanceId;
        }
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        synchronized (this) {
            if (mToken == null) {
                mToken = newToken();
            }
            token = mToken;
        }
        // The Task is already complete when returned, unlike Firebase, which fetches the token in
        // the background.
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
        return source.getTask();
    }

    // An 11-character instance id, a colon and a 140-character key, the shape of an FCM token.
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 152; i++) {
            token.append(i == 11 ? ':' : TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }
}
