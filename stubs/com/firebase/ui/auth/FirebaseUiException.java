package com.firebase.ui.auth;

/**
 * Stand-in for FirebaseUI Auth's sign-in failure, with its ErrorCodes value.
 */
public class FirebaseUiException extends Exception {
    private final int mErrorCode;

    public FirebaseUiException(int errorCode) {
        super("Sign-in failed with error code " + errorCode);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
