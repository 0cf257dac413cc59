/*
 * Drives the new-event form end to end under Robolectric. It turns on guest-created events for the
 * first tab, opens the events screen, taps its add button and builds the form from the intent that
 * click started. An empty submit must raise the required-field toast and leave the form open. A
 * full submit must then store a record keyed by the start instant in milliseconds, with the
 * expected fields, and the events screen's first tab must list only that event.
 */
package com.galrodor.resortnavigator.forms;

import static com.galrodor.resortnavigator.ScreenSupport.choose;
import static com.galrodor.resortnavigator.ScreenSupport.formRow;
import static com.galrodor.resortnavigator.ScreenSupport.pickDate;
import static com.galrodor.resortnavigator.ScreenSupport.pickTime;
import static com.galrodor.resortnavigator.ScreenSupport.submit;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static com.galrodor.resortnavigator.ScreenSupport.type;
import static com.galrodor.resortnavigator.events.EventsTesting.openEvents;
import static com.galrodor.resortnavigator.events.EventsTesting.shownRows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.events.EventsActivity;
import com.galrodor.resortnavigator.events.EventsTesting;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewEventFormActivityTest {

    /** J11: with guest events allowed on the first tab, the add button's form lists a new event. */
    @Test
    public void theAddButtonOpensTheFormAndTheNewEventIsListed() {
        CampgroundLocation location = EventsTesting.community();
        // Written before the events screen opens; the assertion just after opening expects the add
        // button to be visible with this flag set.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("config/events/userCreatedEventTab1")
                .setValue(true);
        EventsActivity events = openEvents(location);
        View add = events.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The form is built from the intent the add button's click started, not created directly,
        // so it gets whatever extras the events screen put on that intent.
        NewEventFormActivity form = Robolectric.buildActivity(NewEventFormActivity.class,
                shadowOf(events).getNextStartedActivity()).setup().get();
        TestSupport.idle();

        submit(form, "Submit");
        assertEquals("Please fill in the required fields", ShadowToast.getTextOfLatestToast());
        // A rejected submit must not close the form, so the same activity can be filled in and
        // submitted again below.
        assertFalse(form.isFinishing());

        // Tomorrow in this zone keeps the chosen date in the future whatever the runner's clock
        // says. The expected key below is built in the same zone, so the picked day and hour
        // resolve to the same instant.
        DateTimeZone zone = DateTimeZone.forID("America/Los_Angeles");
        LocalDate day = LocalDate.now(zone).plusDays(1);
        type(form, "Title", "Sunset Yoga");
        type(form, "Description", "Stretch by the lake.");
        choose(form, "Location", 0);
        choose(form, "Audience", 0);
        // The month goes in zero-based, as Android's date picker counts months: a day in March
        // (month 3) is picked as 2.
        pickDate(formRow(form, "Date"), day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        pickTime(formRow(form, "Start Time"), 19, 0);
        // 19:00 to 20:30 is the 90-minute span checked against endDateDuration below.
        pickTime(formRow(form, "End Time"), 20, 30);
        submit(form, "Submit");

        assertTrue(form.isFinishing());
        // The record's key is the start instant in epoch milliseconds: tomorrow at 19:00 in the
        // zone above.
        long start = day.toDateTime(new LocalTime(19, 0), zone).getMillis();
        DataSnapshot stored = TestSupport.read("location-data/sample-campground/events-resort/" + start);
        assertEquals("Sunset Yoga", stored.child("title").getValue());
        assertEquals("member", stored.child("type").getValue());
        assertEquals("Adults", stored.child("audience").getValue());
        // what the events screen filters on when both audience and host are chosen
        assertEquals("member_adults", stored.child("audience_type").getValue());
        // the first option is the community's first location, in key order
        assertEquals(TestSupport.read("location-data/sample-campground/locations").getChildren().iterator().next().getKey(),
                stored.child("resortLocationId").getValue());
        // 20:30 minus 19:00 is 90 minutes, and 90 × 60000 is 5,400,000 ms. The literal is a long
        // because the database returns whole numbers as Long.
        assertEquals(90 * 60000L, stored.child("endDateDuration").getValue());
        assertEquals(FirebaseAuth.getInstance().getUid(), stored.child("createdBy").getValue());
        // Each row is the weekday, month and day of the start in the same zone, a bar, then the
        // title. Comparing the whole list proves no other event shows on the first tab.
        assertEquals(asList(DateTimeFormat.forPattern("EEEE, MMMM d").withZone(zone).print(start) + "|Sunset Yoga"),
                shownRows(tabList(events, 0)));
    }
}
