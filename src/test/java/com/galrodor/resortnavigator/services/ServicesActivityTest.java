/*
 * Robolectric tests of the services screen. It is a ViewPager whose page 0 lists the resort's own
 * services and whose page 1 holds a grid of local categories over a business list. Each test loads
 * data, selects one community and builds the activity with setup(). It then acts on views found
 * through ScreenSupport and calls TestSupport.idle() so queued work lands before any assertion.
 * The listener test compares TestSupport.listeners() against a count taken before the screen
 * existed, so anything the screen registers and never removes shows up as a difference.
 */
package com.galrodor.resortnavigator.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

@RunWith(RobolectricTestRunner.class)
public class ServicesActivityTest {

    /**
     * Runs before every test, so each one starts with loaded data and the same community selected.
     */
    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    /**
     * J19: the resort tab lists the resort's services; a local category opens its businesses,
     * and coming back to the local tab shows the grid again.
     */
    @Test
    public void localCategoryOpensItsBusinessesAndTheTabResetsToTheGrid() {
        // The intent is the one a tap on the "Services" menu entry would send, so the screen
        // starts as it does from the menu.
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class,
                ScreenSupport.tapMenu("Services")).setup().get();
        TestSupport.idle();
        ViewPager pager = services.findViewById(R.id.container);
        View resortPage = ScreenSupport.page(services, 0);
        // layout() measures the list first, so its rows exist before a title is searched for.
        assertNotNull(ScreenSupport.find(ScreenSupport.layout((RecyclerView) resortPage.findViewById(R.id.services_recycler_view)), "Laundry Room"));

        View local = ScreenSupport.showPage(services, 1);
        RecyclerView grid = ScreenSupport.layout((RecyclerView) local.findViewById(R.id.category_grid_view));
        // Tapping the category's icon is what swaps the grid for that category's business list.
        ScreenSupport.row(grid, "Medical").findViewById(R.id.menu_icon).performClick();
        TestSupport.idle();
        RecyclerView list = ScreenSupport.layout((RecyclerView) local.findViewById(R.id.services_recycler_view));
        assertNotNull(ScreenSupport.find(list, "Bend Urgent Care"));

        // Leaving page 1 and coming back without animation is the step that must put the grid back
        // in place of the list.
        pager.setCurrentItem(0, false);
        pager.setCurrentItem(1, false);
        TestSupport.idle();
        // grid and list are the same view objects found before the swipe, so their visibility
        // shows the page's own reset.
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** One tab given with the tabs switched: the local page keeps its own title. */
    @Test
    public void oneSwitchedTabTitlesTheResortPage() {
        Tab tab = new Tab();
        tab.setTitle("Front Desk");
        ArrayList<Tab> tabs = new ArrayList<>();
        tabs.add(tab);
        // With switchTabs set, the single given tab is expected at index 1 and the local title at
        // index 0.
        Intent intent = new Intent(TestSupport.context(), ServicesActivity.class)
                .putExtra("switchTabs", true).putParcelableArrayListExtra("itemTabs", tabs);
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, intent).setup().get();
        TabLayout tabLayout = services.findViewById(R.id.tabs);
        assertEquals(services.getString(R.string.title_section_services_local), tabLayout.getTabAt(0).getText().toString());
        assertEquals("Front Desk", tabLayout.getTabAt(1).getText().toString());
    }

    /** Each category tap replaces the last one's listener; closing the screen stops them all. */
    @Test
    public void categoryTapsAndClosedScreenLeaveNoListeners() {
        Intent intent = ScreenSupport.tapMenu("Services");
        // Counted before the activity is built, so every listener the screen adds is measured
        // against this baseline.
        int before = TestSupport.listeners();
        ActivityController<ServicesActivity> controller = Robolectric.buildActivity(ServicesActivity.class, intent).setup();
        TestSupport.idle();
        RecyclerView grid = ScreenSupport.layout((RecyclerView) ScreenSupport.showPage(controller.get(), 1).findViewById(R.id.category_grid_view));
        View icon = ScreenSupport.row(grid, "Medical").findViewById(R.id.menu_icon);
        icon.performClick();
        TestSupport.idle();
        int afterOneTap = TestSupport.listeners();
        icon.performClick();
        TestSupport.idle();
        // A second tap on the same category must leave the count where one tap left it.
        assertEquals(afterOneTap, TestSupport.listeners());

        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
