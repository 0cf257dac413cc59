/*
 * Exercises the events list screen under Robolectric: its tabs, its day headers, the toolbar
 * filter, the row icons and the adapter behind the rows. Each test seeds the sample community
 * through EventsTesting and writes events keyed by start millis relative to now. It then opens the
 * screen as the main menu does, and checks either what the rows show or what the database holds
 * afterwards. The helper adapter builds an EventAdapter straight over the resort events, so
 * binding, recycling and clicks can be checked without the screen. The helper choose opens the
 * filter dialog and sets one spinner, after which the shown page is expected to narrow.
 */
package com.galrodor.resortnavigator.events;

import static com.galrodor.resortnavigator.ScreenSupport.menuIntent;
import static com.galrodor.resortnavigator.ScreenSupport.showPage;
import static com.galrodor.resortnavigator.ScreenSupport.shownRow;
import static com.galrodor.resortnavigator.ScreenSupport.shownTitles;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static com.galrodor.resortnavigator.events.EventsTesting.DAY;
import static com.galrodor.resortnavigator.events.EventsTesting.HOUR;
import static com.galrodor.resortnavigator.events.EventsTesting.event;
import static com.galrodor.resortnavigator.events.EventsTesting.openEvents;
import static com.galrodor.resortnavigator.events.EventsTesting.shownRows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Tab;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;


@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {

    /** J7: current events of each tab under day headers in the community's zone; filters. */
    @Test
    public void listShowsCurrentEventsUnderDayHeadersAndTheFilterNarrowsIt() {
        CampgroundLocation location = EventsTesting.community();
        // All times are offsets from one captured now, so each event's past, ongoing or upcoming
        // state stays fixed for the whole test.
        long now = System.currentTimeMillis();
        // Bingo starts 48 hours ago and lasts one, so it ended 47 hours ago and is expected not to
        // appear.
        event("resort", now - 2 * DAY, HOUR, "Bingo", "resort", "Adults");
        // Craft Fair started 30 hours ago and lasts 48, so it runs 18 more hours and is listed
        // under "Ongoing Event" rather than a day.
        event("resort", now - 30 * HOUR, 48 * HOUR, "Craft Fair", "resort", "Families");
        event("resort", now + HOUR, HOUR, "Trivia Night", "resort", "Adults");
        // Rock Painting is member-hosted yet written under the resort tab, so it is expected in
        // the first tab with the resort events.
        event("resort", now + 7 * DAY, HOUR, "Rock Painting", "member", "Kids");
        // Only the local tab holds this event, so it shows on the second page alone.
        event("local", now + 7 * DAY + HOUR, HOUR, "Farmers Market", "local", "Families");

        EventsActivity activity = openEvents(location);
        // Headers are expected in the community's zone, America/Los_Angeles, so the expected text
        // uses the same pattern and zone, not the device's.
        DateTimeFormatter day = DateTimeFormat.forPattern("EEEE, MMMM d")
                .withZone(DateTimeZone.forID("America/Los_Angeles"));
        assertEquals(asList("Ongoing Event|Craft Fair", day.print(now + HOUR) + "|Trivia Night",
                day.print(now + 7 * DAY) + "|Rock Painting"), shownRows(tabList(activity, 0)));
        assertEquals(asList(day.print(now + 7 * DAY + HOUR) + "|Farmers Market"), shownRows(tabList(activity, 1)));

        // With audience position 1 only adult events remain: Trivia Night is the one upcoming
        // adult event, since Bingo is past.
        choose(activity, R.id.audience, 1); // Adults
        assertEquals(asList(day.print(now + HOUR) + "|Trivia Night"), shownRows(tabList(activity, 0)));
        choose(activity, R.id.audience, 0); // all again
        // Position 0 brings back all three rows, so the filter is undone and not only narrowed
        // further.
        assertEquals(3, shownRows(tabList(activity, 0)).size());
        // Host position 2 leaves only Rock Painting, the single member-hosted event.
        choose(activity, R.id.host, 2); // member hosted
        assertEquals(asList(day.print(now + 7 * DAY) + "|Rock Painting"), shownRows(tabList(activity, 0)));
    }

    /** J7: a community whose events item has a single tab opens its events. */
    @Test
    public void aCommunityWithASingleEventsTabOpensItsEvents() {
        TestSupport.loadData();
        // This community's headers are expected in America/Boise, checked below, so the zone
        // follows the community and not a fixed one.
        CampgroundLocation location = TestSupport.selectCommunity("river-resort");
        TestSupport.signIn("guest@example.com", "Guest");
        long start = System.currentTimeMillis() + DAY;
        // One day ahead puts the event under a dated header.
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
        // The type is member but the tab is resort; the paths checked below all use events-resort,
        // the tab and not the type.
        event("resort", start, HOUR, "Rock Painting", "member", "Kids");

        EventsActivity activity = openEvents(location);
        shownRow(tabList(activity, 0), "Rock Painting").findViewById(R.id.imageview_favorite).performClick();
        TestSupport.idle();

        String uid = FirebaseAuth.getInstance().getUid();
        // This user's data for the selected community; the favourite and the agenda item are both
        // read under it.
        String user = "users/" + uid + "/campground-locations/sample-campground/";
        assertEquals(true, TestSupport.read(user + "favorites/events-resort/" + start + "/favorite").getValue());
        // The mirror is keyed by event, then by uid, next to the user's own copy read above.
        assertEquals(true, TestSupport.read("user-written/sample-campground/favorites/events-resort/"
                + start + "/" + uid).getValue());
        DataSnapshot agenda = TestSupport.read(user + "agenda/event-" + start);
        assertEquals("Rock Painting", agenda.child("title").getValue());
        // The agenda item points back to the event by the same tab path and start millis as the
        // favourite.
        assertEquals("events-resort/" + start, agenda.child("itemDetailPath").getValue());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The reminder is expected 30 minutes before the start: start minus 30 × 60000 ms.
        assertEquals(start - 30 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime);

        // A new screen keeps nothing from the click, so an accent star there must come from the
        // stored favourite.
        EventsActivity reopened = openEvents(location);
        ImageView star = shownRow(tabList(reopened, 0), "Rock Painting").findViewById(R.id.imageview_favorite);
        assertEquals(new PorterDuffColorFilter(new StyleUtils(reopened).getColorAccent(), PorterDuff.Mode.SRC_ATOP),
                star.getColorFilter());
    }

    /** J7: scanning staff get the scan icon from the configured minutes before the start. */
    @Test
    public void staffSeeTheScanIconFromTheConfiguredMinutesBeforeTheStart() {
        CampgroundLocation location = EventsTesting.community();
        // A 30 minute window: Trivia Night at +20 minutes falls inside it, and Campfire at +120
        // minutes does not.
        FirebaseUtils.getRewardsDBRef(TestSupport.context()).child("rewards/config/eventMinutesBefore").setValue(30);
        long now = System.currentTimeMillis();
        event("resort", now + 20 * 60000L, HOUR, "Trivia Night", "resort", "Adults");
        event("resort", now + 2 * HOUR, HOUR, "Campfire", "resort", "Families");

        EventsActivity guestView = openEvents(location);
        // Without canScan the icon stays hidden even inside the window.
        assertEquals(View.GONE, shownRow(tabList(guestView, 0), "Trivia Night").findViewById(R.id.imageview_scan).getVisibility());

        // canScan in the shared preferences marks scanning staff, and commit writes synchronously,
        // so the next screen opened reads it.
        TestSupport.prefs().edit()
                .putBoolean("canScan", true).commit();
        EventsActivity staffView = openEvents(location);
        assertEquals(View.GONE, shownRow(tabList(staffView, 0), "Campfire").findViewById(R.id.imageview_scan).getVisibility());
        View scan = shownRow(tabList(staffView, 0), "Trivia Night").findViewById(R.id.imageview_scan);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        Intent started = shadowOf(staffView).getNextStartedActivity();
        assertEquals(EventScanActivity.class.getName(), started.getComponent().getClassName());
        // The scan screen receives the row's event as a Parcelable extra named "event".
        assertEquals("Trivia Night", ((Event) started.getParcelableExtra("event")).getTitle());
    }

    /** J7: with no signed-in user the list still shows the events, ongoing ones too. */
    @Test
    public void listShowsTheEventsWithNoSignedInUser() {
        CampgroundLocation location = EventsTesting.community();
        long now = System.currentTimeMillis();
        // Started an hour ago and lasting three, Craft Fair is ongoing at open time.
        event("resort", now - HOUR, 3 * HOUR, "Craft Fair", "resort", "Families");
        event("resort", now + DAY, HOUR, "Trivia Night", "resort", "Adults");
        // The events are written while signed in; signing out afterwards leaves them in place, so
        // the screen opens with no user.
        FirebaseAuth.getInstance().signOut();
        TestSupport.idle();

        // Only titles are compared, so the ongoing and dated headers do not matter here.
        assertEquals(asList("Craft Fair", "Trivia Night"), shownTitles(tabList(openEvents(location), 0)));
    }

    /** J7: the filter narrows the page shown, whatever its tab's id and the page left last time. */
    @Test
    public void filterNarrowsThePageShown() {
        CampgroundLocation location = EventsTesting.community();
        long start = System.currentTimeMillis() + DAY;
        event("resort", start, HOUR, "Trivia Night", "resort", "Adults");
        event("resort", start + HOUR, HOUR, "Campfire", "resort", "Families");
        // The activities tab has an adult event and a kids' event at the same times as the resort
        // pair, so the page filtered shows in the result.
        event("activities", start, HOUR, "Kayak Tour", "resort", "Adults");
        event("activities", start + HOUR, HOUR, "Sand Castles", "resort", "Kids");

        Intent intent = menuIntent("events", location);
        ArrayList<Tab> tabs = new ArrayList<>();
        for (String id : new String[]{"shows", "activities"}) {
            Tab tab = new Tab();
            tab.setId(id);
            tab.setTitle(id);
            tabs.add(tab);
        }
        // The tabs are put on a copy of the menu intent; the second tab's id is activities, so
        // page 1 is expected to list Kayak Tour and Sand Castles.
        EventsActivity activity = ScreenSupport.open(new Intent(intent).putParcelableArrayListExtra("itemTabs", tabs));
        // Moving to page 1 before filtering means the filter has to act on the page shown, not on
        // page 0.
        showPage(activity, 1);
        choose(activity, R.id.audience, 1); // Adults
        // Audience position 1 keeps the adult event, leaving Kayak Tour on page 1.
        assertEquals(asList("Kayak Tour"), shownTitles(tabList(activity, 1)));

        // Without itemTabs, page 0 is expected to hold the resort events, which are checked at the
        // end.
        intent.removeExtra("itemTabs");
        // This screen is left on page 1 and never filtered, so only a carried-over page could
        // affect the next open.
        showPage(ScreenSupport.open(intent), 1); // left on the second page
        EventsActivity reopened = ScreenSupport.open(intent);
        choose(reopened, R.id.audience, 1);
        // Page 0 of the reopened screen is the one narrowed, to its single adult event.
        assertEquals(asList("Trivia Night"), shownTitles(tabList(reopened, 0)));
    }

    /** J7: a list that is left holds no database listeners. */
    @Test
    public void leavingTheListReleasesItsListeners() {
        CampgroundLocation location = EventsTesting.community();
        // With canScan on, staff-only parts of the rows are bound too, so their listeners are
        // counted as well.
        TestSupport.prefs().edit().putBoolean("canScan", true).commit();
        event("resort", System.currentTimeMillis() + DAY, HOUR, "Trivia Night", "resort", "Adults");
        Intent intent = menuIntent("events", location);
        // The baseline is taken before the screen exists, and equality is required after destroy,
        // so any listener left attached shows up as a difference.
        int before = TestSupport.listeners();

        ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class, intent).setup();
        // Laying the screen out makes its rows bind before it is torn down.
        ScreenSupport.layout(controller.get());
        // The activity is taken through pause and stop to destroy, as when the user leaves it.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }

    /** J7: a recycled row shows and follows only the event it now holds: star, hosted icon, toast. */
    @Test
    public void aRecycledRowShowsOnlyTheEventItNowHolds() {
        CampgroundLocation location = EventsTesting.community();
        long now = System.currentTimeMillis();
        // Craft Fair is ongoing and of type local, though it is written under the resort tab.
        event("resort", now - HOUR, 3 * HOUR, "Craft Fair", "local", "Families");
        event("resort", now + DAY, HOUR, "Trivia Night", "resort", "Adults");
        event("resort", now + 2 * DAY, HOUR, "Rock Painting", "member", "Kids");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper's adapter is already listening, so its own query listener is part of the
        // baseline counted below.
        EventAdapter adapter = adapter(host, location);
        EventAdapter.MyHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        EventAdapter.MyHolder other = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        int listeners = TestSupport.listeners();
        // The same holder is bound to position 0 (Craft Fair), then rebound to 1 (Trivia Night) as
        // recycling does; the unchanged count below means the rebind left nothing behind.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // A second holder binds a third event, so two rows are bound at once while the count is
        // checked.
        adapter.onBindViewHolder(other, 2);
        TestSupport.idle();
        assertEquals(listeners, TestSupport.listeners());

        // A favourite is set under events-local for Craft Fair's start, the event the row held
        // first; the row now holds Trivia Night, so its star must stay white.
        TestSupport.read("users/" + FirebaseAuth.getInstance().getUid() + "/campground-locations/sample-campground/favorites/events-local/"
                + (now - HOUR)).getRef().child("favorite").setValue(true);
        TestSupport.idle();
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP),
                row.imageViewFavorite.getColorFilter());
        // The hosted icon and its toast follow Trivia Night's type, resort, not the local type of
        // the event bound before.
        assertEquals(View.VISIBLE, row.imageViewHosted.getVisibility());
        row.imageViewHosted.performClick();
        assertEquals(host.getString(R.string.toast_events_resort_hosted), ShadowToast.getTextOfLatestToast());
    }

    /** J7: a row names its location from the database and opens its own event after one is added above. */
    @Test
    public void aRowNamesItsLocationAndOpensItsOwnEvent() {
        CampgroundLocation location = EventsTesting.community();
        long start = System.currentTimeMillis() + 2 * DAY;
        // The event names a location id; the row is expected to show that location's title from
        // the database, prefixed with @.
        event("resort", start, HOUR, "Trivia Night", "resort", "Adults", "resortLocationId", "pavilion");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EventAdapter adapter = adapter(host, location);
        EventAdapter.MyHolder row = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(row, 0);
        TestSupport.idle();
        assertEquals("@Pavilion", row.locationTextView.getText().toString());

        // Campfire starts a day earlier and sorts above Trivia Night, moving it from position 0 to
        // 1. The click must still open Trivia Night, so the row cannot follow its bound position.
        event("resort", start - DAY, HOUR, "Campfire", "resort", "Families");
        row.eventRelativeLayout.performClick();
        assertEquals("events-resort/" + start, shadowOf(host).getNextStartedActivity().getStringExtra("itemDetailPath"));
    }

    /** The list's adapter over the resort events, with member events allowed and no location titles loaded. */
    private static EventAdapter adapter(Activity host, CampgroundLocation location) {
        // The query reads each child of events-resort as an Event, and the adapter is built with
        // an empty map and two null arguments.
        EventAdapter adapter = new EventAdapter(new FirebaseRecyclerOptions.Builder<Event>()
                .setQuery(FirebaseUtils.getDatabaseLocationRef(host).child("events-resort"), Event.class).build(),
                host, true, new HashMap<>(), null, null, location);
        // startListening attaches the query, and idling lets the first snapshot fill the adapter
        // before rows are bound by position.
        adapter.startListening();
        TestSupport.idle();
        return adapter;
    }

    /** Opens the filter dialog from the toolbar and picks a choice in one of its spinners. */
    private static void choose(EventsActivity activity, int spinnerId, int position) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        TestSupport.idle();
        // The dialog is found by the tag it is shown with; the idle above lets its fragment
        // transaction commit first.
        FilterDialog dialog = (FilterDialog) activity.getSupportFragmentManager().findFragmentByTag("Filter Dialog");
        Spinner spinner = dialog.getView().findViewById(spinnerId);
        // Idling after setSelection lets the selection listener run and the list filter again
        // before the caller checks it.
        spinner.setSelection(position);
        TestSupport.idle();
    }
}
