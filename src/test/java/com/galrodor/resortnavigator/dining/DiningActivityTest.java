/*
 * Opens the dining screen from its menu entry over the sample campground's data, with telephony
 * declared present so that call buttons can be found. The screen is a tabbed pager: with several
 * resort restaurants it lists resort, delivery and local restaurants, and when only one resort
 * restaurant is left, its tab shows that restaurant's detail inline. The tests check the list
 * contents, the inline detail's days, buttons and the intents they start, that the screen's ad
 * sits in the same layout as the pages, and that closing the screen removes the database listeners
 * its pages added.
 */
package com.galrodor.resortnavigator.dining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DiningActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
        // Telephony is declared present so that the Call button checked later can be found and
        // clicked.
        shadowOf(TestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** J18: the resort, delivery and local tabs list their restaurants. */
    @Test
    public void tabsListTheirRestaurants() {
        // tapMenu builds the intent that tapping the Dining menu entry sends.
        DiningActivity dining = Robolectric.buildActivity(DiningActivity.class, ScreenSupport.tapMenu("Dining")).setup().get();
        TestSupport.idle();
        TabLayout tabs = dining.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Resort", tabs.getTabAt(0).getText().toString());

        // showPage selects a pager page and returns its view; layout makes the recycler lay out
        // its rows so that they can be searched by text.
        RecyclerView resort = ScreenSupport.layout((RecyclerView) ScreenSupport.showPage(dining, 0).findViewById(R.id.recycler_view));
        assertNotNull(ScreenSupport.find(resort, "Camp Grill"));
        assertNotNull(ScreenSupport.find(resort, "Pool Snack Shack"));
        // distances are not shown for the resort's own restaurants
        assertEquals(View.GONE, ScreenSupport.row(resort, "Camp Grill").findViewById(R.id.list_distance).getVisibility());
        assertNotNull(ScreenSupport.find(ScreenSupport.layout((RecyclerView) ScreenSupport.showPage(dining, 1).findViewById(R.id.recycler_view)), "Deschutes Pizza Co."));
        assertNotNull(ScreenSupport.find(ScreenSupport.layout((RecyclerView) ScreenSupport.showPage(dining, 2).findViewById(R.id.recycler_view)), "Old Mill Diner"));
    }

    /** A single resort restaurant is shown inline in its own tab, with its buttons and hours. */
    @Test
    public void singleResortRestaurantShowsItsDetail() {
        // Removing the snack shack leaves Camp Grill as the only resort restaurant, so the first
        // tab is named after it and shows its detail.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("dining-resort/restaurants/snack-shack").removeValue();
        TestSupport.idle();
        DiningActivity dining = Robolectric.buildActivity(DiningActivity.class, ScreenSupport.tapMenu("Dining")).setup().get();
        TestSupport.idle();
        assertEquals("Camp Grill", ((TabLayout) dining.findViewById(R.id.tabs)).getTabAt(0).getText().toString());

        View detail = ScreenSupport.showPage(dining, 0);
        View bar = detail.findViewById(R.id.button_bar);
        // The days column holds one range per line, with a blank line before the Sunday group.
        assertEquals("Mon - Thu\nFri - Sat\n\nSunday", ((TextView) detail.findViewById(R.id.days)).getText().toString());
        // a menu replaces the website button
        assertNull(ScreenSupport.find(bar, "Website"));
        // popup behaviour 0: the special waits for its button
        assertNull(dining.getSupportFragmentManager().findFragmentByTag("Special Dialog"));

        ScreenSupport.withText(bar, "Call").performClick();
        // The phone number is dialled as a tel: URI with no separators.
        assertEquals("tel:5415550133", shadowOf(dining).getNextStartedActivity().getDataString());
        ScreenSupport.withText(bar, "Map").performClick();
        Intent map = shadowOf(dining).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Here the map query is the restaurant's address, with spaces written as + and the comma
        // as %2C.
        assertEquals("https://www.google.com/maps/search/?api=1&query=100+Lake+Road+Bend%2C+OR+97701", map.getDataString());
        ScreenSupport.withText(bar, "Menu").performClick();
        // The menu PDF opens through the document viewer, with its whole URL encoded as the url
        // parameter.
        assertEquals("https://docs.google.com/viewer?url=https%3A%2F%2Fexample.com%2Fpine-lake%2Fgrill-menu.pdf",
                shadowOf(dining).getNextStartedActivity().getDataString());
        ScreenSupport.withText(bar, "Special").performClick();
        // Idling lets the dialog fragment's transaction commit before it is looked up by tag.
        TestSupport.idle();
        assertNotNull(dining.getSupportFragmentManager().findFragmentByTag("Special Dialog"));
    }

    /** The screen's ad is shown over its pages, in the screen's own layout. */
    @Test
    public void adIsShownOverThePages() {
        // The ad is written before the screen opens, so the screen reads it on its first load.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("ads/dining")
                .setValue(Collections.singletonMap("title", "Taco Tuesday"));
        DiningActivity dining = Robolectric.buildActivity(DiningActivity.class, ScreenSupport.tapMenu("Dining")).setup().get();
        TestSupport.idle();
        ViewParent parent = ScreenSupport.withText(dining, "Taco Tuesday").getParent();
        // Walks up from the ad text's view until it reaches the parent of the pager container or
        // runs out of parents; the assertSame below fails in the second case.
        while (parent != null && parent != dining.findViewById(R.id.container).getParent()) {
            parent = parent.getParent();
        }
        assertSame(dining.findViewById(R.id.container).getParent(), parent);
    }

    /** The pages' lists and their config listeners stop when the screen is closed. */
    @Test
    public void closedScreenLeavesNoListeners() {
        // The intent is built before the count is taken, so that only listeners added by the
        // screen are compared.
        Intent intent = ScreenSupport.tapMenu("Dining");
        int before = TestSupport.listeners();
        ActivityController<DiningActivity> controller = Robolectric.buildActivity(DiningActivity.class, intent).setup();
        TestSupport.idle();
        // Showing the last page makes the pager create it, so the listener of its list is covered
        // by the teardown check.
        ScreenSupport.showPage(controller.get(), 2);
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
