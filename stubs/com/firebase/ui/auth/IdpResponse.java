package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI Auth's sign-in response, read from the result intent of the sign-in
 * stand-in screen (SignInActivity). A screen left with back gives no response (null).
 */
public class IdpResponse {
    static final String EXTRA_RESPONSE = "extra_idp_response";
    static final String EXTRA_ERROR_CODE = "extra_idp_error_code";

    private final FirebaseUiException mError;

    private IdpResponse(FirebaseUiException error) {
        mError = error;
    }

    /**
     * A response here carries only the error; FirebaseUI's also gives the signed-in e-mail,
     * provider and token.
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_RESPONSE)) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
            return new IdpResponse(new FirebaseUiException(
                    resultIntent.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR)));
        }
        return new IdpResponse(null);
    }

    /** The result intent of a successful sign-in. */
    static Intent successIntent() {
        return new Intent().putExtra(EXTRA_RESPONSE, true);
    }

    /** The result intent of a failed sign-in. */
    static Intent errorIntent(int errorCode) {
        return new Intent().putExtra(EXTRA_RESPONSE, true).putExtra(EXTRA_ERROR_CODE, errorCode);
    }

    /**
     * Null when sign-in succeeded.
     */
    public FirebaseUiException getError() {
        return mError;
    }
}
