package com.google.firebase.functions;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.stripe.android.Stripe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Stand-in for Cloud Functions for Firebase, one per FirebaseApp. The project's two callables
 * are those of the checkout's card billing, answered as an unpaid billing service would:
 * "stripeGetPaymentMethods" gives no saved payment methods (an empty list) and "stripeConnector"
 * fails because payments are not available here, unless a test has switched payments on with
 * Stripe.setTestPaymentsSucceed, when it answers a new payment's client secret. Any other name
 * fails as a function that does not exist.
 */
public class FirebaseFunctions {
    private static final Map<FirebaseApp, FirebaseFunctions> sInstances = new WeakHashMap<>();

    private final Context mContext;

    private FirebaseFunctions(Context context) {
        mContext = context;
    }

    public static FirebaseFunctions getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (sInstances) {
            FirebaseFunctions functions = sInstances.get(app);
            if (functions == null) {
                functions = new FirebaseFunctions(app.getApplicationContext());
                sInstances.put(app, functions);
            }
            return functions;
        }
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        if ("stripeGetPaymentMethods".equals(name)) {
            source.setResult(new HttpsCallableResult(new ArrayList<HashMap<String, Object>>()));
        } else if ("stripeConnector".equals(name)) {
            if (Stripe.isTestPaymentsSucceed(mContext)) {
                String id = "pi_" + UUID.randomUUID().toString().replace("-", "");
                source.setResult(new HttpsCallableResult(id + "_secret_"
                        + UUID.randomUUID().toString().replace("-", "")));
            } else {
                source.setException(new IllegalStateException(
                        "Card payments are not available here: no billing account is connected."));
            }
        } else {
            // Firebase fails with a FirebaseFunctionsException of code NOT_FOUND; this stub uses
            // IllegalArgumentException with that text.
            source.setException(new IllegalArgumentException("NOT_FOUND: no callable function named " + name));
        }
        return source.getTask();
    }
}
