/*
 * Robolectric tests of the cart screen for a signed-in guest in one community. Items reach the
 * cart through StoreFlow helpers, which return the intent that opens the cart. The tests check
 * line prices, the total, the checkout gate and what stays at user-written/<community>/cart/<uid>.
 * Checkout is blocked while a line's required form is unsigned or its delivery time has passed;
 * each block shows a toast and starts no screen.
 */
package com.galrodor.resortnavigator.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.database.DataSnapshot;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CartListingActivityTest {

    /**
     * The selected community, whose time zone sets delivery times.
     */
    private CampgroundLocation mLocation;
    /**
     * Id returned by signing in; it names the guest's cart node.
     */
    private String mUid;
    private DateTime mTomorrowAtTen;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mUid = TestSupport.signIn("kim@example.com", "Kim Lee");
        mLocation = TestSupport.selectCommunity("sample-campground");
        // Built in the community's own zone, so the delivery lands at 10:00 local time tomorrow
        // whatever zone the machine runs in.
        mTomorrowAtTen = new DateTime(DateTimeZone.forID(mLocation.getTimeZone())).plusDays(1).withTime(10, 0, 0, 0);
    }

    /**
     * Lays the screen out first so the total view holds its bound text.
     */
    private static String total(Activity cart) {
        ScreenSupport.layout(cart);
        return ((TextView) cart.findViewById(R.id.cart_total)).getText().toString();
    }

    @Test
    public void cartShowsLinePricesFeeAndTotalAndTakesChanges() {
        StoreFlow.addIce(mLocation, 2);
        Intent cartIntent = StoreFlow.addCampfireKit(mLocation, mTomorrowAtTen);
        CartListingActivity cart = Robolectric.buildActivity(CartListingActivity.class, cartIntent).setup().get();
        // Two bags of ice at $3.50 make $7.00; the kit line is $26.00.
        assertTrue(ScreenSupport.texts(cart).contains("$7.00"));
        assertTrue(ScreenSupport.texts(cart).contains("$26.00"));
        assertEquals("$5.00", ((TextView) cart.findViewById(R.id.delivery_fee)).getText().toString());
        // $7.00 + $26.00 + the $5.00 fee = $38.00.
        assertEquals("$38.00", total(cart));

        ScreenSupport.row(cart, "Bag of Ice").findViewById(R.id.add_quantity).performClick();
        // A third bag: $10.50 + $26.00 + $5.00 = $41.50.
        assertEquals("$41.50", total(cart));
        assertTrue(ScreenSupport.texts(cart).contains("$10.50"));
        ScreenSupport.row(cart, "Bag of Ice").findViewById(R.id.lower_quantity).performClick();
        ScreenSupport.row(cart, "Bag of Ice").findViewById(R.id.lower_quantity).performClick();
        // Down to one bag: $3.50 + $26.00 + $5.00 = $34.50.
        assertEquals("$34.50", total(cart));
        // one bag less than one takes the line out
        ScreenSupport.row(cart, "Bag of Ice").findViewById(R.id.lower_quantity).performClick();
        assertFalse(ScreenSupport.texts(cart).contains("Bag of Ice"));
        // With the ice line gone: $26.00 + $5.00 = $31.00.
        assertEquals("$31.00", total(cart));
        ScreenSupport.row(cart, "Campfire Kit").findViewById(R.id.delete).performClick();
        TestSupport.idle();
        // Deleting the last line removes the guest's whole cart node and hides the checkout
        // button.
        assertFalse(TestSupport.read("user-written/sample-campground/cart/" + mUid).exists());
        assertEquals(View.GONE, cart.findViewById(R.id.checkout_button).getVisibility());
    }

    @Test
    public void checkoutWaitsForTheFormAndAFutureDeliveryTime() {
        StoreDetailActivity detail = StoreFlow.openItem(StoreFlow.openStore(mLocation), "Campfire Kit");
        StoreFlow.fillCampfireKit(detail, mTomorrowAtTen);
        StoreFlow.addToCart(detail);
        // the guest leaves the pledge unsigned
        Intent pledge = ScreenSupport.nextStarted(detail);
        shadowOf(detail).receiveResult(pledge, Activity.RESULT_CANCELED, null);
        assertEquals("You will be required to complete the requested form before checkout", ShadowToast.getTextOfLatestToast());
        CartListingActivity cart = Robolectric.buildActivity(CartListingActivity.class, ScreenSupport.nextStarted(detail)).setup().get();
        ScreenSupport.layout(cart);
        // With the form unsigned, checkout shows a toast and starts no screen.
        cart.findViewById(R.id.checkout_button).performClick();
        assertEquals("Please complete all forms prior to checking out", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());

        // the cart line's form button opens the pledge for this line
        ScreenSupport.withText(cart, "Complete Form").performClick();
        Intent formIntent = ScreenSupport.nextStarted(cart);
        CustomFormActivity form = ScreenSupport.signForm(formIntent);
        // The form's own result code and data are handed back to the cart as the returned result.
        shadowOf(cart).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        TestSupport.idle();
        cart.findViewById(R.id.checkout_button).performClick();
        Intent checkout = shadowOf(cart).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        // cartTotal carries the $26.00 kit alone, and the $5.00 fee travels separately in
        // cartDeliveryFee.
        assertEquals(26.0, checkout.getDoubleExtra("cartTotal", 0), 0.001);
        assertEquals(5.0, checkout.getDoubleExtra("cartDeliveryFee", 0), 0.001);

        // time runs past the delivery: the line must be updated before checkout
        DataSnapshot line = TestSupport.read("user-written/sample-campground/cart/" + mUid).getChildren().iterator().next();
        // Setting the stored delivery time one minute into the past puts the line beyond the
        // buffer.
        line.getRef().child("deliveryTime").setValue(System.currentTimeMillis() - 60000);
        TestSupport.idle();
        cart.findViewById(R.id.checkout_button).performClick();
        assertEquals("You have passed the delivery buffer for an item, please update", ShadowToast.getTextOfLatestToast());
        ScreenSupport.withText(cart, "Update Delivery Time").performClick();
        TestSupport.idle();
        assertEquals(StoreDetailActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        // Choosing to update opens the item's detail screen and clears the cart, whose only line
        // this was.
        assertFalse(TestSupport.read("user-written/sample-campground/cart/" + mUid).exists());
    }

    @Test
    public void itemAskingNoDetailsAndLeavingTheCart() {
        // the bag of ice asks for nothing: its requestedInfo is not stored at all
        TestSupport.read("location-data/sample-campground/store/ice/requestedInfo").getRef().removeValue();
        TestSupport.idle();
        Intent cartIntent = StoreFlow.addIce(mLocation, 2);
        int before = TestSupport.listeners();
        ActivityController<CartListingActivity> controller = Robolectric.buildActivity(CartListingActivity.class, cartIntent).setup();
        CartListingActivity cart = controller.get();
        // Two bags at $3.50 make $7.00, with no fee added for this cart.
        assertEquals("$7.00", total(cart));
        ScreenSupport.row(cart, "Bag of Ice").findViewById(R.id.add_quantity).performClick();
        // Quantity changes still work without requestedInfo: three bags make $10.50.
        assertEquals("$10.50", total(cart));

        // leaving the cart leaves no listener behind
        controller.pause().stop().destroy();
        TestSupport.idle();
        // The count taken before the cart was built must return once it is destroyed.
        assertEquals(before, TestSupport.listeners());
    }
}
