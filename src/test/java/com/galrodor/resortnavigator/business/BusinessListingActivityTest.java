/*
 * Checks the business list opened from the "Shops & Rentals" menu entry: what each row shows, how
 * a row opens BusinessDetailActivity and its buttons, that a reused row is reset, and that
 * database listeners are released. setUp loads data and selects the community before each test.
 * Screens are built from the intent ScreenSupport.tapMenu yields, and the RecyclerView is laid out
 * through ScreenSupport.layout before rows are looked up by title.
 */
package com.galrodor.resortnavigator.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.detail.BusinessDetailActivity;
import com.galrodor.resortnavigator.maps.SearchableMapActivity;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.utils.FirebaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BusinessListingActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    /**
     * J17: the menu's business list shows each business with its category, active list icons,
     * distance and special marker; a row opens its detail page with its buttons and special.
     */
    @Test
    public void rowsOpenTheBusinessDetail() {
        BusinessListingActivity listing = Robolectric.buildActivity(BusinessListingActivity.class,
                ScreenSupport.tapMenu("Shops & Rentals")).setup().get();
        RecyclerView list = ScreenSupport.layout((RecyclerView) listing.findViewById(R.id.recycler_view));
        // The loaded data holds two businesses for this list.
        assertEquals(2, list.getAdapter().getItemCount());

        View store = ScreenSupport.row(list, "Lakeside General Store");
        assertEquals("Groceries & Firewood", ((TextView) store.findViewById(R.id.list_category)).getText().toString());
        assertEquals(View.VISIBLE, store.findViewById(R.id.special_image_view).getVisibility());
        // "wifi" is active in the list icon config, "pets" is not
        assertEquals(1, ((LinearLayout) store.findViewById(R.id.left_list_icons)).getChildCount());
        View bikes = ScreenSupport.row(list, "Trailhead Bike Rental");
        assertEquals(View.GONE, bikes.findViewById(R.id.special_image_view).getVisibility());
        // The distance column shows the text "1" for this row.
        assertEquals("1", ((TextView) bikes.findViewById(R.id.list_distance)).getText().toString());

        store.performClick();
        Intent intent = shadowOf(listing).getNextStartedActivity();
        assertEquals(BusinessDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen gets a path relative to the location, not the business's title.
        assertEquals("businesses/general-store", intent.getStringExtra("itemDetailPath"));

        BusinessDetailActivity detail = Robolectric.buildActivity(BusinessDetailActivity.class, intent).setup().get();
        // Pending work is run before the title and the dialog fragment are looked up.
        TestSupport.idle();
        assertEquals("Lakeside General Store", detail.getSupportActionBar().getTitle().toString());
        // a special shown "once" pops up on the first visit
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("Special Dialog"));
        ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Special Dialog")).dismiss();
        // Runs the dismissal, so the dialog found after tapping Special is a new one and not the
        // first visit's popup.
        TestSupport.idle();

        View bar = detail.findViewById(R.id.button_bar);
        ScreenSupport.withText(bar, "Special").performClick();
        TestSupport.idle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("Special Dialog"));

        ScreenSupport.withText(bar, "Map").performClick();
        // The address goes into a maps search URL with spaces as "+" and the comma as "%2C".
        assertEquals("https://www.google.com/maps/search/?api=1&query=12+Lake+Road+Bend%2C+OR+97701",
                shadowOf(detail).getNextStartedActivity().getDataString());

        ScreenSupport.withText(bar, "Find on Map").performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(SearchableMapActivity.class.getName(), map.getComponent().getClassName());
        // Find on Map opens the in-app map with its key, the detail path and action parameters
        // whose first value is "store".
        assertEquals("campground", map.getStringExtra("mapKey"));
        ArrayList<DetailButton.DetailActionParams> params = map.getParcelableArrayListExtra("actionParams");
        assertEquals("store", params.get(0).getValue());
        assertEquals("businesses/general-store", map.getStringExtra("itemDetailPath"));
    }

    /** A row that showed a business without a category shows the next one's category. */
    @Test
    public void recycledRowShowsTheCategoryAgain() {
        BusinessListingActivity listing = Robolectric.buildActivity(BusinessListingActivity.class,
                ScreenSupport.tapMenu("Shops & Rentals")).setup().get();
        RecyclerView list = ScreenSupport.layout((RecyclerView) listing.findViewById(R.id.recycler_view));
        BusinessAdapter adapter = (BusinessAdapter) list.getAdapter();
        // A holder is made by hand so the same row can be bound twice in a row, as recycling does.
        BusinessAdapter.MyHolder holder = adapter.onCreateViewHolder(list, 0);
        Business plain = adapter.getItem(0);
        // The first business loses its category before binding, putting the row into its
        // no-category layout.
        plain.setCategory(null);
        adapter.onBindViewHolder(holder, 0, plain);
        adapter.onBindViewHolder(holder, 1, adapter.getItem(1));

        assertEquals(View.VISIBLE, holder.categoryTimeTextView.getVisibility());
        // getRule gives 0 when the rule is not set, so the title is no longer centered vertically
        // after the second bind.
        assertEquals(0, ((RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams())
                .getRule(RelativeLayout.CENTER_VERTICAL));
    }

    /** The list lets go of the database when the icon config changes and when it closes. */
    @Test
    public void closedListingLeavesNoListenersBehind() {
        Intent intent = ScreenSupport.tapMenu("Shops & Rentals");
        // Baseline before the screen attaches any listeners.
        int before = TestSupport.listeners();
        ActivityController<BusinessListingActivity> controller = Robolectric.buildActivity(
                BusinessListingActivity.class, intent).setup();
        TestSupport.idle();
        int open = TestSupport.listeners();
        // Changing the icon config makes the list re-read it; the count staying at its open value
        // shows the old listener is replaced rather than added to.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("config/business/listIcons/pets/active").setValue(true);
        TestSupport.idle();
        assertEquals(open, TestSupport.listeners());

        // Runs the full teardown; every listener the screen added must be gone.
        controller.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
