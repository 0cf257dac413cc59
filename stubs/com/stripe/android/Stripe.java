package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.PaymentRelayActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the Stripe SDK's payment client: a billing stand-in that answers unpaid. Confirming
 * a payment goes through PaymentRelayActivity, whose result the activity hands to
 * onPaymentResult; the payment intent then still requires a payment method. A payment succeeds
 * only after a test's own call to setTestPaymentsSucceed(context, true); the app never calls it.
 */
public class Stripe {
    /** The request code of the confirmation's activity result. */
    public static final int PAYMENT_REQUEST_CODE = 50000;

    private static final class Billing {
        boolean mPaymentsSucceed;
        final Set<String> mSucceeded = new HashSet<>();
    }

    private static final Map<Context, Billing> sBilling = new WeakHashMap<>();

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public Stripe(@NonNull Context context, @NonNull String publishableKey, String stripeAccountId) {
        if (publishableKey.trim().isEmpty() || publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key.");
        }
        // The key and stripeAccountId are checked but not kept, and no call reaches Stripe's
        // servers.
        mContext = context;
    }

    /**
     * Confirms the payment intent and starts the relay screen, which returns the result to the
     * activity's onActivityResult with PAYMENT_REQUEST_CODE.
     */
    public void confirmPayment(@NonNull Activity activity, @NonNull ConfirmPaymentIntentParams params) {
        Billing billing = billing(mContext);
        synchronized (billing) {
            if (billing.mPaymentsSucceed) {
                billing.mSucceeded.add(params.getClientSecret());
            }
        }
        Intent relay = new Intent(activity, PaymentRelayActivity.class)
                .putExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET, params.getClientSecret());
        activity.startActivityForResult(relay, PAYMENT_REQUEST_CODE);
    }

    /**
     * Reads a confirmation result; returns false (and calls nothing) for any other activity
     * result. The callback gets the payment intent on the main looper.
     */
    public boolean onPaymentResult(int requestCode, Intent data,
                                   @NonNull final ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null
                || !data.hasExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET)) {
            return false;
        }
        String clientSecret = data.getStringExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET);
        Billing billing = billing(mContext);
        boolean succeeded;
        synchronized (billing) {
            succeeded = billing.mSucceeded.contains(clientSecret);
        }
        // The status comes only from the test switch at confirm time, unlike Stripe, which reports
        // the server's status.
        final PaymentIntent intent = new PaymentIntent(clientSecret, succeeded
                ? StripeIntent.Status.Succeeded : StripeIntent.Status.RequiresPaymentMethod);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new PaymentIntentResult(intent));
            }
        });
        return true;
    }

    /**
     * Test hook: lets payments confirmed from now on in this application succeed (true) or
     * leaves them unpaid (false, the default).
     */
    public static void setTestPaymentsSucceed(@NonNull Context context, boolean succeed) {
        Billing billing = billing(context);
        synchronized (billing) {
            billing.mPaymentsSucceed = succeed;
        }
    }

    /**
     * Whether a test has let payments succeed in this application (read by the billing
     * callables of the Cloud Functions stand-in).
     */
    public static boolean isTestPaymentsSucceed(@NonNull Context context) {
        Billing billing = billing(context);
        synchronized (billing) {
            return billing.mPaymentsSucceed;
        }
    }

    private static Billing billing(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (sBilling) {
            Billing billing = sBilling.get(appContext);
            if (billing == null) {
                billing = new Billing();
                sBilling.put(appContext, billing);
            }
            return billing;
        }
    }
}
