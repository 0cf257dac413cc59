package com.google.firebase.auth;

/**
 * Stand-in for a Firebase Auth user: an anonymous user, or an e-mail account signed in through
 * the sign-in stand-in screen (display name = the name typed there).
 */
public class FirebaseUser {
    private final String mUid;
    private final boolean mAnonymous;
    private final String mDisplayName;

    FirebaseUser(String uid, boolean anonymous, String displayName) {
        mUid = uid;
        mAnonymous = anonymous;
        mDisplayName = displayName;
    }

    public String getUid() {
        return mUid;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    /**
     * Null for an anonymous user.
     */
    public String getDisplayName() {
        return mDisplayName;
    }
}
