package com.galrodor.resortnavigator;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.stripe.android.PaymentConfiguration;

/**
 * The application named in the manifest: sets up what every screen needs before it is shown.
 */
public class ResortNavigatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // SimpleDraweeView and ZoomableDraweeView need Fresco before any layout inflates them.
        Fresco.initialize(this);
        FirebaseApp.initializeApp(this);
        // CheckoutActivity reads the publishable key back for card payments.
        PaymentConfiguration.init(this, getString(R.string.stripe_publishable_key));
    }
}
