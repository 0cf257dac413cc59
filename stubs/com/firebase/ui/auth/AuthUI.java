/*
 * Imitates FirebaseUI's AuthUI; in this stub the sign-in intent targets SignInActivity, unlike
 * FirebaseUI, whose intent starts its own sign-in flow.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FirebaseUI Auth: its sign-in intent opens the stand-in screen SignInActivity (an
 * e-mail address and a name, no password, no outside call); signOut signs the FirebaseAuth
 * stand-in out.
 */
public class AuthUI {
    static final String EXTRA_PROVIDERS = "providers";
    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_TOS_URL = "tosUrl";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_SMART_LOCK = "smartLock";
    static final String EXTRA_SMART_LOCK_HINTS = "smartLockHints";

    static final String GOOGLE_PROVIDER = "google.com";
    static final String EMAIL_PROVIDER = "password";

    private final FirebaseApp mApp;

    private AuthUI(FirebaseApp app) {
        mApp = app;
    }

    public static AuthUI getInstance() {
        // This stub builds a new AuthUI on every call, while FirebaseUI keeps one instance per
        // FirebaseApp.
        return new AuthUI(FirebaseApp.getInstance());
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Signs the current user out; the app may then sign in anonymously again.
     */
    public Task<Void> signOut(@NonNull Context context) {
        // This stub only signs out of FirebaseAuth and returns an already completed task.
        // FirebaseUI also clears Google and Smart Lock credentials and completes later.
        FirebaseAuth.getInstance().signOut();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * A sign-in provider offered on the sign-in screen.
     */
    public static final class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        String getProviderId() {
            return mProviderId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(GOOGLE_PROVIDER);
            }
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig(EMAIL_PROVIDER);
            }
        }
    }

    /**
     * Collects the sign-in screen's settings into its intent.
     */
    public final class SignInIntentBuilder {
        private final ArrayList<String> mProviders = new ArrayList<>();
        private int mLogo = -1;
        private String mTosUrl;
        private int mTheme;
        private boolean mSmartLock = true;
        private boolean mSmartLockHints = true;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(@NonNull List<IdpConfig> idpConfigs) {
            mProviders.clear();
            for (IdpConfig config : idpConfigs) {
                mProviders.add(config.getProviderId());
            }
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            mLogo = logo;
            return this;
        }

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            mTosUrl = tosUrl;
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enableCredentials, boolean enableHints) {
            mSmartLock = enableCredentials;
            mSmartLockHints = enableHints;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Intent build() {
            if (mProviders.isEmpty()) {
                mProviders.add(EMAIL_PROVIDER);
            }
            return new Intent(mApp.getApplicationContext(), SignInActivity.class)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, mProviders)
                    .putExtra(EXTRA_LOGO, mLogo)
                    .putExtra(EXTRA_TOS_URL, mTosUrl)
                    .putExtra(EXTRA_THEME, mTheme)
                    .putExtra(EXTRA_SMART_LOCK, mSmartLock)
                    .putExtra(EXTRA_SMART_LOCK_HINTS, mSmartLockHints);
        }
    }
}
