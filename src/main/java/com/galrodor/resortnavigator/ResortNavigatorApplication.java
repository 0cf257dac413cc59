package com.galrodor.resortnavigator;

import android.app.Application;

import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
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
        // Firebase is set up before FirebaseAuth.getInstance is used below.
        FirebaseApp.initializeApp(this);
        // Favourites, topics and read marks are stored per user: a guest is an anonymous user,
        // as after a sign-out (AuthUIActivity).
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            // Sign-in completes asynchronously, so screens shown right after start may still see
            // no user.
            FirebaseAuth.getInstance().signInAnonymously();
        }
        // default topics added since the user favourited the current community (and app-wide
        // ones) are subscribed, and followed while the app runs
        String locationId = ResortNavigatorUtils.getLocationID(this);
        // Before a community is chosen there is no location id, and so no topic check.
        if (locationId != null) {
            FirebaseUtils.checkSubscriptionUpdates(this, locationId);
        }
        // CheckoutActivity reads the publishable key back for card payments.
        PaymentConfiguration.init(this, getString(R.string.stripe_publishable_key));
    }
}
