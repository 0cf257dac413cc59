package com.google.firebase.functions;

/**
 * Stand-in for a callable Cloud Function's answer: the data it returned.
 */
public class HttpsCallableResult {
    private final Object mData;

    HttpsCallableResult(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
