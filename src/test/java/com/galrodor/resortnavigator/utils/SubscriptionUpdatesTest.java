/*
 * Stores a favourite community's chosen topics and then adds topics whose default flag is true
 * under the community's messages-config/topics. It checks that the new topics reach the stored
 * subscriptions and the messaging topics, both when Application.onCreate runs again and while the
 * app keeps running. Topics the user set to false stay false and unsubscribed throughout. The
 * second test also checks that calling checkSubscriptionUpdates twice leaves the listener count
 * unchanged.
 */
package com.galrodor.resortnavigator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.galrodor.resortnavigator.TestSupport;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * J5: default topics added after a community was favourited reach its subscriptions when the app
 * starts (checkSubscriptionUpdates), and while it runs; the user's own choices stay.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionUpdatesTest {

    @Test
    public void newDefaultTopicsReachAFavouriteCommunity() {
        Context context = TestSupport.context();
        TestSupport.loadData("stubs/sample-data/communities.json");
        TestSupport.selectCommunity("sample-campground");
        // favourited earlier, with the specials turned off
        DatabaseReference mine = FirebaseUtils.getUserRef(context).child("campground-locations/sample-campground");
        mine.child("favorite").setValue(true);
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("all", true);
        chosen.put("events", true);
        chosen.put("specials", false);
        chosen.put("volunteers", false);
        // setValue replaces the whole subscribedTopics map, so specials and volunteers start out
        // explicitly false.
        mine.child("subscriptions/subscribedTopics").setValue(chosen);
        DatabaseReference topics = FirebaseUtils.getDatabaseLocationRef(context).child("messages-config/topics");
        // A topic counts as a default one when its node holds default set to true.
        topics.child("campfire-ban/default").setValue(true);
        TestSupport.idle();

        // the app starts again
        ((Application) context).onCreate();
        TestSupport.idle();
        Map<?, ?> stored = (Map<?, ?>) TestSupport.read("users/" + FirebaseAuth.getInstance().getUid()
                + "/campground-locations/sample-campground/subscriptions/subscribedTopics").getValue();
        assertEquals(Boolean.TRUE, stored.get("campfire-ban"));
        // The user's own false for specials outlives the update, and its topic stays unsubscribed.
        assertEquals(Boolean.FALSE, stored.get("specials"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sample-campgroundcampfire-ban"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sample-campgroundspecials"));

        // one more while it runs
        topics.child("storm-alerts/default").setValue(true);
        TestSupport.idle();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sample-campgroundstorm-alerts"));
    }

    /**
     * Checking again keeps one listener on the topics, and a topic the guest turned off since
     * stays off when another one is added.
     */
    @Test
    public void laterTopicsKeepTheGuestsChoices() {
        Context context = TestSupport.context();
        TestSupport.loadData("stubs/sample-data/communities.json");
        TestSupport.selectCommunity("sample-campground");
        FirebaseUtils.getUserRef(context).child("campground-locations/sample-campground/favorite").setValue(true);
        FirebaseUtils.checkSubscriptionUpdates(context, "sample-campground");
        TestSupport.idle();
        // Listeners are counted after the first check, and the second check on the same community
        // must not add another one.
        int listening = TestSupport.listeners();
        FirebaseUtils.checkSubscriptionUpdates(context, "sample-campground");
        TestSupport.idle();
        assertEquals(listening, TestSupport.listeners());

        DatabaseReference topics = FirebaseUtils.getDatabaseLocationRef(context).child("messages-config/topics");
        topics.child("storm-alerts/default").setValue(true);
        TestSupport.idle();
        // The guest turns storm-alerts off after it arrived as a default.
        FirebaseUtils.updateSubscription(context, "sample-campground", "storm-alerts", false);
        TestSupport.idle();
        // Adding campfire-ban then must not rewrite storm-alerts back to its default of true.
        topics.child("campfire-ban/default").setValue(true);
        TestSupport.idle();
        Map<?, ?> stored = (Map<?, ?>) TestSupport.read("users/" + FirebaseAuth.getInstance().getUid()
                + "/campground-locations/sample-campground/subscriptions/subscribedTopics").getValue();
        assertEquals(Boolean.FALSE, stored.get("storm-alerts"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sample-campgroundstorm-alerts"));
    }
}
