/*
 * Shows the notification settings as one page built in code. A single header leads to the only
 * fragment the activity accepts. The fragment's topic switches are filled in later, from two
 * nested one-time database reads: the topic definitions first, then the user's stored choices.
 * Switching a topic is written back through FirebaseUtils and never to local preferences. For a
 * community page, two reminder lead-time lists are added and kept in the default shared
 * preferences.
 */
package com.galrodor.resortnavigator.mainmenu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

/**
 * The settings screen. The drawer opens its notification page straight away (no headers); with
 * the "messageRoot" extra the page is about the app-wide (system-data) messages.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        // This one header is the only entry, so the activity leads straight to its notification
        // page.
        Header header = new Header();
        header.fragment = NotificationPreferenceFragment.class.getName();
        header.titleRes = R.string.pref_header_notifications;
        target.add(header);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any other fragment name is rejected, so intents cannot load a different fragment here.
        return NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * A switch per user-selectable topic of the community (or of system-data with "messageRoot"),
     * showing the user's stored subscription, and for a community the event reminder lead times.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Activity activity = getActivity();
            // Defaults to false, which gives the community page.
            boolean messageRoot = activity.getIntent().getBooleanExtra("messageRoot", false);
            activity.setTitle(messageRoot ? R.string.drawer_notification_system_settings
                    : R.string.drawer_notification_settings);

            // The screen is built entirely in code, with no preference XML.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);
            setPreferenceScreen(screen);

            PreferenceCategory topicsCategory = new PreferenceCategory(activity);
            topicsCategory.setTitle(R.string.pref_category_topics);
            screen.addPreference(topicsCategory);
            // If there is no current community id, no topics are loaded and the topics category
            // stays empty.
            String locationId = messageRoot ? "system-data" : ResortNavigatorUtils.getLocationID(activity);
            if (locationId != null) {
                // Passes the application context, which stays valid for the database callbacks
                // after the activity goes away.
                addTopics(topicsCategory, locationId, activity.getApplicationContext());
            }

            // Reminder lead times belong only to the community page, not the system-data page.
            if (!messageRoot) {
                PreferenceCategory remindersCategory = new PreferenceCategory(activity);
                remindersCategory.setTitle(R.string.pref_category_event_reminders);
                screen.addPreference(remindersCategory);
                addTimeFrame(remindersCategory, "resort_event_notification_time_frame",
                        R.string.pref_resort_event_time_frame);
                addTimeFrame(remindersCategory, "local_event_notification_time_frame",
                        R.string.pref_local_event_time_frame);
            }
        }

        /**
         * Reads the topics (&lt;app_db&gt;/location-data/&lt;id&gt;/messages-config/topics) and the
         * user's choices (users/&lt;uid&gt;/campground-locations/&lt;id&gt;/subscriptions/
         * subscribedTopics), then adds a switch per userSelectable topic. A topic with no stored
         * choice shows its default. Without a user nothing can be stored, so none are shown.
         */
        private void addTopics(final PreferenceCategory category, final String locationId, final Context context) {
            final DatabaseReference userRef = FirebaseUtils.getUserRef(context);
            // Without a user reference, no read is started and the category stays empty.
            if (userRef == null) {
                return;
            }
            FirebaseUtils.getDatabaseLocationRefWithID(context, locationId).child("messages-config/topics")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot topicsSnapshot) {
                            // This read is nested so that both the topic definitions and the
                            // user's choices are available together.
                            userRef.child("campground-locations").child(locationId)
                                    .child("subscriptions").child("subscribedTopics")
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot subscribedSnapshot) {
                                            // The reads can finish after the fragment is detached;
                                            // createTopicSwitch needs getActivity(), which is null
                                            // by then.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            for (DataSnapshot topic : topicsSnapshot.getChildren()) {
                                                // A topic needs userSelectable to be exactly true; a
                                                // missing value or false hides it.
                                                if (Boolean.TRUE.equals(topic.child("userSelectable").getValue(Boolean.class))) {
                                                    category.addPreference(createTopicSwitch(topic,
                                                            subscribedSnapshot.child(topic.getKey()).getValue(Boolean.class),
                                                            locationId, context));
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }

        /**
         * A switch titled with the topic's title; switching it subscribes or unsubscribes the user
         * through FirebaseUtils.updateSubscription. The state lives in the database, not here.
         */
        private SwitchPreference createTopicSwitch(DataSnapshot topic, Boolean subscribed,
                                                   final String locationId, final Context context) {
            final String topicKey = topic.getKey();
            String title = topic.child("title").getValue(String.class);
            // Example: with no stored choice and no "default" field, the switch starts off; with
            // "default" true, it starts on.
            if (subscribed == null) {
                subscribed = Boolean.TRUE.equals(topic.child("default").getValue(Boolean.class));
            }

            SwitchPreference topicSwitch = new SwitchPreference(getActivity());
            // Not persistent, so toggling it writes nothing to shared preferences.
            topicSwitch.setPersistent(false);
            topicSwitch.setTitle(title != null ? title : topicKey);
            topicSwitch.setChecked(subscribed);
            topicSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    FirebaseUtils.updateSubscription(context, locationId, topicKey, (Boolean) newValue);
                    // Returning true lets the switch show the new state at once, without waiting
                    // for the database write.
                    return true;
                }
            });
            return topicSwitch;
        }

        /**
         * The minutes before an event's start that its reminder goes off (0: none), kept in the
         * default preferences, which EventAlarmReceiver and AlarmBootReceiver read.
         */
        private void addTimeFrame(PreferenceCategory category, String key, int titleRes) {
            final Activity activity = getActivity();
            ListPreference timeFrame = new ListPreference(activity);
            // The key names the entry in the default shared preferences where the choice is
            // stored.
            timeFrame.setKey(key);
            timeFrame.setTitle(titleRes);
            timeFrame.setDialogTitle(titleRes);
            timeFrame.setEntries(R.array.pref_event_time_frame_titles);
            timeFrame.setEntryValues(R.array.pref_event_time_frame_values);
            // The default applies only while no value has been stored under this key.
            timeFrame.setDefaultValue(activity.getString(R.string.local_event_prior_time));
            timeFrame.setSummary(R.string.pref_event_time_frame_summary);
            category.addPreference(timeFrame);
        }
    }
}
