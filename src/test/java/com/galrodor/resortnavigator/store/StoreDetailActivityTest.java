/*
 * Drives the store listing and item detail screens under Robolectric and checks what they write to
 * the guest's cart in the database. setUp loads sample data, signs a guest in, selects the sample
 * community and keeps its time zone, so delivery times are built on the community's clock. Most
 * tests go through StoreFlow's on-screen steps. Others build intents directly from an item key or
 * a parcelled StoreItem, or bind a SelectionAdapter by hand. Listener counts taken before and
 * after the listing's lifecycle check that rebuilding the list on store changes leaves nothing
 * registered.
 */
package com.galrodor.resortnavigator.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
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

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StoreDetailActivityTest {

    private CampgroundLocation mLocation;
    private String mUid;
    /**
     * The community's zone, used to build every delivery time so the wall-clock hour matches the
     * store's hours.
     */
    private DateTimeZone mZone;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mUid = TestSupport.signIn("kim@example.com", "Kim Lee");
        mLocation = TestSupport.selectCommunity("sample-campground");
        mZone = DateTimeZone.forID(mLocation.getTimeZone());
    }

    private DataSnapshot cart() {
        // Cart lines live under user-written/<community>/cart/<uid>, one child per line.
        return TestSupport.read("user-written/sample-campground/cart/" + mUid);
    }

    @Test
    public void listingItemsGoToTheCart() {
        StoreListingActivity listing = StoreFlow.openStore(mLocation);
        ScreenSupport.assertShows(ScreenSupport.texts(listing), "Bag of Ice", "$3.50", "Campfire Kit", "$12.00");

        StoreDetailActivity iceDetail = StoreFlow.openItem(listing, "Bag of Ice");
        // the header shows the item's bundled picture
        SimpleDraweeView header = iceDetail.findViewById(R.id.expandedImage);
        // The controller's description names the image URI. The trailing comma stops a resource id
        // such as 12 from also matching 123.
        assertTrue(header.getController().toString().contains(
                "uri=res:/" + R.drawable.vintage_store + ","));
        ScreenSupport.type(iceDetail, "Quantity *", "2");
        StoreFlow.addToCart(iceDetail);
        // Ice needs no pledge form, so Add To Cart goes straight to the cart screen.
        Intent cartScreen = ScreenSupport.nextStarted(iceDetail);
        assertEquals(CartListingActivity.class.getName(), cartScreen.getComponent().getClassName());
        // The cart was empty, so its only child is the ice line.
        DataSnapshot ice = cart().getChildren().iterator().next();
        assertEquals("ice", ice.child("storeItemKey").getValue());
        assertEquals(2L, ice.child("quantity").getValue());
        // No option is chosen for ice on screen, yet the line records "bag" as its primary option.
        assertEquals("bag", ice.child("primaryOption").getValue());

        DateTime tomorrowAtTen = new DateTime(mZone).plusDays(1).withTime(10, 0, 0, 0);
        StoreFlow.addCampfireKit(mLocation, tomorrowAtTen);
        assertEquals(2, cart().getChildrenCount());
        // The kit line is found by storeItemKey rather than by position, since the order of cart
        // children is not relied on.
        DataSnapshot kit = null;
        for (DataSnapshot item : cart().getChildren()) {
            if ("campfire-kit".equals(item.child("storeItemKey").getValue())) {
                kit = item;
            }
        }
        assertEquals("large", kit.child("primaryOption").getValue());
        assertEquals("smores", kit.child("secondaryOption").getValue());
        // the time picked is the community's 10 AM, whatever the device's zone
        assertEquals(tomorrowAtTen.getMillis(), kit.child("deliveryTime").getValue());
        // the signed pledge is kept with the cart line
        assertTrue(kit.hasChild("formEntryKey"));
        SharedPreferences prefs = TestSupport.prefs();
        // The stored count of cart lines is 2: one ice line and one kit line.
        assertEquals(2, prefs.getInt("numberCartItems", 0));

        // the guest's details come back on the next order
        StoreDetailActivity again = StoreFlow.openItem(StoreFlow.openStore(mLocation), "Campfire Kit");
        // A new kit form comes prefilled with the name and site entered for the last order.
        ScreenSupport.assertShows(ScreenSupport.texts(again), "Kim Lee", "A12");
    }

    @Test
    public void deliveryTimesAreCheckedInTheCommunitysZone() {
        // Every refused time below is built from this community-zone "now".
        DateTime now = new DateTime(mZone);
        // the past, too soon for the half-hour buffer, and after closing at 8 PM
        String[][] refused = {
                {now.minusDays(1).withTime(10, 0, 0, 0).toString(),
                        TestSupport.context().getString(R.string.delivery_time_in_past)},
                {now.plusMinutes(10).toString(),
                        TestSupport.context().getString(R.string.delivery_time_too_early, 30)},
                {now.plusDays(1).withTime(21, 0, 0, 0).toString(),
                        "Delivery is not available at the time you requested"},
        };
        // Each attempt opens a fresh detail screen. The ISO string is parsed back in the
        // community's zone, and it is the assertion message, so a failure names the time tried.
        for (String[] attempt : refused) {
            StoreDetailActivity detail = StoreFlow.openItem(StoreFlow.openStore(mLocation), "Campfire Kit");
            StoreFlow.fillCampfireKit(detail, new DateTime(attempt[0], mZone));
            StoreFlow.addToCart(detail);
            assertEquals(attempt[0], attempt[1], ShadowToast.getTextOfLatestToast());
            // A refused time starts neither the pledge form nor the cart.
            assertTrue(shadowOf(detail).getNextStartedActivity() == null);
        }

        // a day the store does not deliver
        DateTime dayAfter = now.plusDays(2).withTime(10, 0, 0, 0);
        // The hours are keyed by US short weekday names such as "Tue", so removing that entry
        // closes the store for the chosen day.
        TestSupport.read("location-data/sample-campground/store/campfire-kit/hours/"
                + dayAfter.dayOfWeek().getAsShortText(Locale.US)).getRef().removeValue();
        // Lets the removal reach the store data before the listing is opened.
        TestSupport.idle();
        StoreDetailActivity detail = StoreFlow.openItem(StoreFlow.openStore(mLocation), "Campfire Kit");
        StoreFlow.fillCampfireKit(detail, dayAfter);
        StoreFlow.addToCart(detail);
        assertEquals("Delivery is not available the day you requested", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the cart path absent, not just empty.
        assertTrue(!cart().exists());
    }

    @Test
    public void anItemKeyOpensThatItemsDetail() {
        // a message's "view item" button or a booking's purchase step names the item by its key
        Intent intent = ResortNavigatorUtils.getActionIntent(
                "store", "campfire-kit", TestSupport.context());
        // The listing opened with an item-key action intent starts that item's detail without a
        // tap.
        StoreListingActivity host = Robolectric.buildActivity(StoreListingActivity.class, intent)
                .setup().get();
        TestSupport.idle();
        Intent detailIntent = ScreenSupport.nextStarted(host);
        StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, detailIntent)
                .setup().get();
        // The "Delivery Date *" field shows the campfire kit's detail opened.
        assertTrue(ScreenSupport.texts(detail).contains("Delivery Date *"));
        // back from the item leaves the empty host too
        shadowOf(host).receiveResult(detailIntent, Activity.RESULT_CANCELED, null);
        // A cancelled result from the detail makes the listing finish as well.
        assertTrue(host.isFinishing());
    }

    @Test
    public void deliveryHoursMatchInAnyLanguage() {
        // The device locale is saved and restored in finally, so later tests run in the original
        // locale.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            StoreDetailActivity detail = StoreFlow.openItem(StoreFlow.openStore(mLocation), "Campfire Kit");
            // The choices are made by index rather than by label, so the test does not depend on
            // how the French locale renders prices.
            ScreenSupport.choose(detail, "Size *", 1);
            ScreenSupport.choose(detail, "Add-on *", 1);
            ScreenSupport.type(detail, "Name *", "Kim Lee");
            ScreenSupport.type(detail, "Phone *", "541-555-0199");
            ScreenSupport.type(detail, "Site Number *", "A12");
            StoreFlow.deliverAt(detail, new DateTime(mZone).plusDays(1).withTime(10, 0, 0, 0));
            StoreFlow.addToCart(detail);
            // Reaching the pledge form shows the time passed the hours check while weekday names
            // are French, although the hours are keyed in US English.
            assertEquals(CustomFormActivity.class.getName(),
                    ScreenSupport.nextStarted(detail).getComponent().getClassName());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void callOnlyItemAndItsSelections() {
        // secondary options on, but no selection left
        StoreItem kit = TestSupport.read("location-data/sample-campground/store/campfire-kit").getValue(StoreItem.class);
        kit.setCallOnly(true);
        kit.setSelections(new ArrayList<>());
        // The intent goes through a parcel, as it would when sent between screens.
        StoreDetailActivity detail = ScreenSupport.open(ScreenSupport.parcelled(
                new Intent(TestSupport.context(), StoreDetailActivity.class).putExtra("itemDetailParcelable", kit)));
        // The size choice is still shown with its price.
        ScreenSupport.assertShows(ScreenSupport.texts(detail), "Large - $20.00");

        // a holder that showed a rate, bound again for a selection's title, shows no rate
        kit = TestSupport.read("location-data/sample-campground/store/campfire-kit").getValue(StoreItem.class);
        // A fresh copy is read because the earlier one had its selections cleared.
        SelectionAdapter adapter = new SelectionAdapter(kit.getSelections());
        RecyclerView list = new RecyclerView(detail);
        list.setLayoutManager(new LinearLayoutManager(detail));
        SelectionAdapter.MyHolder holder = adapter.onCreateViewHolder(list, 0);
        // Binding position 2 first leaves the holder showing a rate; rebinding it for position 0
        // checks that both rate views are hidden again.
        adapter.onBindViewHolder(holder, 2);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.rateTitleTextView.getVisibility());
        assertEquals(View.GONE, holder.rateTextView.getVisibility());
    }

    @Test
    public void listingLeavesNoListenersBehind() {
        // The baseline is taken before the listing opens.
        int before = TestSupport.listeners();
        ActivityController<StoreListingActivity> controller = Robolectric.buildActivity(StoreListingActivity.class,
                ScreenSupport.menuItemIntent("main-menu", "50-store", mLocation)).setup();
        ScreenSupport.layout(controller.get());
        // each change to the store builds the list again
        TestSupport.read("location-data/sample-campground/store/ice/title").getRef().setValue("Block of Ice");
        ScreenSupport.layout(controller.get());
        // The new title on screen shows the list was rebuilt after the store change.
        ScreenSupport.assertShows(ScreenSupport.texts(controller.get()), "Block of Ice");
        controller.pause().stop().destroy();
        TestSupport.idle();
        // The count returns to the baseline after destroy, rebuild included.
        assertEquals(before, TestSupport.listeners());
    }
}
