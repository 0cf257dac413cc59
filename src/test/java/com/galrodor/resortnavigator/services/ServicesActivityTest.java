package com.galrodor.resortnavigator.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.Screens;
import com.galrodor.resortnavigator.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesActivityTest {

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
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class,
                Screens.tapMenu("Services")).setup().get();
        TestSupport.idle();
        ViewPager pager = services.findViewById(R.id.container);
        View resortPage = services.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
        assertNotNull(Screens.withText(Screens.layout((RecyclerView) resortPage.findViewById(R.id.services_recycler_view)), "Laundry Room"));

        pager.setCurrentItem(1, false);
        TestSupport.idle();
        View local = services.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1").getView();
        RecyclerView grid = Screens.layout((RecyclerView) local.findViewById(R.id.category_grid_view));
        Screens.withText(grid, "Medical").findViewById(R.id.menu_icon).performClick();
        TestSupport.idle();
        RecyclerView list = Screens.layout((RecyclerView) local.findViewById(R.id.services_recycler_view));
        assertNotNull(Screens.withText(list, "Bend Urgent Care"));

        pager.setCurrentItem(0, false);
        pager.setCurrentItem(1, false);
        TestSupport.idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
