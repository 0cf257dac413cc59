package com.galrodor.resortnavigator.recreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
public class RecreationActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    private static View page(RecreationActivity recreation, int position) {
        ((ViewPager) recreation.findViewById(R.id.container)).setCurrentItem(position, false);
        TestSupport.idle();
        return recreation.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /**
     * J19: the resort tab lists the resort's activities; the local tab is a category grid whose
     * category opens its list of places, and back returns to the grid before leaving.
     */
    @Test
    public void localCategoryOpensItsListAndBackReturnsToTheGrid() {
        RecreationActivity recreation = Robolectric.buildActivity(RecreationActivity.class,
                Screens.tapMenu("Recreation")).setup().get();
        TestSupport.idle();
        RecyclerView resort = Screens.layout((RecyclerView) page(recreation, 0).findViewById(R.id.recycler_view));
        assertNotNull(Screens.withText(resort, "Swimming Pool"));
        assertNotNull(Screens.withText(resort, "Canoe & Kayak Launch"));

        View local = page(recreation, 1);
        RecyclerView grid = Screens.layout((RecyclerView) local.findViewById(R.id.category_grid_view));
        // the SVG icon is drawn over its set's shape, under a scrim
        assertNotNull(((android.widget.ImageView) Screens.withText(grid, "Fishing").findViewById(R.id.menu_icon)).getColorFilter());
        Screens.withText(grid, "Hiking").findViewById(R.id.menu_icon).performClick();
        TestSupport.idle();
        assertEquals(View.GONE, grid.getVisibility());
        RecyclerView places = Screens.layout((RecyclerView) local.findViewById(R.id.recycler_view));
        assertNotNull(Screens.withText(places, "Pilot Butte Trail"));
        assertNotNull(Screens.withText(places, "Tumalo Falls"));
        assertNull(Screens.withText(places, "Riverside Fly Shop"));

        recreation.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(recreation.isFinishing());
        recreation.onBackPressed();
        assertTrue(recreation.isFinishing());
    }
}
