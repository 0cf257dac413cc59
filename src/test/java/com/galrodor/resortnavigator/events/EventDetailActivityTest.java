/*
 * Covers event detail and event reminders in the community set up by EventsTesting: events are
 * written with event(), opened from the events list and favourited from the detail screen.
 * Favouriting stores a flag under the user's favourites, keyed by the event's start time, and arms
 * an alarm ahead of the start; firing that alarm posts a notification whose tap intent reopens the
 * detail. Other tests re-arm alarms after a boot broadcast using the lead time kept in default
 * preferences, and open a link to an event that does not exist. The rest call the alarm receiver
 * directly for another community and for an unknown one, and check that favourite changes after a
 * boot add no listeners.
 */
package com.galrodor.resortnavigator.events;

import static com.galrodor.resortnavigator.ScreenSupport.shownRow;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static com.galrodor.resortnavigator.events.EventsTesting.DAY;
import static com.galrodor.resortnavigator.events.EventsTesting.HOUR;
import static com.galrodor.resortnavigator.events.EventsTesting.event;
import static com.galrodor.resortnavigator.events.EventsTesting.openEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.helpers.ParcelableUtil;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventDetailActivityTest {

    /**
     * J8: a row opens the detail; its favourite button arms the reminder, and the reminder's
     * notification opens the detail again (an event with only a free-text location).
     */
    @Test
    public void favouriteFromTheDetailArmsAReminderWhoseNotificationOpensTheDetail() {
        CampgroundLocation location = EventsTesting.community();
        // 9 AM in the community's zone, so the four hours end on the same day whenever the test runs
        long start = new DateTime(DateTimeZone.forID("America/Los_Angeles")).plusDays(7).withTime(9, 0, 0, 0)
                .getMillis();
        // The trailing key and value pairs give the event a free-text location and a website but
        // no phone or RSVP, which decides the buttons checked below.
        event("local", start, 4 * HOUR, "Farmers Market", "local", "Families",
                "location", "Bend Farmers Market", "website", "https://example.com/market");

        EventsActivity events = openEvents(location);
        // The local event is looked up in the second tab's list.
        shownRow(tabList(events, 1), "Farmers Market").findViewById(R.id.event).performClick();
        // The detail is built from the intent that the row click started.
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                shadowOf(events).getNextStartedActivity()).setup().get();
        TestSupport.idle();

        assertShowsMarket(detail, start);
        assertEquals("Families", text(detail, R.id.event_audience));
        assertEquals("Local", text(detail, R.id.event_hosted_by));
        // The date line is the short weekday followed by month/day, printed in the community zone.
        assertEquals(DateTimeFormat.forPattern("E M/d").withZone(DateTimeZone.forID("America/Los_Angeles")).print(start),
                text(detail, R.id.event_time_date));
        List<String> buttons = ScreenSupport.texts(detail.findViewById(R.id.button_bar));
        // Only buttons backed by data appear: the market has a website but no phone and no RSVP.
        assertTrue(buttons.toString(), buttons.contains("Add Favorite") && buttons.contains("Website")
                && !buttons.contains("Call") && !buttons.contains("RSVP"));

        TextView favourite = detail.findViewById(R.id.favorite_button);
        favourite.performClick();
        TestSupport.idle();
        assertEquals("Remove Favorite", favourite.getText().toString());
        // The favourite is stored under events-local and the event's start time, as a favorite
        // flag set to true.
        assertEquals(true, TestSupport.read("users/" + FirebaseAuth.getInstance().getUid()
                + "/campground-locations/sample-campground/favorites/events-local/" + start + "/favorite").getValue());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) detail.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The default lead time is thirty minutes, start minus 30 × 60000 ms, so a 9:00 start arms
        // at 8:30.
        assertEquals(start - 30 * 60000L, alarm.triggerAtTime);
        // fireAlarm sends the alarm's pending intent, so the receiver runs as it would when the
        // alarm goes off.
        alarms.fireAlarm(alarm);
        TestSupport.idle();

        List<Notification> posted = shadowOf((NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Farmers Market", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent; building
        // the detail from it checks that a tap shows the same event.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        EventDetailActivity fromNotification = Robolectric.buildActivity(EventDetailActivity.class, tap).setup().get();
        TestSupport.idle();
        assertShowsMarket(fromNotification, start);
    }

    /** J8: after a reboot the favourites are re-armed with the lead time the settings keep. */
    @Test
    public void afterARebootFavouritesAreReArmedWithTheLeadTimeFromTheSettings() {
        CampgroundLocation location = EventsTesting.community();
        long start = System.currentTimeMillis() + 7 * DAY;
        event("resort", start, HOUR, "Rock Painting", "member", "Kids");
        EventsActivity events = openEvents(location);
        shownRow(tabList(events, 0), "Rock Painting").findViewById(R.id.event).performClick();
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                shadowOf(events).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        detail.findViewById(R.id.favorite_button).performClick();
        TestSupport.idle();

        // The notification settings screen keeps the lead time in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(detail).edit()
                .putString("resort_event_notification_time_frame", "60").commit();
        // A reboot drops the alarms.
        AlarmManager alarmManager = (AlarmManager) detail.getSystemService(Context.ALARM_SERVICE);
        // Each armed alarm is cancelled through its pending intent, so any alarm present
        // afterwards must have been armed by the boot handling.
        for (ShadowAlarmManager.ScheduledAlarm armed : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(armed.operation);
        }
        // The broadcast is limited to the app's own package so that its boot receiver gets it.
        TestSupport.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(TestSupport.context().getPackageName()));
        TestSupport.idle();

        ShadowAlarmManager alarms = shadowOf(alarmManager);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // With 60 kept in the preferences, the single re-armed alarm fires at start minus 60 ×
        // 60000 ms, one hour before.
        assertEquals(start - 60 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    /** J8: a link to an event that is no longer there leaves the detail empty. */
    @Test
    public void aLinkToAMissingEventShowsNoDetail() {
        EventsTesting.community();
        // The EVENT_URL path names an event under events-resort that the loaded data does not
        // contain.
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(TestSupport.context(), EventDetailActivity.class).putExtra("EVENT_URL", "events-resort/1700000000000"))
                .setup().get();
        TestSupport.idle();
        // The favourite button is not found at all, so the screen shows none of an event's
        // content.
        assertNull(detail.findViewById(R.id.favorite_button));
    }

    /**
     * J8: an alarm armed in another community switches back to it once and notifies once, and one
     * whose community is gone still notifies (events without a description).
     */
    @Test
    public void anAlarmFromAnotherCommunitySwitchesBackOnceAndNotifiesOnce() {
        EventsTesting.community();
        long start = System.currentTimeMillis() + DAY;
        event("resort", start, HOUR, "Rock Painting", "resort", "Kids");
        // Removing the description makes this an event without one.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("events-resort/" + start + "/description").removeValue();
        Event event = TestSupport.read("location-data/sample-campground/events-resort/" + start).getValue(Event.class);
        // The start time is set on the event just read, so the marshalled copy carries it along
        // with the stored fields.
        event.setStartDate(start);
        // The alarm intent carries the event as marshalled bytes and the community in which the
        // alarm was armed.
        Intent alarm = new Intent(TestSupport.context(), EventAlarmReceiver.class)
                .putExtra("EVENT_BYTE_ARRAY", ParcelableUtil.marshall(event))
                .putExtra("currentLocationID", "sample-campground");
        // Selecting another community makes the alarm's community differ from the current one.
        TestSupport.selectCommunity("river-resort");
        NotificationManager notifications = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);

        new EventAlarmReceiver().onReceive(TestSupport.context(), alarm);
        TestSupport.idle();
        // The receiver switches the stored current location back to the alarm's community and
        // posts exactly one notification.
        assertEquals("sample-campground", TestSupport.prefs().getString("currentLocationID", null));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        TestSupport.selectCommunity("river-resort");
        // Changing the sample community's data after switching away checks that the receiver
        // switches back only once and posts nothing more.
        TestSupport.read("campground-locations/sample-campground").getRef().child("name").setValue("Pine Lake");
        TestSupport.idle();
        assertEquals("river-resort", TestSupport.prefs().getString("currentLocationID", null));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // An alarm for a community id that is not in the data still notifies, bringing the total
        // to two.
        new EventAlarmReceiver().onReceive(TestSupport.context(), alarm.putExtra("currentLocationID", "closed-camp"));
        TestSupport.idle();
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    /** J8: after a reboot, a change to the favourites adds no listener for the events already armed. */
    @Test
    public void afterARebootAChangeToTheFavouritesAddsNoListeners() {
        EventsTesting.community();
        long start = System.currentTimeMillis() + 7 * DAY;
        event("resort", start, HOUR, "Rock Painting", "resort", "Kids");
        String favorites = "users/" + FirebaseAuth.getInstance().getUid() + "/campground-locations/sample-campground/favorites/events-resort/";
        Map<String, Object> favorite = new HashMap<>();
        favorite.put("favorite", true);
        favorite.put("startDate", start);
        // The favourite is written directly, keyed by its start time, before the boot broadcast,
        // so the boot handling arms it.
        FirebaseUtils.getDatabaseRef(TestSupport.context()).child(favorites + start).setValue(favorite);
        TestSupport.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(TestSupport.context().getPackageName()));
        TestSupport.idle();
        // The count is taken after the boot handling has settled.
        int listeners = TestSupport.listeners();

        favorite.put("favorite", false);
        favorite.put("startDate", start + HOUR);
        // A second favourites entry, flagged false and an hour later, must not add listeners for
        // the event that is already armed.
        FirebaseUtils.getDatabaseRef(TestSupport.context()).child(favorites + (start + HOUR)).setValue(favorite);
        TestSupport.idle();
        assertEquals(listeners, TestSupport.listeners());
    }

    /**
     * Checks what both detail screens must show: title, free-text location, description and a time
     * range whose end is start plus four hours, both ends printed in the community zone.
     */
    private static void assertShowsMarket(EventDetailActivity detail, long start) {
        assertEquals("Farmers Market", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Bend Farmers Market", text(detail, R.id.event_location));
        assertEquals("Farmers Market for everyone.", text(detail, R.id.description).trim());
        DateTimeFormatter time = DateTimeFormat.forPattern("h:mm a").withZone(DateTimeZone.forID("America/Los_Angeles"));
        assertEquals(time.print(start) + " - " + time.print(start + 4 * HOUR), text(detail, R.id.event_time_time));
    }

    /**
     * Reads the text of a view that is expected to be a TextView; the ids passed in all name text
     * fields of the detail layout.
     */
    private static String text(EventDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
