/*
 * Keys live only in memory per application context, whereas the real SDK also saves the key in
 * SharedPreferences.
 */
package com.stripe.android;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Stripe SDK's app-wide configuration: the publishable key set once per
 * application with init (the Application class does it).
 */
public final class PaymentConfiguration {
    private static final Map<Context, PaymentConfiguration> sInstances = new WeakHashMap<>();

    private final String mPublishableKey;

    private PaymentConfiguration(String publishableKey) {
        mPublishableKey = publishableKey;
    }

    public static void init(@NonNull Context context, @NonNull String publishableKey) {
        synchronized (sInstances) {
            sInstances.put(appContext(context), new PaymentConfiguration(publishableKey));
        }
    }

    public static PaymentConfiguration getInstance(@NonNull Context context) {
        synchronized (sInstances) {
            PaymentConfiguration configuration = sInstances.get(appContext(context));
            if (configuration == null) {
                throw new IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().");
            }
            return configuration;
        }
    }

    public String getPublishableKey() {
        return mPublishableKey;
    }

    private static Context appContext(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
