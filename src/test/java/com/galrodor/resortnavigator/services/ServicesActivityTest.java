package com.galrodor.resortnavigator.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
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
                ScreenSupport.tapMenu("Services")).setup().get();
        TestSupport.idle();
        ViewPager pager = services.findViewById(R.id.container);
        View resortPage = ScreenSupport.page(services, 0);
        assertNotNull(ScreenSupport.find(ScreenSupport.layout((RecyclerView) resortPage.findViewById(R.id.services_recycler_view)), "Laundry Room"));

        View local = ScreenSupport.showPage(services, 1);
        RecyclerView grid = ScreenSupport.layout((RecyclerView) local.findViewById(R.id.category_grid_view));
        ScreenSupport.row(grid, "Medical").findViewById(R.id.menu_icon).performClick();
        TestSupport.idle();
        RecyclerView list = ScreenSupport.layout((RecyclerView) local.findViewById(R.id.services_recycler_view));
        assertNotNull(ScreenSupport.find(list, "Bend Urgent Care"));

        pager.setCurrentItem(0, false);
        pager.setCurrentItem(1, false);
        TestSupport.idle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
