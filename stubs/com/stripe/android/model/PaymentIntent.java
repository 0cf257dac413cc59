package com.stripe.android.model;

/**
 * Stand-in for a Stripe payment intent as the billing stand-in reports it: its client secret and
 * status.
 */
public final class PaymentIntent implements StripeIntent {
    private final String mClientSecret;
    private final Status mStatus;

    public PaymentIntent(String clientSecret, Status status) {
        mClientSecret = clientSecret;
        mStatus = status;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
