package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for a reference to one callable Cloud Function by name.
 */
public class HttpsCallableReference {
    private final FirebaseFunctions mFunctions;
    private final String mName;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        mFunctions = functions;
        mName = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return mFunctions.call(mName, data);
    }
}
