/*
 * Covers the deliveries screen from the "51-deliveries" menu item: list prices, the detail page
 * with its options and header image, ordering through the delivery's form, whether the order
 * button shows for given opening hours, and listener cleanup. orderButtonVisibility writes the
 * same periods for every weekday into the database before opening the list and the detail, so its
 * result does not depend on the day the test runs.
 */
package com.galrodor.resortnavigator.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CampsiteDeliveryTest {

    @Test
    public void deliveryListOpensItsDetailAndItsOrderForm() {
        TestSupport.loadData();
        // The user id is kept to check it on the submitted form entry.
        String uid = TestSupport.signIn("kim@example.com", "Kim Lee");
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        Intent intent = ScreenSupport.menuItemIntent("main-menu", "51-deliveries", location);
        CampsiteDeliveryActivity list = Robolectric.buildActivity(CampsiteDeliveryActivity.class, intent).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(list), "Propane Refill", "$22.50", "Firewood to Your Site", "$8.00");

        ((View) ScreenSupport.withText(list, "Propane Refill").getParent()).performClick();
        CampsiteDeliveryDetailActivity detail = Robolectric.buildActivity(CampsiteDeliveryDetailActivity.class,
                ScreenSupport.nextStarted(list)).setup().get();
        ScreenSupport.assertShows(ScreenSupport.texts(detail), "$22.50 each", "Pickup", "Within the hour", "(+$10.00)");
        SimpleDraweeView header = detail.findViewById(R.id.expandedImage);
        // The trailing comma keeps a longer resource id that starts with the same digits from
        // matching.
        assertTrue(header.getController().toString().contains("uri=res:/" + R.drawable.vintage_services + ","));

        // the order goes through the delivery's form, where the guest picks the pickup
        ScreenSupport.withText(detail, detail.getString(R.string.order)).performClick();
        Intent formIntent = ScreenSupport.nextStarted(detail);
        assertEquals("propane-order", formIntent.getStringExtra("formId"));
        CustomFormActivity form = Robolectric.buildActivity(CustomFormActivity.class, formIntent).setup().get();
        // The form is laid out before its fields are filled and submitted.
        ScreenSupport.layout(form);
        ScreenSupport.type(form, "Name", "Kim Lee");
        ScreenSupport.type(form, "Site", "A12");
        ScreenSupport.choose(form, "Pickup", "Within the hour");
        ScreenSupport.submit(form, form.getString(R.string.form_custom_submit));
        // Takes the first entry under the form, the submission just made.
        DataSnapshot entry = TestSupport.read("user-written/sample-campground/forms/propane-order")
                .getChildren().iterator().next();
        assertEquals(uid, entry.child("uid").getValue());
        assertTrue(entry.child("values").getValue().toString().contains("Within the hour"));
    }

    /**
     * One opening period as the hours data stores it: a map with open and close text.
     */
    private static Map<String, Object> period(String open, String close) {
        Map<String, Object> period = new HashMap<>();
        period.put("open", open);
        period.put("close", close);
        return period;
    }

    /** A day whose first period is over and whose second is open still offers the order. */
    @Test
    public void secondOpenPeriodKeepsTheOrderButton() {
        // The first period, from 12:00 AM to 12:00 AM, counts as over; the order button must still
        // show because of the second.
        assertEquals(View.VISIBLE, orderButtonVisibility(Arrays.asList(period("12:00 AM", "12:00 AM"), period("?", "?"))));
    }

    /** A day with no open period hides the order button, whatever the device's language. */
    @Test
    public void closedDayHidesTheOrderButtonInAnyLanguage() {
        Locale device = Locale.getDefault();
        // The hours stay in English AM/PM text while the device reads French, so reading them must
        // not follow the locale.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals(View.GONE, orderButtonVisibility(Arrays.asList(period("12:00 AM", "12:00 AM"))));
        } finally {
            // Restored in finally so later tests get the original locale even when the assertion
            // fails.
            Locale.setDefault(device);
        }
    }

    /** Opens Propane Refill with these periods on every day; gives its order button's visibility. */
    private static int orderButtonVisibility(List<Object> periods) {
        // Data is reloaded on each call, so hours written by an earlier call do not carry over.
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        Map<String, Object> hours = new HashMap<>();
        // All seven day keys get the same list, so the day the test runs on always finds these
        // periods.
        for (String day : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
            hours.put(day, periods);
        }
        // Replaces the propane hours with the test's map; pending work is run so the write is in
        // place before the screens read it.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("campsite-deliveries/propane/hours").setValue(hours);
        TestSupport.idle();
        CampsiteDeliveryActivity list = Robolectric.buildActivity(CampsiteDeliveryActivity.class,
                ScreenSupport.menuItemIntent("main-menu", "51-deliveries", location)).setup().get();
        ((View) ScreenSupport.withText(list, "Propane Refill").getParent()).performClick();
        CampsiteDeliveryDetailActivity detail = Robolectric.buildActivity(CampsiteDeliveryDetailActivity.class,
                ScreenSupport.nextStarted(list)).setup().get();
        return detail.findViewById(R.id.order_button).getVisibility();
    }

    /** The list stops listening when the screen is closed. */
    @Test
    public void closedListLeavesNoListeners() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        Intent intent = ScreenSupport.menuItemIntent("main-menu", "51-deliveries", location);
        // Baseline taken after the intent is built and before the screen attaches listeners.
        int before = TestSupport.listeners();
        ActivityController<CampsiteDeliveryActivity> controller = Robolectric.buildActivity(CampsiteDeliveryActivity.class, intent).setup();
        TestSupport.idle();
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
