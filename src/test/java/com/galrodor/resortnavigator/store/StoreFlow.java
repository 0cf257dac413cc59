package com.galrodor.resortnavigator.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * A guest's steps in the store, done on the screens: filling the form library's fields, and
 * adding the sample store's two items (a bag of ice; a campfire kit with a size, an add-on, the
 * guest's details, a delivery time and its pledge form) to the cart.
 */
final class StoreFlow {

    private StoreFlow() {
    }

    /** The store listing opened from the community's "Camp Store" menu item. */
    static StoreListingActivity openStore(CampgroundLocation location) {
        Intent intent = Screens.menuItemIntent("main-menu", "50-store", location);
        return Robolectric.buildActivity(StoreListingActivity.class, intent).setup().get();
    }

    /** The detail screen a tap on the listing's row for the item starts. */
    static StoreDetailActivity openItem(StoreListingActivity listing, String title) {
        ((View) Screens.withText(listing, title).getParent()).performClick();
        return Robolectric.buildActivity(StoreDetailActivity.class, Screens.started(listing)).setup().get();
    }

    /** Sets the date and time pickers titled "Delivery Date *" and "Delivery Time *". */
    static void deliverAt(Activity activity, DateTime when) {
        Screens.field(activity, "Delivery Date *").findViewById(R.id.formElementValue).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.getYear(), when.getMonthOfYear() - 1, when.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Screens.field(activity, "Delivery Time *").findViewById(R.id.formElementValue).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.getHourOfDay(), when.getMinuteOfHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    static void addToCart(Activity activity) {
        Screens.withText(activity, "Add To Cart").performClick();
        TestSupport.idle();
    }

    /** Adds bags of ice and returns the cart screen the detail screen starts. */
    static Intent addIce(CampgroundLocation location, int bags) {
        StoreDetailActivity detail = openItem(openStore(location), "Bag of Ice");
        Screens.type(detail, "Quantity *", String.valueOf(bags));
        addToCart(detail);
        return Screens.started(detail);
    }

    /**
     * Orders a large campfire kit with s'mores for the time given, signs its pledge form, and
     * returns the cart screen the detail screen then starts.
     */
    static Intent addCampfireKit(CampgroundLocation location, DateTime when) {
        StoreDetailActivity detail = openItem(openStore(location), "Campfire Kit");
        fillCampfireKit(detail, when);
        addToCart(detail);
        Intent formIntent = Screens.started(detail);
        assertEquals(CustomFormActivity.class.getName(), formIntent.getComponent().getClassName());
        CustomFormActivity form = Screens.signForm(formIntent);
        shadowOf(detail).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        TestSupport.idle();
        return Screens.started(detail);
    }

    static void fillCampfireKit(Activity detail, DateTime when) {
        Screens.choose(detail, "Size *", "Large - $20.00");
        Screens.choose(detail, "Add-on *", "S'mores pack - $6.00");
        Screens.type(detail, "Name *", "Kim Lee");
        Screens.type(detail, "Phone *", "541-555-0199");
        Screens.type(detail, "Site Number *", "A12");
        deliverAt(detail, when);
    }
}
