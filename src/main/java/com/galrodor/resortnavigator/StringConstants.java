package com.galrodor.resortnavigator;

/**
 * Names shared across screens.
 */
public class StringConstants {

    /**
     * The authorisation flags a sign-in stores as booleans in the "resort_navigator" preferences
     * (from user-authorization/users/{uid}/...). They are all reset to false when a user signs in
     * or out, so no flag outlives its user.
     */
    public static final String[] USER_AUTHORIZATION_ITEMS = {
            "isAdmin",
            "canScan"
    };
}
