/*
 * Unlike the real Card, no getters or validation methods are offered here.
 */
package com.stripe.android.model;

/**
 * Stand-in for the Stripe SDK's card details, as read from a filled-in CardInputWidget.
 */
public final class Card {
    private final String mNumber;
    private final int mExpMonth;
    private final int mExpYear;
    private final String mCvc;

    private Card(String number, int expMonth, int expYear, String cvc) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc;
    }

    public static Card create(String number, int expMonth, int expYear, String cvc) {
        return new Card(number, expMonth, expYear, cvc);
    }

    @Override
    public String toString() {
        return "Card(**** " + mNumber.substring(Math.max(0, mNumber.length() - 4)) + ", "
                + mExpMonth + "/" + mExpYear + ", cvc " + mCvc.length() + " digits)";
    }
}
