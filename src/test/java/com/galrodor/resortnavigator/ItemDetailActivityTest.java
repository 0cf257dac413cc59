/*
 * Checks the detail screen's button bar and cart icon. The first test opens the "About the Park"
 * tile and checks the title, address, description and hidden Menu button, then that the Call, Map
 * and Website buttons start dial, map search and web intents. The second gives a business blank
 * coordinates and checks that the map search falls back to its address. It then sets a cart count
 * in the preferences and checks that the toolbar badge appears after returning to the screen.
 */
package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.model.Business;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
        // Reports the telephony feature on the shadowed package manager, so the Call assertions
        // below run on a device that has it.
        shadowOf(TestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** J16: the "About the Park" tile shows the community as a detail page with its buttons. */
    @Test
    public void aboutTileShowsTheCommunityWithCallMapAndWebsite() {
        // The intent is the one the menu tile produces, not one built by hand.
        Intent intent = ScreenSupport.tapMenu("About the Park");
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        TestSupport.idle();

        assertEquals("Pine Lake Campground", detail.getSupportActionBar().getTitle().toString());
        assertEquals("100 Lake Road", ((TextView) detail.findViewById(R.id.address)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.description)).getText().toString().contains("east shore of Pine Lake"));
        View bar = detail.findViewById(R.id.button_bar);
        // no menu for a community: the button is made but hidden
        assertNull(ScreenSupport.find(bar, "Menu"));

        ScreenSupport.withText(bar, "Call").performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5415550100", call.getDataString());

        ScreenSupport.withText(bar, "Map").performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The coordinates are URL-encoded into the query: the comma becomes %2C and the space
        // becomes +.
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.0582%2C+-121.3153", map.getDataString());

        ScreenSupport.withText(bar, "Website").performClick();
        assertEquals("https://example.com/pine-lake", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    /**
     * A business with blank coordinates is searched by its address; the cart icon, hidden while
     * the cart is empty, shows once items are added on another screen.
     */
    @Test
    public void blankCoordinatesSearchTheAddressAndTheCartShowsOnReturn() {
        Business store = TestSupport.read("location-data/sample-campground/businesses/general-store").getValue(Business.class);
        // Blank strings, not null, are what must send the search to the address.
        store.setLatitude("");
        store.setLongitude("");
        ItemDetailActivity detail = ScreenSupport.open(new Intent(TestSupport.context(), ItemDetailActivity.class)
                .putExtra("itemDetailParcelable", store));
        ScreenSupport.withText(detail.findViewById(R.id.button_bar), "Map").performClick();
        // The address words are joined with +, and its comma becomes %2C.
        assertEquals("https://www.google.com/maps/search/?api=1&query=12+Lake+Road+Bend%2C+OR+97701",
                shadowOf(detail).getNextStartedActivity().getDataString());

        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_cart).isVisible());
        // The cart count changes in the preferences while the screen stays open, and the icon only
        // updates once the screen is returned to.
        TestSupport.prefs().edit().putInt("numberCartItems", 2).apply();
        ScreenSupport.backTo(detail);
        assertTrue(toolbar.getMenu().findItem(R.id.action_cart).isVisible());
        // The badge shows the stored count as text, here 2.
        assertEquals("2", ((TextView) toolbar.getMenu().findItem(R.id.action_cart).getActionView()
                .findViewById(R.id.cart_badge)).getText().toString());
    }
}
