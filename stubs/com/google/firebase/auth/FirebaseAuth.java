package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Firebase Auth, one per FirebaseApp: the signed-in user kept in memory. Anonymous
 * sign-in creates a user with a generated uid; an e-mail account (signed in through the stand-in
 * screen of com.firebase.ui.auth) keeps the same generated uid every time it signs in to this
 * app. Auth-state listeners are called on the main looper, as on a device.
 */
public class FirebaseAuth {
    private static final Map<FirebaseApp, FirebaseAuth> sInstances = new WeakHashMap<>();
    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Called on the main thread once when added and again whenever the signed-in user changes.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (sInstances) {
            FirebaseAuth auth = sInstances.get(app);
            if (auth == null) {
                auth = new FirebaseAuth();
                sInstances.put(app, auth);
            }
            return auth;
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * The current user's uid, or null when signed out.
     */
    public synchronized String getUid() {
        return mCurrentUser == null ? null : mCurrentUser.getUid();
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        synchronized (this) {
            mListeners.add(listener);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean stillAdded;
                synchronized (FirebaseAuth.this) {
                    stillAdded = mListeners.contains(listener);
                }
                if (stillAdded) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public synchronized void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Keeps a current anonymous user; otherwise signs out any other user and signs in a new
     * anonymous one.
     */
    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user;
        synchronized (this) {
            user = mCurrentUser;
        }
        if (user == null || !user.isAnonymous()) {
            user = new FirebaseUser(newUid(), true, null);
            setCurrentUser(user);
        }
        // Already complete when returned; the SDK's task completes later, after the server
        // answers.
        return completedResult(user);
    }

    /**
     * Signs in the e-mail account (no password here): its uid is derived from the address, so an
     * address signs in to the same uid every time, and staff can be listed by uid in the data.
     * The display name becomes the given name. Used by the sign-in stand-in screen.
     */
    public Task<AuthResult> signInWithEmailAndName(@NonNull String email, String displayName) {
        // The SDK has no such method; its e-mail sign-in needs a password or link.
        FirebaseUser user = new FirebaseUser(uidForEmail(email), false, displayName);
        setCurrentUser(user);
        return completedResult(user);
    }

    /** The uid an e-mail account signs in to: 28 characters taken from the address's SHA-256. */
    private static String uidForEmail(@NonNull String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder(28);
            for (int i = 0; i < 28; i++) {
                uid.append(UID_CHARS.charAt((hash[i] & 0xff) % UID_CHARS.length()));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private void setCurrentUser(FirebaseUser user) {
        final List<AuthStateListener> listeners;
        synchronized (this) {
            if (mCurrentUser == user) {
                return;
            }
            mCurrentUser = user;
            listeners = new ArrayList<>(mListeners);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : listeners) {
                    boolean stillAdded;
                    synchronized (FirebaseAuth.this) {
                        stillAdded = mListeners.contains(listener);
                    }
                    if (stillAdded) {
                        listener.onAuthStateChanged(FirebaseAuth.this);
                    }
                }
            }
        });
    }

    private static Task<AuthResult> completedResult(final FirebaseUser user) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    // 28 characters, the length of Firebase uids.
    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(sRandom.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
