/*
 * Tests the order history screen under Robolectric, both as a guest's list of their own orders and
 * as the staff completion list. Each test places real orders through the store and checkout
 * screens, then reads the database paths those screens write. setUp must run first: it loads fresh
 * sample data, signs a guest in, selects the sample community and fixes "tomorrow" in that
 * community's zone, and every helper relies on these. The tests cover staff confirming and
 * completing orders, delivery reminders that post notifications and open the history, one alarm
 * per kit, and listener counts returning to their starting value once the screens close.
 */
package com.galrodor.resortnavigator.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryActivityTest {

    private CampgroundLocation mLocation;
    private String mUid;
    /**
     * Tomorrow at the current time of day in the community's zone, so withTime(10, 0, 0, 0) means
     * 10 AM there whatever zone the device is in.
     */
    private DateTime mTomorrow;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mUid = TestSupport.signIn("kim@example.com", "Kim Lee");
        mLocation = TestSupport.selectCommunity("sample-campground");
        mTomorrow = new DateTime(DateTimeZone.forID(mLocation.getTimeZone())).plusDays(1);
    }

    /** Orders 1 (ice and a kit at 10 AM) and 2 (a kit at 4 PM), both paid on delivery. */
    private void placeTwoOrders() {
        // The ice is only added to the cart, not checked out, so it goes into order 1 with the
        // first kit. Order 2 holds a kit alone at $31.00, so order 1's extra $7.00 is the two bags
        // at $3.50.
        StoreFlow.addIce(mLocation, 2);
        // Order numbers follow the order of these two checkouts, so the 10 AM kit is order 1 and
        // the 4 PM kit is order 2.
        CheckoutActivityTest.payBy(CheckoutActivityTest.checkout(
                StoreFlow.addCampfireKit(mLocation, mTomorrow.withTime(10, 0, 0, 0))), "Pay Upon Delivery/Pickup");
        CheckoutActivityTest.payBy(CheckoutActivityTest.checkout(
                StoreFlow.addCampfireKit(mLocation, mTomorrow.withTime(16, 0, 0, 0))), "Pay Upon Delivery/Pickup");
    }

    private OrderHistoryActivity guestHistory(Intent intent) {
        // setup() runs create, start and resume; the layout pass after it gives rows real sizes so
        // later clicks and swipes can reach them.
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class, intent).setup().get();
        ScreenSupport.layout(history);
        return history;
    }

    private static String expandedOrder(OrderHistoryActivity history, String title) {
        View row = ScreenSupport.row(history, title);
        // Clicks the header only while the content is hidden, so an order that is already open is
        // left open.
        if (row.findViewById(R.id.content).getVisibility() != View.VISIBLE) {
            row.findViewById(R.id.list_header).performClick();
        }
        ScreenSupport.layout(history);
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    /**
     * Titles carry more than the prefix, so the full on-screen text is found by prefix and the
     * first match is returned. When nothing matches, the error lists every text so a failure shows
     * what was on screen.
     */
    private static String orderTitle(List<String> texts, String prefix) {
        for (String text : texts) {
            if (text.startsWith(prefix)) {
                return text;
            }
        }
        throw new AssertionError("no " + prefix + " in " + texts);
    }

    @Test
    public void staffConfirmOrderOneAndTheGuestSeesIt() {
        placeTwoOrders();
        // The guest's own entry on the main menu; the same intent is reused later to reopen the
        // guest screen after staff act.
        Intent guestIntent = ScreenSupport.menuItemIntent("main-menu", "52-orders", mLocation);
        OrderHistoryActivity history = guestHistory(guestIntent);
        List<String> texts = ScreenSupport.texts(history);
        String first = orderTitle(texts, "Order #1 - $38.00");
        // newest first
        assertTrue(texts.indexOf(orderTitle(texts, "Order #2 - $31.00")) < texts.indexOf(first));
        // Before staff act, the kit line in order 1 carries the asterisked "Not Confirmed" note.
        assertTrue(expandedOrder(history, first).contains("Qty. 1 - Campfire Kit\n   *Item Order Not Confirmed"));
        // a guest's swipe changes nothing
        ScreenSupport.swipe(ScreenSupport.row(history, first), 0.8f);
        // No completed flag exists in the staff copy of order 1, so the guest's swipe wrote
        // nothing.
        assertFalse(TestSupport.read("user-written/sample-campground/orders/1/completed").exists());

        // staff open their completion list from the staff menu
        TestSupport.prefs().edit()
                .putBoolean("isAdmin", true).apply();
        // The admin flag is written before the staff screen is built from the staff menu's orders
        // entry.
        Intent staffIntent = ScreenSupport.menuItemIntent("staff-menu", "50-orders-admin", mLocation);
        OrderHistoryActivity staff = Robolectric.buildActivity(OrderHistoryActivity.class, staffIntent).setup().get();
        // Staff rows show the order number, the guest's name and the site number entered in the
        // kit form.
        ScreenSupport.assertShows(ScreenSupport.texts(staff), "Order: #1", "Kim Lee", "A12");
        // the first kit listed is order 1's
        View kitOne = ScreenSupport.row(staff, "Large - $20.00");
        // Confirming writes cartItems/1 because the ice was added first and is item 0 of order 1.
        kitOne.findViewById(R.id.confirm_button).performClick();
        // Lets the pending database write and its listeners run before the value is read.
        TestSupport.idle();
        assertEquals(true, TestSupport.read("user-written/sample-campground/orders/1/cartItems/1/confirmed").getValue());

        // the guest's history shows it confirmed
        OrderHistoryActivity again = guestHistory(guestIntent);
        // A new guest screen built from the same intent shows the kit without the asterisk.
        String order1 = expandedOrder(again, orderTitle(ScreenSupport.texts(again), "Order #1"));
        assertTrue(order1, order1.contains("Qty. 1 - Campfire Kit\n   Item Order Confirmed"));

        // a swipe to the right completes order 2 (one item), which leaves the staff list
        ScreenSupport.swipe(ScreenSupport.row(staff, "Order: #2"), 0.8f);
        // Completing order 2 sets its completed value in the staff copy. It also marks the order's
        // only item, index 0, confirmed in the guest's copy under users/<uid>.
        assertEquals(2L, TestSupport.read("user-written/sample-campground/orders/2/completed").getValue());
        assertEquals(true, TestSupport.read("users/" + mUid
                + "/campground-locations/sample-campground/orders/2/cartItems/0/confirmed").getValue());
        // A completed order no longer appears in the staff list.
        assertFalse(ScreenSupport.texts(staff).contains("Order: #2"));
    }

    @Test
    public void deliveryReminderOpensTheUnconfirmedOrder() {
        placeTwoOrders();
        Context context = TestSupport.context();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // the reminder for order 1's kit is the earlier of the two
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        // The earlier alarm carries order 1 in its ORDER_NUMBER extra.
        assertEquals("1", alarm.getStringExtra("ORDER_NUMBER"));
        // The receiver is called directly with the saved intent, as the alarm would deliver it.
        new StoreAlarmReceiver().onReceive(context, alarm);
        TestSupport.idle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Order Not Verified", notice.extras.getString(Notification.EXTRA_TITLE));
        // Joda's print(long) renders the instant in the JVM's default zone, so the expected text
        // uses that zone's clock for the 10 AM kit.
        String time = DateTimeFormat.forPattern("h:mm a").print(mTomorrow.withTime(10, 0, 0, 0).getMillis());
        assertEquals("Campfire Kit delivery scheduled for " + time + " has not been confirmed.",
                notice.extras.getString(Notification.EXTRA_TEXT));

        // the notification opens order 1 with the reminder on its kit only
        OrderHistoryActivity history = guestHistory(shadowOf(notice.contentIntent).getSavedIntent());
        List<String> texts = ScreenSupport.texts(history);
        // Order 1 repeats the reminder text and adds the request to call.
        String order1 = expandedOrder(history, orderTitle(texts, "Order #1"));
        assertTrue(order1, order1.contains("Campfire Kit delivery scheduled for " + time
                + " has not been confirmed.\nPlease call 5415550100 to confirm"));
        String order2 = expandedOrder(history, orderTitle(texts, "Order #2"));
        // Order 2 gets no reminder text, since the notification named order 1 only.
        assertFalse(order2, order2.contains("has not been confirmed"));

        // once it is confirmed in the guest's copy, a reminder posts nothing
        TestSupport.read("users/" + mUid + "/campground-locations/sample-campground/orders/1/cartItems/1/confirmed")
                .getRef().setValue(true);
        // The same alarm is received again after the guest copy of order 1's kit is marked
        // confirmed.
        new StoreAlarmReceiver().onReceive(context, alarm);
        TestSupport.idle();
        // The count stays at one, so the second receive posted nothing.
        assertEquals(1, shadowOf(notifications).size());
        // and the order opened from the earlier reminder no longer asks for a call
        history = guestHistory(shadowOf(notice.contentIntent).getSavedIntent());
        order1 = expandedOrder(history, orderTitle(ScreenSupport.texts(history), "Order #1"));
        // Reopening from the same notification intent now shows no reminder on order 1.
        assertFalse(order1, order1.contains("has not been confirmed"));
    }

    @Test
    public void twoKitsForTheSameTimeEachGetAReminder() {
        // Both kits share one instant and go through a single checkout.
        StoreFlow.addCampfireKit(mLocation, mTomorrow.withTime(10, 0, 0, 0));
        CheckoutActivityTest.payBy(CheckoutActivityTest.checkout(
                StoreFlow.addCampfireKit(mLocation, mTomorrow.withTime(10, 0, 0, 0))), "Pay Upon Delivery/Pickup");
        AlarmManager alarms = (AlarmManager) TestSupport.context().getSystemService(Context.ALARM_SERVICE);
        // Two alarms are scheduled, one for each kit, although the delivery times are equal.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void historyScreensLeaveNoListenersBehind() {
        placeTwoOrders();
        // The baseline is taken after the orders are placed, so only the history screens' own
        // listeners are measured.
        int before = TestSupport.listeners();
        ActivityController<OrderHistoryActivity> guest = Robolectric.buildActivity(OrderHistoryActivity.class,
                ScreenSupport.menuItemIntent("main-menu", "52-orders", mLocation)).setup();
        ScreenSupport.layout(guest.get());
        // A full lifecycle down to destroy, then idle so listener removals run before counting.
        guest.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());

        TestSupport.prefs().edit().putBoolean("isAdmin", true).apply();
        ActivityController<OrderHistoryActivity> staff = Robolectric.buildActivity(OrderHistoryActivity.class,
                ScreenSupport.menuItemIntent("staff-menu", "50-orders-admin", mLocation)).setup();
        ScreenSupport.layout(staff.get());
        // The count while the staff list is shown is the reference for the rebinds that follow.
        int shown = TestSupport.listeners();
        // header rows bound again, or the list rebuilt on a change, still hold one name listener each
        staff.get().mAdapter.notifyDataSetChanged();
        ScreenSupport.layout(staff.get());
        // A data change on order 2 makes the list rebuild while the screen is open.
        TestSupport.read("user-written/sample-campground/orders/2/additionalInfo").getRef().setValue("Gate code 42");
        ScreenSupport.layout(staff.get());
        assertEquals(shown, TestSupport.listeners());
        staff.pause().stop().destroy();
        TestSupport.idle();
        // Destroying the staff screen returns the count to the baseline taken before either screen
        // opened.
        assertEquals(before, TestSupport.listeners());
    }
}
