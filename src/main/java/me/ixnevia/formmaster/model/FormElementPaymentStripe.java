package me.ixnevia.formmaster.model;

import com.stripe.android.view.CardInputWidget;

/**
 * A card entry row. Its view holder hosts a Stripe CardInputWidget and hands it to the element,
 * so the screen can read the card from getCard() when paying.
 */
public class FormElementPaymentStripe extends BaseFormElement {

    /**
     * This is a reference to the view holder's widget, not a copy of the card, so reading it gives
     * whatever is typed now.
     */
    private CardInputWidget mCard;

    /**
     * Null until the row has been drawn.
     */
    public CardInputWidget getCard() {
        return mCard;
    }

    public FormElementPaymentStripe setCard(CardInputWidget card) {
        mCard = card;
        return this;
    }

    public static FormElementPaymentStripe createInstance() {
        FormElementPaymentStripe element = new FormElementPaymentStripe();
        element.setType(TYPE_PAYMENT_STRIPE);
        return element;
    }

    @Override
    public FormElementPaymentStripe setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementPaymentStripe setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    /**
     * There is no setValue or setHint override, because the card is read through the widget rather
     * than through the value.
     */
    @Override
    public FormElementPaymentStripe setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
