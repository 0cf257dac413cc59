package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

/**
 * Stand-in for the Stripe SDK's payment confirmation result: the payment intent as it stands
 * after confirmation.
 */
public final class PaymentIntentResult {
    private final PaymentIntent mIntent;

    PaymentIntentResult(PaymentIntent intent) {
        mIntent = intent;
    }

    public PaymentIntent getIntent() {
        return mIntent;
    }
}
