/*
 * Checks the agenda screen, opened from its menu entry in the community set up by EventsTesting.
 * The first test sees the empty view, favourites an upcoming event from the events list, and
 * writes an agenda item that ended days ago straight into the user's agenda. It then reopens the
 * agenda and expects only the upcoming item, under a day header printed in the community's zone,
 * and a tap on that row to open the event's detail. The second test removes the stored time zone
 * before opening and expects the empty view.
 */
package com.galrodor.resortnavigator.events;

import static com.galrodor.resortnavigator.ScreenSupport.menuIntent;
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

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.auth.FirebaseAuth;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {

    /** J10: the favourites from now on; a tap opens the event. */
    @Test
    public void agendaListsTheFavouritesFromNowOnAndATapOpensTheEvent() {
        CampgroundLocation location = EventsTesting.community();
        // Before any favourite exists, the agenda shows its empty view.
        AgendaActivity empty = Robolectric.buildActivity(AgendaActivity.class, menuIntent("agenda", location))
                .setup().get();
        TestSupport.idle();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());

        // Two days ahead keeps the event upcoming whenever the test runs, so it belongs in the
        // agenda.
        long start = System.currentTimeMillis() + 2 * DAY;
        event("resort", start, HOUR, "Campfire Stories", "resort", "Families");
        EventsActivity events = openEvents(location);
        // Favouriting the row in the events list is what adds the event to the agenda.
        shownRow(tabList(events, 0), "Campfire Stories").findViewById(R.id.imageview_favorite).performClick();
        TestSupport.idle();
        // An item that has ended stays in the agenda's data but is not shown.
        Map<String, Object> ended = new HashMap<>();
        ended.put("title", "Bingo");
        ended.put("type", "event");
        ended.put("key", "1");
        // A start three days back plus a one-hour duration puts the item's end, now minus 3 days
        // plus 1 hour, well before now.
        ended.put("startDate", System.currentTimeMillis() - 3 * DAY);
        ended.put("endDateDuration", HOUR);
        ended.put("itemDetailPath", "events-resort/1");
        // The row key joins the item's type and key with a hyphen, giving event-1.
        TestSupport.read("users/" + FirebaseAuth.getInstance().getUid()
                + "/campground-locations/sample-campground/agenda").getRef().child("event-1").setValue(ended);
        TestSupport.idle();

        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class, menuIntent("agenda", location))
                .setup().get();
        TestSupport.idle();
        assertEquals("My Agenda", agenda.getSupportActionBar().getTitle().toString());
        RecyclerView rows = ScreenSupport.layout((RecyclerView) agenda.findViewById(R.id.recycler_view));
        // The header shows the start day in the community's zone, so the expected text is
        // formatted with that zone and not the device's.
        String day = DateTimeFormat.forPattern("EEEE, MMMM d").withZone(DateTimeZone.forID("America/Los_Angeles"))
                .print(start);
        // A single entry, the day header followed by the title, means the ended Bingo row is kept
        // out of the list.
        assertEquals(asList(day + "|Campfire Stories"), shownRows(rows));

        shownRow(rows, "Campfire Stories").findViewById(R.id.event).performClick();
        Intent opened = shadowOf(agenda).getNextStartedActivity();
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, opened).setup().get();
        TestSupport.idle();
        assertEquals("Campfire Stories", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Families", ((TextView) detail.findViewById(R.id.event_audience)).getText().toString());
    }

    /** J10: the agenda opens before the community's time zone has been stored. */
    @Test
    public void agendaOpensWithNoStoredTimeZone() {
        CampgroundLocation location = EventsTesting.community();
        // commit() writes synchronously, so the zone has been removed before the screen reads the
        // preferences.
        TestSupport.prefs().edit().remove("campgroundTimeZone").commit();
        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class, menuIntent("agenda", location))
                .setup().get();
        TestSupport.idle();
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.empty_view).getVisibility());
    }
}
