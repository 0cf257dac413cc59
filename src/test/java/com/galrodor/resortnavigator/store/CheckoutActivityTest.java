/*
 * Robolectric tests of checkout: saving orders, emptying the cart, and the rules of each payment
 * method. The static helper checkout() opens the cart, presses its Checkout button and builds
 * CheckoutActivity from the intent that button started, so the cart's extras reach it. payBy() and
 * pay() pick a method and press Pay, returning the next started screen, or null when none starts.
 * Orders are read from user-written/<community>/orders/<number> and numbered from 1 in the order
 * they are placed. Card payments go through the Stripe library; a test switch decides whether they
 * succeed, and the relay result is fed back by hand.
 */
package com.galrodor.resortnavigator.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.database.DataSnapshot;
import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;
import com.stripe.android.view.PaymentRelayActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {

    private CampgroundLocation mLocation;
    private String mUid;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mUid = TestSupport.signIn("kim@example.com", "Kim Lee");
        mLocation = TestSupport.selectCommunity("sample-campground");
    }

    /** The checkout screen the cart's Checkout button starts. */
    static CheckoutActivity checkout(Intent cartIntent) {
        // Set up fully, so the cart's data has loaded before the button is pressed.
        CartListingActivity cart = Robolectric.buildActivity(CartListingActivity.class, cartIntent).setup().get();
        ScreenSupport.layout(cart);
        cart.findViewById(R.id.checkout_button).performClick();
        // The intent the cart's button started carries the cart totals that the checkout screen
        // reads.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, ScreenSupport.nextStarted(cart)).setup().get();
        ScreenSupport.layout(checkout);
        return checkout;
    }

    /** Pays by the method picked, as the guest does, and gives the screen started afterwards. */
    static Intent payBy(CheckoutActivity checkout, String method) {
        ScreenSupport.choose(checkout, "Payment Method", method);
        return pay(checkout);
    }

    /**
     * Returns null when Pay starts nothing, as when fields are missing or the payment does not
     * connect.
     */
    static Intent pay(CheckoutActivity checkout) {
        ScreenSupport.submit(checkout, "Pay");
        return shadowOf(checkout).getNextStartedActivity();
    }

    /**
     * Order numbers are string keys, such as "1".
     */
    private DataSnapshot order(String number) {
        return TestSupport.read("user-written/sample-campground/orders/" + number);
    }

    @Test
    public void cashCheckoutsSaveNumberedOrdersAndEmptyTheCart() {
        StoreFlow.addIce(mLocation, 2);
        DateTime tomorrowAtTen = new DateTime(DateTimeZone.forID(mLocation.getTimeZone())).plusDays(1).withTime(10, 0, 0, 0);
        // Two bags of ice plus the kit, so the paid total should be $7 + $26 + $5 = $38.
        CheckoutActivity checkout = checkout(StoreFlow.addCampfireKit(mLocation, tomorrowAtTen));

        Intent home = payBy(checkout, "Pay Upon Delivery/Pickup");
        // A cash order goes straight home with a thank-you toast.
        assertEquals(GridMenuActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Thank you for your order", ShadowToast.getTextOfLatestToast());
        assertFalse(TestSupport.read("user-written/sample-campground/cart/" + mUid).exists());
        // the order is kept for staff, the guest and the receipt mailer, priced as paid
        assertEquals("1", order("1").child("orderNumber").getValue());
        assertEquals(38.0, ((Number) order("1").child("price").getValue()).doubleValue(), 0.001);
        assertEquals("billToCOD", order("1").child("paymentType").getValue());
        assertEquals(2, order("1").child("cartItems").getChildrenCount());
        // The same order is also stored under the guest's own node and queued in email-queue under
        // its number.
        assertTrue(TestSupport.read("users/" + mUid + "/campground-locations/sample-campground/orders/1").exists());
        assertTrue(TestSupport.read("user-written/sample-campground/email-queue/1").exists());
        // the kit's delivery is to be confirmed an hour before
        AlarmManager alarms = (AlarmManager) checkout.getSystemService(Context.ALARM_SERVICE);
        // 3600000 ms is one hour, so the alarm should fire at 9:00 tomorrow, local time.
        assertEquals(tomorrowAtTen.getMillis() - 3600000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // A second checkout takes the next number, and one bag of ice alone is priced at $3.50
        // with no fee.
        payBy(checkout(StoreFlow.addIce(mLocation, 1)), "Pay Upon Delivery/Pickup");
        assertEquals("2", order("2").child("orderNumber").getValue());
        assertEquals(3.5, ((Number) order("2").child("price").getValue()).doubleValue(), 0.001);
    }

    @Test
    public void siteTransferAndCardPaymentsFollowTheirRules() {
        // Turns on the e-transfer and card methods in the community config; idle() lets the change
        // land before the screen is built.
        TestSupport.read("location-data/sample-campground/config/payments/billToETransfer/enabled").getRef().setValue(true);
        TestSupport.read("location-data/sample-campground/config/payments/billToStripe/enabled").getRef().setValue(true);
        TestSupport.idle();

        // billing to the site needs the site and its PIN
        CheckoutActivity checkout = checkout(StoreFlow.addIce(mLocation, 1));
        ScreenSupport.choose(checkout, "Payment Method", "Bill To Site w/ Pin");
        // Without a site number and PIN, Pay starts nothing.
        assertNull(pay(checkout));
        assertEquals("Please complete all information", ShadowToast.getTextOfLatestToast());
        ScreenSupport.type(checkout, "Site Number *", "A12");
        ScreenSupport.type(checkout, "Site PIN *", "4321");
        pay(checkout);
        // The site number and PIN are saved on the order as typed.
        assertEquals("billToSite", order("1").child("paymentType").getValue());
        assertEquals("A12", order("1").child("site").getValue());
        assertEquals("4321", order("1").child("pin").getValue());

        // an e-transfer's passcode is built from its parts and shown with the instructions
        checkout = checkout(StoreFlow.addIce(mLocation, 1));
        ScreenSupport.choose(checkout, "Payment Method", "Bank E-Transfer");
        ScreenSupport.type(checkout, "Last name *", "Lee");
        ScreenSupport.type(checkout, "Site number *", "A12");
        pay(checkout);
        // The passcode is the last name followed by the site number: "Lee" + "A12" = "LeeA12".
        assertEquals("LeeA12", order("2").child("pin").getValue());
        Dialog passcode = ShadowAlertDialog.getLatestDialog();
        assertEquals("Send the e-transfer to store@pine-lake.example.com.\n\nPasscode: LeeA12",
                ((TextView) passcode.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) passcode).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(GridMenuActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());

        // a card ends unpaid: the billing stand-in connects no payment
        checkout = checkout(StoreFlow.addIce(mLocation, 1));
        ScreenSupport.choose(checkout, "Payment Method", "Credit Card");
        CardInputWidget card = checkout.findViewById(R.id.formElementCardInput);
        card.setCardNumber("4242424242424242");
        // The expiry is two years ahead so the card is not expired.
        card.setExpiryDate(12, Calendar.getInstance().get(Calendar.YEAR) + 2);
        card.setCvcCode("123");
        // The payment does not connect: Pay returns null, order 3 is not written, and the cart is
        // kept for another try.
        assertNull(pay(checkout));
        assertEquals("Couldn't connect to payment system. Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(order("3").exists());
        assertTrue(TestSupport.read("user-written/sample-campground/cart/" + mUid).exists());

        // once the test lets the billing service take payments, the same card pays for the order
        Stripe.setTestPaymentsSucceed(TestSupport.context(), true);
        // Pay now starts the relay screen, and its result, carrying the relay's own extras back,
        // completes the payment.
        Intent relay = pay(checkout);
        shadowOf(checkout).receiveResult(relay, Activity.RESULT_OK, new Intent().putExtras(relay));
        TestSupport.idle();
        // The order takes number 3 and is priced at the single bag, $3.50.
        assertEquals("billToStripe", order("3").child("paymentType").getValue());
        assertEquals(3.5, ((Number) order("3").child("price").getValue()).doubleValue(), 0.001);
    }

    @Test
    public void aCardPaymentThatDoesNotGoThroughFreesTheScreen() {
        TestSupport.read("location-data/sample-campground/config/payments/billToStripe/enabled").getRef().setValue(true);
        TestSupport.idle();
        Intent cartIntent = StoreFlow.addIce(mLocation, 1);
        // Set before the screen is built, so card payments can succeed in this run.
        Stripe.setTestPaymentsSucceed(TestSupport.context(), true);
        CheckoutActivity checkout = checkout(cartIntent);
        // Kept so the screen can be built again from the same intent below.
        Intent checkoutIntent = checkout.getIntent();
        ScreenSupport.choose(checkout, "Payment Method", "Credit Card");
        CardInputWidget card = checkout.findViewById(R.id.formElementCardInput);
        card.setCardNumber("4242424242424242");
        card.setExpiryDate(12, Calendar.getInstance().get(Calendar.YEAR) + 2);
        card.setCvcCode("123");
        Intent relay = pay(checkout);
        Dialog processing = ShadowDialog.getLatestDialog();
        // A processing dialog covers the screen while the payment is pending.
        assertTrue(processing.isShowing());

        // the card is declined: the billing service confirmed no such payment
        shadowOf(checkout).receiveResult(relay, Activity.RESULT_OK,
                new Intent().putExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET, "pi_declined_secret_1"));
        TestSupport.idle();
        // The declined payment closes the dialog, shows a toast and writes no order.
        assertFalse(processing.isShowing());
        assertEquals("An error occurred while trying to complete the payment. Please try again.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(order("1").exists());

        // the screen made anew (its process was recreated) gets the confirmation's result
        int before = TestSupport.listeners();
        // Rebuilt from the saved intent, as after its process was recreated, and then handed the
        // earlier relay result.
        ActivityController<CheckoutActivity> again = Robolectric.buildActivity(CheckoutActivity.class, checkoutIntent).setup();
        shadowOf(again.get()).receiveResult(relay, Activity.RESULT_OK, new Intent().putExtras(relay));
        TestSupport.idle();
        // The rebuilt screen takes the result without finishing.
        assertFalse(again.get().isFinishing());
        // and, left, holds no listener on the guest's saved cards
        again.pause().stop().destroy();
        TestSupport.idle();
        // Destroying the rebuilt screen must bring the count back to where it was before that
        // screen was built.
        assertEquals(before, TestSupport.listeners());
    }
}
