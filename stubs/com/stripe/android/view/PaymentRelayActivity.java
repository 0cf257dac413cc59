package com.stripe.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Stripe SDK's relay screen: it returns the confirmed payment's client secret
 * to the activity that confirmed it (RESULT_OK, the same extras) and closes at once.
 */
public class PaymentRelayActivity extends Activity {
    public static final String EXTRA_CLIENT_SECRET = "client_secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }
}
