/*
 * Drives an RSVP from the events list to the database and back, under Robolectric. An event with
 * RSVP fields is written, and the list is opened. The row's icon is tapped, and the intent it
 * starts for a result is replayed to build the RSVP screen. After the form is filled and
 * submitted, the answer is read back from two paths: the user's own copy, and a per-event copy
 * keyed by uid. The result is then handed back to the list, whose icon tint is checked. The
 * event's start millis is its key in both paths, so the same value is used to write and to read.
 */
package com.galrodor.resortnavigator.events;

import static com.galrodor.resortnavigator.ScreenSupport.shownRow;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static com.galrodor.resortnavigator.events.EventsTesting.DAY;
import static com.galrodor.resortnavigator.events.EventsTesting.HOUR;
import static com.galrodor.resortnavigator.events.EventsTesting.event;
import static com.galrodor.resortnavigator.events.EventsTesting.openEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.EditText;
import android.widget.ImageView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EventRSVPActivityTest {

    /** J9 (and J7's RSVP icon): the answer is stored where the list reads it, and shown there. */
    @Test
    public void rsvpFromTheListIsStoredForTheListAndTheHostsAndShown() {
        CampgroundLocation location = EventsTesting.community();
        // Seven days ahead keeps the event upcoming, so its row is shown rather than collapsed as
        // past.
        long start = System.currentTimeMillis() + 7 * DAY;
        // The trailing name, value pairs turn on RSVP and give the prompt that the comment field
        // is later expected to show as its hint.
        event("resort", start, 2 * HOUR, "Wine and Cheese Social", "resort", "Adults",
                "rsvpRequest", true, "rsvpComments", "Any allergies?");
        EventsActivity events = openEvents(location);
        // For this event the test expects the icon to start the RSVP screen for a result, which is
        // captured on the next line.
        shownRow(tabList(events, 0), "Wine and Cheese Social").findViewById(R.id.imageview_favorite).performClick();
        ShadowActivity.IntentForResult started = shadowOf(events).getNextStartedActivityForResult();
        assertEquals(EventRSVPActivity.class.getName(), started.intent.getComponent().getClassName());

        // Building from the captured intent gives the RSVP screen exactly the extras the list put
        // in it.
        EventRSVPActivity rsvp = Robolectric.buildActivity(EventRSVPActivity.class, started.intent).setup().get();
        // Idling lets pending database reads finish before the hint is checked.
        TestSupport.idle();
        EditText comments = rsvp.findViewById(R.id.rsvp_comments);
        assertEquals("Any allergies?", comments.getHint().toString());
        rsvp.findViewById(R.id.rsvp_attending_yes).performClick();
        ((EditText) rsvp.findViewById(R.id.rsvp_number_attending)).setText("2");
        comments.setText("No nuts, please");
        rsvp.findViewById(R.id.rsvp_submit).performClick();
        // Idling lets the writes land before the finish state and the stored values are checked.
        TestSupport.idle();

        assertTrue(rsvp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rsvp).getResultCode());
        String uid = FirebaseAuth.getInstance().getUid();
        // The user's copy is keyed by community, by the tab path events-resort and by the event's
        // start millis.
        DataSnapshot stored = TestSupport.read("users/" + uid
                + "/campground-locations/sample-campground/user-rsvp/events-resort/" + start);
        assertEquals(true, stored.child("attending").getValue());
        // The typed "2" is stored as a number, and the database client returns whole numbers as
        // Long, hence 2L.
        assertEquals(2L, stored.child("numberAttending").getValue());
        assertEquals("No nuts, please", stored.child("rsvpComments").getValue());
        // The second copy is keyed by event, then by uid, so the answers of all guests to one
        // event sit together.
        assertEquals(true, TestSupport.read("user-written/sample-campground/user-rsvp/events-resort/"
                + start + "/" + uid + "/attending").getValue());

        // Robolectric does not return results by itself, so RESULT_OK is fed back to let the list
        // react as after a real return.
        shadowOf(events).receiveResult(started.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        ImageView icon = shownRow(tabList(events, 0), "Wine and Cheese Social").findViewById(R.id.imageview_favorite);
        // An accent tint with SRC_ATOP marks the answered event; PorterDuffColorFilter compares by
        // colour and mode, so a new instance can be used.
        assertEquals(new PorterDuffColorFilter(new StyleUtils(events).getColorAccent(), PorterDuff.Mode.SRC_ATOP),
                icon.getColorFilter());
    }
}
