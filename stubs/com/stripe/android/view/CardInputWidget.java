package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;
import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;
import java.util.Locale;

/**
 * Stand-in for the Stripe SDK's card entry view: a plain row of three fields (card number,
 * MM/YY expiry, CVC). It gives a card only when the number passes the Luhn check, the expiry is
 * this month or later and the CVC has 3 or 4 digits; otherwise null, as an empty widget does.
 */
public class CardInputWidget extends LinearLayout {
    private EditText mNumber;
    private EditText mExpiry;
    private EditText mCvc;

    public CardInputWidget(Context context) {
        super(context);
        init();
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardInputWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        mNumber = addField("Card number", InputType.TYPE_CLASS_NUMBER, 3f);
        mExpiry = addField("MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 1.5f);
        mCvc = addField("CVC", InputType.TYPE_CLASS_NUMBER, 1f);
    }

    private EditText addField(String hint, int inputType, float weight) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public void setCardNumber(String cardNumber) {
        mNumber.setText(cardNumber);
    }

    /** Year as two or four digits. */
    public void setExpiryDate(int month, int year) {
        mExpiry.setText(String.format(Locale.ROOT, "%02d/%02d", month, year % 100));
    }

    public void setCvcCode(String cvcCode) {
        mCvc.setText(cvcCode);
    }

    /**
     * The card entered, or null while any field is missing or not valid.
     */
    public Card getCard() {
        String number = mNumber.getText().toString().replaceAll("[\\s-]", "");
        // Any 12 to 19 digits that pass Luhn are accepted, unlike Stripe's widget, which also
        // checks the length for the card brand.
        if (!number.matches("\\d{12,19}") || !passesLuhn(number)) {
            return null;
        }
        String[] expiry = mExpiry.getText().toString().trim().split("/");
        if (expiry.length != 2 || !expiry[0].trim().matches("\\d{1,2}") || !expiry[1].trim().matches("\\d{2}|\\d{4}")) {
            return null;
        }
        int month = Integer.parseInt(expiry[0].trim());
        int year = Integer.parseInt(expiry[1].trim());
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < thisYear || (year == thisYear && month < thisMonth)) {
            return null;
        }
        String cvc = mCvc.getText().toString().trim();
        if (!cvc.matches("\\d{3,4}")) {
            return null;
        }
        return Card.create(number, month, year, cvc);
    }

    /**
     * The new card payment method for the entered card, or null if no valid card is entered.
     */
    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        Card card = getCard();
        return card == null ? null : PaymentMethodCreateParams.createCard(card);
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
