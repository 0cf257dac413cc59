package com.stripe.android.model;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Stand-in for the Stripe SDK's payment confirmation parameters: the payment intent's client
 * secret and the payment method to pay with (a saved one by id, or a new card).
 */
public final class ConfirmPaymentIntentParams {
    private final String mClientSecret;

    private ConfirmPaymentIntentParams(String clientSecret) {
        mClientSecret = clientSecret;
    }

    /**
     * Only the client secret is kept, and all other arguments are dropped.
     */
    public static ConfirmPaymentIntentParams createWithPaymentMethodId(@NonNull String paymentMethodId,
                                                                       @NonNull String clientSecret) {
        return new ConfirmPaymentIntentParams(clientSecret);
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(
            @NonNull PaymentMethodCreateParams paymentMethodCreateParams, @NonNull String clientSecret,
            String returnUrl, boolean savePaymentMethod, Map<String, ?> extraParams) {
        return new ConfirmPaymentIntentParams(clientSecret);
    }

    public String getClientSecret() {
        return mClientSecret;
    }
}
