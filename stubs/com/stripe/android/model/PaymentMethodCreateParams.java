package com.stripe.android.model;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Stripe SDK's parameters of a new card payment method.
 */
public final class PaymentMethodCreateParams {
    private final Card mCard;

    private PaymentMethodCreateParams(Card card) {
        mCard = card;
    }

    public static PaymentMethodCreateParams createCard(@NonNull Card card) {
        return new PaymentMethodCreateParams(card);
    }

    @Override
    public String toString() {
        return "PaymentMethodCreateParams(" + mCard + ")";
    }
}
