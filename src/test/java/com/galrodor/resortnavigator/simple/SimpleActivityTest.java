/*
 * Robolectric tests of the list screen opened from the "Park Guide" menu entry, whose rows expand
 * on a header tap to show a description and opening hours. SimpleAdapter binds each item into a
 * MyHolder. The hours layout holds TextViews in pairs, a day-range label followed by its hours,
 * and slots with nothing to show are hidden. One test rebinds a single holder to other items to
 * check that nothing carries over from the item it showed before. The last test checks that the
 * listener count returns to its starting value once the screen is destroyed.
 */
package com.galrodor.resortnavigator.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.Simple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SimpleActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    /**
     * Casts the child at index to TextView, so it only suits slots that hold text; the index
     * counts label and hours lines together.
     */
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
        // Rows start collapsed.
        assertEquals(View.GONE, office.findViewById(R.id.content).getVisibility());
        office.findViewById(R.id.list_header).performClick();
        assertEquals(View.VISIBLE, office.findViewById(R.id.content).getVisibility());
        assertEquals("Check-in is from 2 PM, check-out by 11 AM.",
                ((TextView) office.findViewById(R.id.description)).getText().toString().trim());
        ViewGroup hours = office.findViewById(R.id.hours);
        // Slots come in pairs, label then hours: Mon - Thu at 0 with its hours at 1, Fri at 2, Sat
        // at 4, and Sun at 6 with Closed at 7.
        assertEquals("Mon - Thu", line(hours, 0));
        assertEquals("8:00 AM - 5:00 PM", line(hours, 1));
        assertEquals("Fri", line(hours, 2));
        assertEquals("Sat", line(hours, 4));
        assertEquals("Sun", line(hours, 6));
        assertEquals("Closed", line(hours, 7));
        // Slot 8 exists but has no run to show, so it is hidden rather than removed.
        assertEquals(View.GONE, hours.getChildAt(8).getVisibility());

        office.findViewById(R.id.list_header).performClick();
        assertEquals(View.GONE, office.findViewById(R.id.content).getVisibility());
    }

    /** A row recycled for another item shows that item closed, and on opening only its own hours. */
    @Test
    public void recycledRowShowsOnlyItsOwnItem() {
        SimpleActivity simple = Robolectric.buildActivity(SimpleActivity.class, ScreenSupport.tapMenu("Park Guide")).setup().get();
        RecyclerView list = ScreenSupport.layout((RecyclerView) simple.findViewById(R.id.recycler_view));
        View row = ScreenSupport.row(list, "Park Office");
        SimpleAdapter adapter = (SimpleAdapter) list.getAdapter();
        // The holder is taken so the test can rebind these same row views to other items directly.
        SimpleAdapter.MyHolder holder = (SimpleAdapter.MyHolder) list.getChildViewHolder(row);
        // Opened first, so the rebind below must itself close the row again.
        row.findViewById(R.id.list_header).performClick();

        // every day the same hours: one run, two lines
        adapter.onBindViewHolder(holder, 0, TestSupport.read("location-data/sample-campground/services-resort/01-laundry").getValue(Simple.class));
        assertEquals(View.GONE, holder.contentWrapperRelativeLayout.getVisibility());
        row.findViewById(R.id.list_header).performClick();
        // One Mon - Sun run fills slots 0 and 1; slot 2, which held Fri for the office, must now
        // be hidden.
        assertEquals("Mon - Sun", line(holder.hoursLayout, 0));
        assertEquals(View.GONE, holder.hoursLayout.getChildAt(2).getVisibility());

        row.findViewById(R.id.list_header).performClick();
        // Bound to the adapter's own item at position 1.
        adapter.onBindViewHolder(holder, 1, adapter.getItem(1));
        row.findViewById(R.id.list_header).performClick();
        assertEquals("Quiet hours are 10 PM to 7 AM every night.", holder.descriptionTextView.getText().toString().trim());
        // This item shows no hours, so the whole hours layout is hidden, not just its slots.
        assertEquals(View.GONE, holder.hoursLayout.getVisibility());
    }

    /** The list stops listening when the screen is closed. */
    @Test
    public void closedScreenLeavesNoListeners() {
        Intent intent = ScreenSupport.tapMenu("Park Guide");
        // Counted before the activity is built, so anything it registers is measured against this
        // value.
        int before = TestSupport.listeners();
        ActivityController<SimpleActivity> controller = Robolectric.buildActivity(SimpleActivity.class, intent).setup();
        TestSupport.idle();
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
