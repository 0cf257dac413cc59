/*
 * Exercises the booking detail screen under Robolectric against data loaded by TestSupport: a
 * kayak booking is made through the booking web test's helper, then the screen is opened from the
 * same action intent an agenda row uses. The first test walks the screen's actions in order (form,
 * reschedule, cancel) and checks that cancelling removes the user's booking record, its agenda row
 * and every scheduled alarm. The second removes the booking's definition from the community data
 * first, checks that the screen still offers its actions, and checks that tearing it down returns
 * the database listener count to its earlier value.
 */
package com.galrodor.resortnavigator.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.activity.BookingWebActivity;
import com.galrodor.resortnavigator.activity.BookingWebActivityTest;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookingDetailActivityTest {

    @Test
    public void storedBookingShowsAndCancellingRemovesItAndItsAlarms() {
        // Loading data, signing in and selecting the community have to come before booking,
        // because the agenda path below is built from the returned uid and the community id.
        TestSupport.loadData();
        String uid = TestSupport.signIn("kim@example.com", "Kim Lee");
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        BookingWebActivityTest.bookKayak(location);
        String id = BookingWebActivityTest.APPOINTMENT;
        // The agenda row is keyed by the action type and the appointment id joined with a hyphen;
        // the same path is checked before opening and again after cancelling.
        String agendaRow = "users/" + uid + "/campground-locations/sample-campground/agenda/acuityBooking-" + id;
        assertTrue(TestSupport.read(agendaRow).exists());

        // the agenda row opens the booking
        Intent intent = ResortNavigatorUtils.getActionIntent("acuityBooking", id, TestSupport.context());
        // setup() runs the activity through create, start and resume, so the texts read next are
        // the ones the screen shows after its first load.
        BookingDetailActivity detail = Robolectric.buildActivity(BookingDetailActivity.class, intent).setup().get();
        List<String> shown = ScreenSupport.texts(detail);
        assertTrue(shown.toString(), shown.toString().contains("Kayak Rental"));
        assertTrue(shown.toString(), shown.toString().contains("10:00 AM"));
        ScreenSupport.assertShows(shown, detail.getString(R.string.map), detail.getString(R.string.open_form));
        // booked from its menu tile, so the booking has no item (and no title) behind it
        ScreenSupport.withText(detail, detail.getString(R.string.open_form)).performClick();
        // The form to open travels as the formId extra of the started intent.
        assertEquals("kayak-waiver", shadowOf(detail).getNextStartedActivity().getStringExtra("formId"));

        // Reschedule hands the booking id over as bookingRescheduleKey together with the
        // reschedule action, so the web screen can tell the visit apart from a new booking.
        ScreenSupport.withText(detail, "Reschedule").performClick();
        Intent reschedule = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookingWebActivity.class.getName(), reschedule.getComponent().getClassName());
        assertEquals("reschedule", reschedule.getStringExtra("action"));
        assertEquals(id, reschedule.getStringExtra("bookingRescheduleKey"));
        // the confirmation page it opens from is not a new booking
        BookingWebActivity rescheduling = ScreenSupport.open(reschedule);
        WebView page = rescheduling.findViewById(R.id.booking_web_view);
        // The first finished page is the URL the web screen loaded itself, and it must not count
        // as a new time.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertFalse(rescheduling.isFinishing());
        // the page of the new time is
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl().replace("T10", "T11"));
        assertTrue(rescheduling.isFinishing());

        ScreenSupport.withText(detail, "Cancel").performClick();
        // Idling lets the cancel's database writes and alarm removal run before the checks.
        TestSupport.idle();
        assertTrue(detail.isFinishing());
        assertFalse(TestSupport.read("user-written/sample-campground/bookings/" + uid + "/" + id).exists());
        assertFalse(TestSupport.read(agendaRow).exists());
        AlarmManager alarms = (AlarmManager) detail.getSystemService(Context.ALARM_SERVICE);
        // An empty alarm list shows that cancelling also cleared the reminders the booking had
        // set.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /**
     * A booking whose definition has gone still shows, with its cancel button; leaving the screen
     * lets go of the stored booking.
     */
    @Test
    public void bookingWithoutItsDefinitionShowsAndLeavingReleasesIt() {
        TestSupport.loadData();
        TestSupport.signIn("kim@example.com", "Kim Lee");
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        BookingWebActivityTest.bookKayak(location);
        // Only the kayak-rental definition is removed; the stored booking stays, so the screen has
        // to be built from the booking alone.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("bookings/kayak-rental").removeValue();
        TestSupport.idle();
        // The count is taken after the removal has settled, so the comparison below covers only
        // the listeners the detail screen adds.
        int before = TestSupport.listeners();

        Intent intent = ResortNavigatorUtils.getActionIntent("acuityBooking", BookingWebActivityTest.APPOINTMENT, TestSupport.context());
        ActivityController<BookingDetailActivity> controller = Robolectric.buildActivity(BookingDetailActivity.class, intent).setup();
        ScreenSupport.assertShows(ScreenSupport.texts(controller.get()), "Reschedule", "Cancel");

        // The full pause, stop and destroy sequence is what must detach the screen's database
        // listeners.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
