package com.stripe.android;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Stripe SDK's result callback.
 */
public interface ApiResultCallback<ResultType> {
    void onSuccess(@NonNull ResultType result);

    void onError(@NonNull Exception e);
}
