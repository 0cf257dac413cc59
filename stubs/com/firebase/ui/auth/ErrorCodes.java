package com.firebase.ui.auth;

/**
 * Stand-in for FirebaseUI Auth's error codes carried by a failed sign-in response.
 */
public final class ErrorCodes {
    /** Sign-in failed for a reason with no code of its own. */
    public static final int UNKNOWN_ERROR = 0;
    /** The device had no network connection when sign-in started. */
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
