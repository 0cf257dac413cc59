/*
 * Walks a guest through one favourite cycle for a community and checks the result after each step.
 * The guest adds the favourite from the grid menu's drawer, changes a topic switch and the event
 * reminder time in the settings screen, removes the favourite, then adds it again. At each step
 * the test compares the subscription map stored under the signed-in user with the topic set
 * reported by FirebaseMessaging. The one test runs in order, and each assertion depends on the
 * state the earlier steps left behind.
 */
package com.galrodor.resortnavigator.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * J5 and J6 as a guest meets them: favouriting the community from the drawer subscribes its
 * topics, the notification settings change one, un-favouriting moves them all aside.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context mContext = TestSupport.context();
    /**
     * Selected again before each test and passed to the grid menu as its location parcel.
     */
    private CampgroundLocation mLocation;

    @Before
    public void setUp() {
        TestSupport.loadData("stubs/sample-data/communities.json");
        mLocation = TestSupport.selectCommunity("sample-campground");
    }

    /**
     * assertEquals compares maps with Map.equals, so a stored map matches only if it has exactly
     * these four keys with these values.
     */
    private static Map<String, Boolean> topics(boolean a, boolean e, boolean s, boolean v) {
        Map<String, Boolean> topics = new HashMap<>();
        topics.put("all", a);
        topics.put("events", e);
        topics.put("specials", s);
        topics.put("volunteers", v);
        return topics;
    }

    /**
     * Builds the path from the current user's uid. It returns the node's raw value, which is a Map
     * for a node with children and null when the node is absent.
     */
    private static Object subscriptions(String locationId, String node) {
        return TestSupport.read("users/" + FirebaseAuth.getInstance().getUid() + "/campground-locations/"
                + locationId + "/subscriptions/" + node).getValue();
    }

    /**
     * Takes the first fragment from the framework fragment manager, so the settings screen must
     * host its PreferenceFragment first.
     */
    private static PreferenceFragment fragment(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference's row in the settings list, as a user would. */
    private static void tap(PreferenceFragment fragment, CharSequence title) {
        // android.R.id.list is the ListView that a PreferenceFragment fills with its rows.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to Preference. Category headers are list rows too, so a
            // category title can also match.
            if (title.equals(((Preference) adapter.getItem(i)).getTitle())) {
                // Clicking the row runs the preference's own click handling, which toggles a
                // switch or opens a list dialog, instead of setting its state directly.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idles so the database writes and topic changes that the click starts finish
                // before the caller asserts.
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    @Test
    public void favouriteTopicsAreSetInTheSettingsAndMovedAsideOnUnfavourite() {
        GridMenuActivity menu = ScreenSupport.open(new Intent(mContext, GridMenuActivity.class)
                .putExtra("currentLocationParcel", mLocation));
        ScreenSupport.clickDrawerEntry(menu, "Add Favorite");
        // Favouriting turns on only the "all" and "events" topics for the community.
        assertEquals(topics(true, true, false, false), subscriptions("sample-campground", "subscribedTopics"));
        Set<String> subscribed = FirebaseMessaging.getInstance().getSubscribedTopics();
        // Messaging topic names are the location id joined directly to the topic key, with no
        // separator: "sample-campground" + "events" gives "sample-campgroundevents".
        assertTrue(subscribed.contains("sample-campgroundall") && subscribed.contains("sample-campgroundevents"));
        assertFalse(subscribed.contains("sample-campgroundspecials"));
        // and the app-wide topics (location-data/system-data) with the selector on
        assertTrue(subscribed.contains("system-dataapp-news"));
        // The cast is needed because subscriptions returns a plain Object.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) subscriptions("system-data", "subscribedTopics")).get("app-news"));

        ScreenSupport.backTo(menu);
        ScreenSupport.clickDrawerEntry(menu, "Notification settings");
        SettingsActivity settings = ScreenSupport.open(ScreenSupport.nextStarted(menu));
        PreferenceFragment fragment = fragment(settings);
        // The switches are read through the preference tree rather than through list rows, so
        // their state is checked without tapping them.
        assertTrue(((TwoStatePreference) fragmentTopic(fragment, "Upcoming events")).isChecked());
        assertFalse(((TwoStatePreference) fragmentTopic(fragment, "Specials and deals")).isChecked());
        // Tapping the checked "Upcoming events" switch turns it off. The stored flag becomes false
        // and the device leaves that messaging topic.
        tap(fragment, "Upcoming events");
        assertEquals(Boolean.FALSE, ((Map<?, ?>) subscriptions("sample-campground", "subscribedTopics")).get("events"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sample-campgroundevents"));

        // the reminder lead time, read by EventAlarmReceiver and AlarmBootReceiver (default prefs)
        tap(fragment, "Community events");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picks the fifth entry of the lead-time dialog. The assertion below expects that entry to
        // be stored as the string "60".
        dialog.getListView().performItemClick(null, 4, 4);
        TestSupport.idle();
        assertEquals("60", PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("resort_event_notification_time_frame", null));

        ScreenSupport.backTo(menu);
        ScreenSupport.clickDrawerEntry(menu, "Remove Favorite");
        // Removing the favourite deletes the subscription node but keeps the choices under
        // "removed-subscribedTopics", including the "events" flag that was turned off earlier.
        assertNull(subscriptions("sample-campground", "subscribedTopics"));
        assertEquals(topics(true, false, false, false), subscriptions("sample-campground", "removed-subscribedTopics"));
        // The topic is used as the failure message, so a leftover topic is named when the check
        // fails.
        for (String topic : FirebaseMessaging.getInstance().getSubscribedTopics()) {
            assertFalse(topic, topic.startsWith("sample-campground"));
        }

        // favourite again: the earlier choices come back
        ScreenSupport.backTo(menu);
        ScreenSupport.clickDrawerEntry(menu, "Add Favorite");
        // Favouriting again restores the saved map, with "events" still off, instead of the
        // defaults checked at the start.
        assertEquals(topics(true, false, false, false), subscriptions("sample-campground", "subscribedTopics"));
    }

    /**
     * Searches two levels only. Each top-level child must be a PreferenceGroup or the cast fails,
     * and deeper preferences are not found.
     */
    private static Preference fragmentTopic(PreferenceFragment fragment, String title) {
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            PreferenceGroup group = (PreferenceGroup) fragment.getPreferenceScreen().getPreference(i);
            for (int j = 0; j < group.getPreferenceCount(); j++) {
                if (title.equals(group.getPreference(j).getTitle())) {
                    return group.getPreference(j);
                }
            }
        }
        throw new AssertionError("no " + title);
    }
}
