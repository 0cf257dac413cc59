package com.galrodor.resortnavigator.events;

import static com.galrodor.resortnavigator.ScreenSupport.shownRow;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static com.galrodor.resortnavigator.events.EventsTesting.DAY;
import static com.galrodor.resortnavigator.events.EventsTesting.HOUR;
import static com.galrodor.resortnavigator.events.EventsTesting.event;
import static com.galrodor.resortnavigator.events.EventsTesting.openEvents;
import static com.galrodor.resortnavigator.events.EventsTesting.shownRows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.rewards.EventScanActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;


@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {

    /** J7: current events of each tab under day headers in the community's zone; filters. */
    @Test
    public void listShowsCurrentEventsUnderDayHeadersAndTheFilterNarrowsIt() {
        CampgroundLocation location = EventsTesting.community();
        long now = System.currentTimeMillis();
        event("resort", now - 2 * DAY, HOUR, "Bingo", "resort", "Adults");
        event("resort", now - 30 * HOUR, 48 * HOUR, "Craft Fair", "resort", "Families");
        event("resort", now + HOUR, HOUR, "Trivia Night", "resort", "Adults");
        event("resort", now + 7 * DAY, HOUR, "Rock Painting", "member", "Kids");
        event("local", now + 7 * DAY + HOUR, HOUR, "Farmers Market", "local", "Families");

        EventsActivity activity = openEvents(location);
        DateTimeFormatter day = DateTimeFormat.forPattern("EEEE, MMMM d")
                .withZone(DateTimeZone.forID("America/Los_Angeles"));
        assertEquals(asList("Ongoing Event|Craft Fair", day.print(now + HOUR) + "|Trivia Night",
                day.print(now + 7 * DAY) + "|Rock Painting"), shownRows(tabList(activity, 0)));
        assertEquals(asList(day.print(now + 7 * DAY + HOUR) + "|Farmers Market"), shownRows(tabList(activity, 1)));

        choose(activity, R.id.audience, 1); // Adults
        assertEquals(asList(day.print(now + HOUR) + "|Trivia Night"), shownRows(tabList(activity, 0)));
        choose(activity, R.id.audience, 0); // all again
        assertEquals(3, shownRows(tabList(activity, 0)).size());
        choose(activity, R.id.host, 2); // member hosted
        assertEquals(asList(day.print(now + 7 * DAY) + "|Rock Painting"), shownRows(tabList(activity, 0)));
    }

    /** J7: a community whose events item has a single tab opens its events. */
    @Test
    public void aCommunityWithASingleEventsTabOpensItsEvents() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("river-resort");
        TestSupport.signIn("guest@example.com", "Guest");
        long start = System.currentTimeMillis() + DAY;
        event("resort", start, HOUR, "Pool Party", "resort", "Families");

        EventsActivity activity = openEvents(location);
        assertEquals(asList(DateTimeFormat.forPattern("EEEE, MMMM d").withZone(DateTimeZone.forID("America/Boise"))
                .print(start) + "|Pool Party"), shownRows(tabList(activity, 0)));
    }

    /**
     * J7/J8: the star of a member-hosted event (listed with the resort events) stores the
     * favourite where the list reads it back, adds the agenda item and arms the reminder.
     */
    @Test
    public void starFavouritesAMemberHostedEventWhereTheListReadsItAndArmsTheReminder() {
        CampgroundLocation location = EventsTesting.community();
        long start = System.currentTimeMillis() + 7 * DAY;
        event("resort", start, HOUR, "Rock Painting", "member", "Kids");

        EventsActivity activity = openEvents(location);
        shownRow(tabList(activity, 0), "Rock Painting").findViewById(R.id.imageview_favorite).performClick();
        TestSupport.idle();

        String uid = FirebaseAuth.getInstance().getUid();
        String user = "users/" + uid + "/campground-locations/sample-campground/";
        assertEquals(true, TestSupport.read(user + "favorites/events-resort/" + start + "/favorite").getValue());
        assertEquals(true, TestSupport.read("user-written/sample-campground/favorites/events-resort/"
                + start + "/" + uid).getValue());
        DataSnapshot agenda = TestSupport.read(user + "agenda/event-" + start);
        assertEquals("Rock Painting", agenda.child("title").getValue());
        assertEquals("events-resort/" + start, agenda.child("itemDetailPath").getValue());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(start - 30 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);

        EventsActivity reopened = openEvents(location);
        ImageView star = shownRow(tabList(reopened, 0), "Rock Painting").findViewById(R.id.imageview_favorite);
        assertEquals(new PorterDuffColorFilter(new StyleUtils(reopened).getColorAccent(), PorterDuff.Mode.SRC_ATOP),
                star.getColorFilter());
    }

    /** J7: scanning staff get the scan icon from the configured minutes before the start. */
    @Test
    public void staffSeeTheScanIconFromTheConfiguredMinutesBeforeTheStart() {
        CampgroundLocation location = EventsTesting.community();
        FirebaseUtils.getRewardsDBRef(TestSupport.context()).child("rewards/config/eventMinutesBefore").setValue(30);
        long now = System.currentTimeMillis();
        event("resort", now + 20 * 60000L, HOUR, "Trivia Night", "resort", "Adults");
        event("resort", now + 2 * HOUR, HOUR, "Campfire", "resort", "Families");

        EventsActivity guestView = openEvents(location);
        assertEquals(View.GONE, shownRow(tabList(guestView, 0), "Trivia Night").findViewById(R.id.imageview_scan).getVisibility());

        TestSupport.prefs().edit()
                .putBoolean("canScan", true).commit();
        EventsActivity staffView = openEvents(location);
        assertEquals(View.GONE, shownRow(tabList(staffView, 0), "Campfire").findViewById(R.id.imageview_scan).getVisibility());
        View scan = shownRow(tabList(staffView, 0), "Trivia Night").findViewById(R.id.imageview_scan);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        Intent started = shadowOf(staffView).getNextStartedActivity();
        assertEquals(EventScanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Trivia Night", ((Event) started.getParcelableExtra("event")).getTitle());
    }

    /** Opens the filter dialog from the toolbar and picks a choice in one of its spinners. */
    private static void choose(EventsActivity activity, int spinnerId, int position) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        TestSupport.idle();
        FilterDialog dialog = (FilterDialog) activity.getSupportFragmentManager().findFragmentByTag("Filter Dialog");
        Spinner spinner = dialog.getView().findViewById(spinnerId);
        spinner.setSelection(position);
        TestSupport.idle();
    }
}
