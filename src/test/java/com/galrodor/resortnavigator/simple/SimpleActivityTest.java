package com.galrodor.resortnavigator.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    private static String line(ViewGroup hours, int index) {
        return ((TextView) hours.getChildAt(index)).getText().toString();
    }

    /** J20: the menu's list shows its items; a tapped item opens to its description and hours. */
    @Test
    public void itemExpandsToDescriptionAndHours() {
        SimpleActivity simple = Robolectric.buildActivity(SimpleActivity.class, ScreenSupport.tapMenu("Park Guide")).setup().get();
        assertEquals("Park Guide", simple.getSupportActionBar().getTitle().toString());
        RecyclerView list = ScreenSupport.layout((RecyclerView) simple.findViewById(R.id.recycler_view));
        assertNotNull(ScreenSupport.find(list, "Quiet Hours"));

        View office = ScreenSupport.row(list, "Park Office");
        assertEquals(View.GONE, office.findViewById(R.id.content).getVisibility());
        office.findViewById(R.id.list_header).performClick();
        assertEquals(View.VISIBLE, office.findViewById(R.id.content).getVisibility());
        assertEquals("Check-in is from 2 PM, check-out by 11 AM.",
                ((TextView) office.findViewById(R.id.description)).getText().toString().trim());
        ViewGroup hours = office.findViewById(R.id.hours);
        assertEquals("Mon - Thu", line(hours, 0));
        assertEquals("8:00 AM - 5:00 PM", line(hours, 1));
        assertEquals("Fri", line(hours, 2));
        assertEquals("Sat", line(hours, 4));
        assertEquals("Sun", line(hours, 6));
        assertEquals("Closed", line(hours, 7));
        assertEquals(View.GONE, hours.getChildAt(8).getVisibility());

        office.findViewById(R.id.list_header).performClick();
        assertEquals(View.GONE, office.findViewById(R.id.content).getVisibility());
    }
}
