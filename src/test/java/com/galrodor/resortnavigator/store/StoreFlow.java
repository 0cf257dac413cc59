package com.galrodor.resortnavigator.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;

import org.joda.time.DateTime;

/**
 * A guest's steps in the store, done on the screens: adding the sample store's two items (a bag
 * of ice; a campfire kit with a size, an add-on, the guest's details, a delivery time and its
 * pledge form) to the cart.
 */
final class StoreFlow {

    /**
     * This class holds static steps only and is never instantiated.
     */
    private StoreFlow() {
    }

    /** The store listing opened from the community's "Camp Store" menu item. */
    static StoreListingActivity openStore(CampgroundLocation location) {
        return ScreenSupport.open(ScreenSupport.menuItemIntent("main-menu", "50-store", location));
    }

    /** The detail screen a tap on the listing's row for the item starts. */
    static StoreDetailActivity openItem(StoreListingActivity listing, String title) {
        ((View) ScreenSupport.withText(listing, title).getParent()).performClick();
        return ScreenSupport.open(ScreenSupport.nextStarted(listing));
    }

    /** Sets the date and time pickers titled "Delivery Date *" and "Delivery Time *". */
    static void deliverAt(Activity activity, DateTime when) {
        ScreenSupport.pickDate(ScreenSupport.formRow(activity, "Delivery Date *"),
                when.getYear(), when.getMonthOfYear() - 1, when.getDayOfMonth());
        ScreenSupport.pickTime(ScreenSupport.formRow(activity, "Delivery Time *"),
                when.getHourOfDay(), when.getMinuteOfHour());
    }

    static void addToCart(Activity activity) {
        ScreenSupport.submit(activity, "Add To Cart");
    }

    /** Adds bags of ice and returns the cart screen the detail screen starts. */
    static Intent addIce(CampgroundLocation location, int bags) {
        StoreDetailActivity detail = openItem(openStore(location), "Bag of Ice");
        ScreenSupport.type(detail, "Quantity *", String.valueOf(bags));
        addToCart(detail);
        return ScreenSupport.nextStarted(detail);
    }

    /**
     * Orders a large campfire kit with s'mores for the time given, signs its pledge form, and
     * returns the cart screen the detail screen then starts.
     */
    static Intent addCampfireKit(CampgroundLocation location, DateTime when) {
        StoreDetailActivity detail = openItem(openStore(location), "Campfire Kit");
        fillCampfireKit(detail, when);
        addToCart(detail);
        // A kit first opens its pledge form instead of the cart.
        Intent formIntent = ScreenSupport.nextStarted(detail);
        assertEquals(CustomFormActivity.class.getName(), formIntent.getComponent().getClassName());
        CustomFormActivity form = ScreenSupport.signForm(formIntent);
        // The form's result is handed back to the detail screen by hand. The idle lets the cart
        // write finish before the cart screen is read.
        shadowOf(detail).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        TestSupport.idle();
        return ScreenSupport.nextStarted(detail);
    }

    static void fillCampfireKit(Activity detail, DateTime when) {
        // The labels must match the sample data's option text exactly.
        ScreenSupport.choose(detail, "Size *", "Large - $20.00");
        ScreenSupport.choose(detail, "Add-on *", "S'mores pack - $6.00");
        ScreenSupport.type(detail, "Name *", "Kim Lee");
        ScreenSupport.type(detail, "Phone *", "541-555-0199");
        ScreenSupport.type(detail, "Site Number *", "A12");
        deliverAt(detail, when);
    }
}
