/*
 * Checks the recreation screen against the loaded sample data, with the sample campground selected
 * before each test. The first test reads the resort tab's list. It then opens a category from the
 * local tab's grid, checks that the place list is filtered to that category, and presses back
 * twice: once to return to the grid and once to leave. The second builds the screen from an intent
 * with one tab and the switch flag set, and checks which page gets which title. The last compares
 * the data listener count before the screen opens and after it is destroyed.
 */
package com.galrodor.resortnavigator.recreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.Tab;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * The Robolectric runner supplies the Android framework, so activities can be built, laid out and
 * clicked inside a JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class RecreationActivityTest {

    @Before
    public void setUp() {
        // Each test starts from freshly loaded sample data with the same community selected, so
        // the menu intent below resolves to that community's recreation items.
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    /**
     * J19: the resort tab lists the resort's activities; the local tab is a category grid whose
     * category opens its list of places, and back returns to the grid before leaving.
     */
    @Test
    public void localCategoryOpensItsListAndBackReturnsToTheGrid() {
        // tapMenu builds the intent the main menu would send for this item, and setup() runs
        // create, start and resume so the pager and its pages exist.
        RecreationActivity recreation = Robolectric.buildActivity(RecreationActivity.class,
                ScreenSupport.tapMenu("Recreation")).setup().get();
        // Lets pending asynchronous work finish before the lists are measured; without it the
        // resort list could still be empty.
        TestSupport.idle();
        // layout forces a measure and layout pass, so rows are bound and find can search their
        // text.
        RecyclerView resort = ScreenSupport.layout((RecyclerView) ScreenSupport.showPage(recreation, 0).findViewById(R.id.recycler_view));
        assertNotNull(ScreenSupport.find(resort, "Swimming Pool"));
        assertNotNull(ScreenSupport.find(resort, "Canoe & Kayak Launch"));

        View local = ScreenSupport.showPage(recreation, 1);
        RecyclerView grid = ScreenSupport.layout((RecyclerView) local.findViewById(R.id.category_grid_view));
        // the SVG icon is drawn over its set's shape, under a scrim
        assertNotNull(((android.widget.ImageView) ScreenSupport.row(grid, "Fishing").findViewById(R.id.menu_icon)).getColorFilter());
        // The click goes to the category's icon view, which is the view that selects the category
        // in this grid.
        ScreenSupport.row(grid, "Hiking").findViewById(R.id.menu_icon).performClick();
        TestSupport.idle();
        // The grid and the place list share the local page, and opening a category hides the grid
        // rather than replacing the page.
        assertEquals(View.GONE, grid.getVisibility());
        RecyclerView places = ScreenSupport.layout((RecyclerView) local.findViewById(R.id.recycler_view));
        assertNotNull(ScreenSupport.find(places, "Pilot Butte Trail"));
        assertNotNull(ScreenSupport.find(places, "Tumalo Falls"));
        // A place from another category must be absent, which shows that the list is filtered by
        // the chosen category rather than holding every local place.
        assertNull(ScreenSupport.find(places, "Riverside Fly Shop"));

        // The first back press is taken by the local page to bring the grid back, so the activity
        // keeps running; only the second press finishes it.
        recreation.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(recreation.isFinishing());
        recreation.onBackPressed();
        assertTrue(recreation.isFinishing());
    }

    /** One tab given with the tabs switched: the local page keeps its own title. */
    @Test
    public void oneSwitchedTabTitlesTheResortPage() {
        Tab tab = new Tab();
        tab.setTitle("Our Pool");
        ArrayList<Tab> tabs = new ArrayList<>();
        tabs.add(tab);
        Intent intent = new Intent(TestSupport.context(), RecreationActivity.class)
                .putExtra("switchTabs", true).putParcelableArrayListExtra("itemTabs", tabs);
        RecreationActivity recreation = Robolectric.buildActivity(RecreationActivity.class, intent).setup().get();
        TabLayout tabLayout = recreation.findViewById(R.id.tabs);
        // With the tabs switched, the local page comes first and keeps its string-resource title,
        // while the single given tab's title lands on the second page.
        assertEquals(recreation.getString(R.string.title_section_recreation_local), tabLayout.getTabAt(0).getText().toString());
        assertEquals("Our Pool", tabLayout.getTabAt(1).getText().toString());
    }

    /** The pages' lists stop listening when the screen is closed. */
    @Test
    public void closedScreenLeavesNoListeners() {
        Intent intent = ScreenSupport.tapMenu("Recreation");
        int before = TestSupport.listeners();
        ActivityController<RecreationActivity> controller = Robolectric.buildActivity(RecreationActivity.class, intent).setup();
        TestSupport.idle();
        // Showing the local page makes it bind its lists too, so the count covers listeners from
        // both pages and not just the first.
        ScreenSupport.showPage(controller.get(), 1);
        // Runs the full teardown; the idle call after it lets posted detach work finish before the
        // count is compared with the baseline.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
