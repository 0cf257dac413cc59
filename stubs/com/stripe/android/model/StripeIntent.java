package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's intent interface: the status of a payment intent.
 */
public interface StripeIntent {
    /**
     * Only two of Stripe's statuses.
     */
    enum Status {
        RequiresPaymentMethod,
        Succeeded
    }

    Status getStatus();
}
