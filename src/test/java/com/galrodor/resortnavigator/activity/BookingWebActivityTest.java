/*
 * Drives BookingWebActivity through a kayak booking under Robolectric and checks what a finished
 * booking leaves behind: database entries, scheduled alarms, and the notifications those alarms
 * post. setUp loads data, signs in, selects the community and keeps the alarm and notification
 * services so their shadows can be inspected. bookKayak imitates the booking page finishing on a
 * confirmation URL. fire replays a scheduled alarm's saved intent straight into
 * BookingAlarmReceiver, so each test decides which alarm goes off and in what order. start
 * recomputes the appointment time the same way bookKayak encodes it, so notification text can be
 * compared against it.
 */
package com.galrodor.resortnavigator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookingWebActivityTest {

    /**
     * Appointment id put into the confirmation URL; the tests use it to find the booking, the
     * agenda entry (key "acuityBooking-" plus the id) and the cancellation, and to match the
     * notification's itemKey extra.
     */
    public static final String APPOINTMENT = "48213377";

    /**
     * Id returned by signIn; every booking and agenda path below is built under it.
     */
    private String mUid;
    private CampgroundLocation mLocation;
    private AlarmManager mAlarms;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mUid = TestSupport.signIn("kim@example.com", "Kim Lee");
        mLocation = TestSupport.selectCommunity("sample-campground");
        // Both services come from TestSupport.context(), the same context fire() hands to the
        // receiver, so alarms set and notifications posted there show up in these shadows.
        mAlarms = (AlarmManager) TestSupport.context().getSystemService(Context.ALARM_SERVICE);
        mNotifications = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Books the kayak from its menu item: the page is loaded and then reaches the confirmation of
     * an appointment two days from now at 10 AM in the community's zone.
     */
    public static BookingWebActivity bookKayak(CampgroundLocation location) {
        // The intent is the one the "main-menu" item "42-kayak" produces for this location, so the
        // activity starts as it would from the menu.
        Intent intent = ScreenSupport.menuItemIntent("main-menu", "42-kayak", location);
        BookingWebActivity activity = Robolectric.buildActivity(BookingWebActivity.class, intent).setup().get();
        // Pending work is run before the WebView's last loaded URL is checked.
        TestSupport.idle();
        WebView webView = activity.findViewById(R.id.booking_web_view);
        assertEquals("https://example.com/pine-lake/book/kayak", shadowOf(webView).getLastLoadedUrl());
        DateTime start = start(location);
        // The confirmation carries the id, the start as DateTime's ISO-8601 text including its
        // zone offset, and a 60-minute duration.
        String confirmation = Uri.parse("https://example.com/pine-lake/book/kayak/confirmed").buildUpon()
                .appendQueryParameter("id", APPOINTMENT)
                .appendQueryParameter("datetime", start.toString())
                .appendQueryParameter("duration", "60").build().toString();
        // Calling onPageFinished on the WebView's own client imitates the page reaching the
        // confirmation URL, which is what the activity reacts to.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, confirmation);
        TestSupport.idle();
        return activity;
    }

    static DateTime start(CampgroundLocation location) {
        // The current time in the community's zone plus two days, with the clock set to
        // 10:00:00.000; at 23:30 local on a Monday this gives Wednesday 10:00 in that zone,
        // whatever the device's zone.
        return new DateTime(DateTimeZone.forID(location.getTimeZone())).plusDays(2).withTime(10, 0, 0, 0);
    }

    @Test
    public void completedBookingIsStoredOnTheAgendaWithItsAlarms() {
        BookingWebActivity activity = bookKayak(mLocation);

        assertEquals("kayak-rental", TestSupport.read("user-written/sample-campground/bookings/" + mUid + "/"
                + APPOINTMENT + "/bookingKey").getValue());
        assertEquals("Kayak Rental", TestSupport.read("users/" + mUid
                + "/campground-locations/sample-campground/agenda/acuityBooking-" + APPOINTMENT + "/title").getValue());
        // the reminder before the booking and the first check for the waiver
        assertEquals(2, shadowOf(mAlarms).getScheduledAlarms().size());
        // Once the confirmation is handled the activity closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmsRemindAndReleaseABookingWhoseFormIsNotDone() throws Exception {
        bookKayak(mLocation);

        // the alarm before the appointment names it and its time
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(mAlarms).getScheduledAlarms();
        // The earliest scheduled alarm is taken to be the waiver check, so the other of the two
        // alarms is the reminder before the appointment.
        ShadowAlarmManager.ScheduledAlarm check = shadowOf(mAlarms).peekNextScheduledAlarm();
        // Compared by identity: if index 0 is the check the reminder is index 1, otherwise index
        // 0; this relies on exactly two alarms being scheduled.
        ShadowAlarmManager.ScheduledAlarm prior = scheduled.get(scheduled.get(0) == check ? 1 : 0);
        fire(prior);
        // The reminder is the first alarm fired here, so its notification is at index 0.
        Notification notice = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals("Kayak Rental", notice.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification carries the appointment id as itemKey.
        assertEquals(APPOINTMENT, shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("itemKey"));
        // shown on the device's clock
        assertEquals(DateTimeFormat.forPattern("h:mm a").print(start(mLocation).getMillis()),
                notice.extras.getString(Notification.EXTRA_TEXT));

        // each check of the unsigned waiver reminds and arms the next; the third releases the booking
        fire(check);
        // The first check posts the form reminder without releasing the booking.
        assertTrue(titles().contains("Please Complete Form"));
        fire(shadowOf(mAlarms).peekNextScheduledAlarm());
        // The second check still does not release it.
        assertFalse(titles().contains("Booking Release"));
        fire(shadowOf(mAlarms).peekNextScheduledAlarm());
        assertTrue(titles().contains("Booking Release"));
        // After the third check the booking, its agenda entry and their subtrees are gone, and a
        // cancellation with a reason is written under the appointment id.
        assertFalse(TestSupport.read("user-written/sample-campground/bookings/" + mUid + "/" + APPOINTMENT).exists());
        assertFalse(TestSupport.read("users/" + mUid + "/campground-locations/sample-campground/agenda/acuityBooking-"
                + APPOINTMENT).exists());
        assertNotNull(TestSupport.read("user-written/sample-campground/booking-cancellations/" + APPOINTMENT + "/reason").getValue());
    }

    @Test
    public void signingTheWaiverStopsTheReminders() throws Exception {
        bookKayak(mLocation);
        // The waiver check is the earliest alarm, so firing it posts the first and only
        // notification.
        fire(shadowOf(mAlarms).peekNextScheduledAlarm());
        Notification reminder = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals("Please Complete Form", reminder.extras.getString(Notification.EXTRA_TITLE));

        // the reminder opens the waiver, which the guest signs
        Intent formIntent = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals("kayak-waiver", formIntent.getStringExtra("formId"));
        // The form is signed through the intent the reminder saved, as a guest tapping the
        // notification would.
        CustomFormActivity form = ScreenSupport.signForm(formIntent);
        assertTrue(form.isFinishing());

        ShadowAlarmManager.ScheduledAlarm next = shadowOf(mAlarms).peekNextScheduledAlarm();
        fire(next);
        // The check after signing posts nothing new, so the count stays at one.
        assertEquals(1, shadowOf(mNotifications).size());
        // nothing more is armed (a new check would move the alarm) and the booking stays
        assertEquals(next.getTriggerAtMs(), shadowOf(mAlarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(TestSupport.read("user-written/sample-campground/bookings/" + mUid + "/" + APPOINTMENT).exists());
    }

    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Only the saved intent is replayed; the alarm itself stays in the shadow's list because
        // the manager never delivered it.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new BookingAlarmReceiver().onReceive(TestSupport.context(), intent);
        TestSupport.idle();
    }

    private List<String> titles() {
        // Titles in the order the shadow lists the posted notifications.
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(mNotifications).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }
}
