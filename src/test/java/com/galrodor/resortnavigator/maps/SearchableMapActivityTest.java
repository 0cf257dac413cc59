/*
 * Checks the searchable map screens. A listing opens a map. Typed text gives suggestions, filtered
 * on another thread and sorted by title. Choosing a suggestion dims the picture with a colour
 * filter and draws the place's overlay. A detail button's parameters either draw their places at
 * once or act as a search text. The helpers read the suggestion titles from the adapter and type
 * text, waiting until the suggestions match. Two tests reach into the adapter's Filter by
 * reflection and set a map drawable in the database. Before each test the default data is loaded
 * and the sample campground is selected.
 */
package com.galrodor.resortnavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.SearchLocations;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchableMapActivityTest {

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    /**
     * Casts each adapter item to SearchLocations, so an adapter holding any other item type fails
     * here.
     */
    private static List<String> suggestions(AutoCompleteTextView search) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = search.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((SearchLocations) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Types the text and waits for the suggestions, filtered on another thread, to be these. */
    private static void type(AutoCompleteTextView search, String text, String... expected) {
        // Suggestions arrive after the filter finishes on its own thread, so the helper waits
        // before it compares them.
        search.setText(text);
        ScreenSupport.waitFor(() -> suggestions(search).equals(Arrays.asList(expected)));
        // Repeats the check after waiting, so a wrong list fails with the expected and actual
        // titles shown.
        assertEquals(Arrays.asList(expected), suggestions(search));
    }

    /**
     * J21: the map listing opens a searchable map; its search suggests the places matching what is
     * typed, and choosing one draws that place's shape over the dimmed map.
     */
    @Test
    public void listedMapFindsAPlaceAndDrawsIt() {
        SearchableMapListingActivity listing = Robolectric.buildActivity(SearchableMapListingActivity.class,
                ScreenSupport.tapMenu("Park Maps")).setup().get();
        // The recycler view is laid out first so its rows exist before a row is looked up by its
        // title.
        RecyclerView list = ScreenSupport.layout((RecyclerView) listing.findViewById(R.id.recycler_view));
        ScreenSupport.row(list, "Campground Map").performClick();
        // The listing row only starts an intent. The map screen is opened from the next started
        // activity that Robolectric recorded.
        SearchableMapActivity map = ScreenSupport.open(shadowOf(listing).getNextStartedActivity());

        assertEquals("Campground Map", map.getSupportActionBar().getTitle().toString());
        ZoomableDraweeView picture = map.findViewById(R.id.photoDraweeView);
        assertEquals("android.resource://" + map.getPackageName() + "/" + R.drawable.resort_map, ScreenSupport.imageUri(picture));
        AutoCompleteTextView search = map.findViewById(R.id.search_map);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Before anything is chosen, the picture has no colour filter; after a choice it has one.
        assertNull(picture.getColorFilter());

        type(search, "swim", "Swimming Pool");
        // The drop-down is shown and its first row selected before performCompletion, which
        // completes with the selected row. The field's text then becomes that suggestion's title.
        search.showDropDown();
        TestSupport.idle();
        search.setListSelection(0);
        search.performCompletion();
        TestSupport.idle();
        assertEquals("Swimming Pool", search.getText().toString());
        assertEquals(1, ScreenSupport.overlays(picture).size());
        assertNotNull(picture.getColorFilter());
    }

    /** Suggestions match titles, search strings (the only way to find a site) or an exact id, sorted by title. */
    @Test
    public void suggestionsMatchTitlesSearchStringsAndIds() {
        SearchableMapActivity map = ScreenSupport.open(ScreenSupport.tapMenu("Site Finder"));
        AutoCompleteTextView search = map.findViewById(R.id.search_map);
        // "s" matches three places, and they are listed sorted by title rather than in stored
        // order.
        type(search, "s", "General Store", "Site 12", "Swimming Pool");
        // "fire" appears in no title, so "General Store" is found through its search string.
        // Likewise "lake view" finds the site and "p1" finds the pool.
        type(search, "fire", "General Store");
        type(search, "lake view", "Site 12");
        type(search, "p1", "Swimming Pool");
    }

    /**
     * A detail button's parameters name the places to show: they are drawn at once with no search;
     * a single parameter without a value is a search text instead.
     */
    @Test
    public void actionParamsDrawTheirPlaces() {
        // One parameter has both a text and a value and the other has only a value. Both places
        // are still drawn.
        DetailButton.DetailActionParams store = new DetailButton.DetailActionParams();
        store.setText("General Store");
        store.setValue("store");
        DetailButton.DetailActionParams pool = new DetailButton.DetailActionParams();
        pool.setValue("pool");
        SearchableMapActivity map = ScreenSupport.open(ResortNavigatorUtils.getActionIntent("searchablemap", "campground",
                TestSupport.context(), new ArrayList<>(Arrays.asList(store, pool))));
        // With place parameters there is nothing to search for, so the search box is hidden.
        assertEquals(View.GONE, map.findViewById(R.id.search_map).getVisibility());
        ZoomableDraweeView picture = map.findViewById(R.id.photoDraweeView);
        assertEquals(2, ScreenSupport.overlays(picture).size());
        assertNotNull(picture.getColorFilter());

        // A lone parameter with text and no value is used as search text, so its suggestion and
        // overlay appear without typing.
        DetailButton.DetailActionParams text = new DetailButton.DetailActionParams();
        text.setText("firewood");
        SearchableMapActivity searched = ScreenSupport.open(ResortNavigatorUtils.getActionIntent("searchablemap", "campground",
                TestSupport.context(), new ArrayList<>(Arrays.asList(text))));
        AutoCompleteTextView search = searched.findViewById(R.id.search_map);
        // Waits for the size only, then checks the title, so a slow filter thread does not make
        // the test flaky.
        ScreenSupport.waitFor(() -> suggestions(search).size() == 1);
        assertEquals(Arrays.asList("General Store"), suggestions(search));
        assertEquals(1, ScreenSupport.overlays((ZoomableDraweeView) searched.findViewById(R.id.photoDraweeView)).size());
    }

    /**
     * A typed title suggests and draws its place once; the rows shown keep to the published
     * results while the next filtering runs on its thread; a tall map image is centred.
     */
    @Test
    public void exactTitleOnceRowsKeepToResultsAndTallMapCentred() throws Exception {
        SearchableMapActivity map = ScreenSupport.open(ScreenSupport.tapMenu("Site Finder"));
        AutoCompleteTextView search = map.findViewById(R.id.search_map);
        type(search, "swimming pool", "Swimming Pool");
        assertEquals(1, ScreenSupport.overlays((ZoomableDraweeView) map.findViewById(R.id.photoDraweeView)).size());

        SearchableMapAutoCompleteAdapter adapter = (SearchableMapAutoCompleteAdapter) search.getAdapter();
        // performFiltering is protected, so it is called by reflection. Calling it only computes
        // results and does not publish them to the adapter.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        filtering.invoke(adapter.getFilter(), "fire");
        // The row is built after filtering on "fire" and still shows "Swimming Pool". The
        // adapter's rows and its suggestions list change only when results are published.
        View row = adapter.getView(0, null, new FrameLayout(map));
        assertEquals("Swimming Pool", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Swimming Pool", adapter.getSuggestions().get(0).getTitle());

        // appcompat's scrubber knob, 18 x 48: a bundled image taller than 2:3
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("searchablemap-detail/campground/drawable")
                .setValue("abc_scrubber_control_off_mtrl_alpha");
        SearchableMapActivity tall = ScreenSupport.open(ScreenSupport.tapMenu("Site Finder"));
        // Height over width is 48 / 18 ≈ 2.67 for this image, above the 1.5 of a 2:3 shape, so the
        // image is expected to be fitted and centred.
        assertEquals(ScalingUtils.ScaleType.FIT_CENTER,
                ((ZoomableDraweeView) tall.findViewById(R.id.photoDraweeView)).getHierarchy().getActualImageScaleType());
    }

    /** A map listing that is closed lets go of its list. */
    @Test
    public void closedListingLetsGoOfItsList() {
        Intent listingIntent = ScreenSupport.tapMenu("Park Maps");
        // Counts the registered listeners before the listing exists, so the count after destroy
        // can be compared with it.
        int before = TestSupport.listeners();
        ActivityController<SearchableMapListingActivity> listing = Robolectric.buildActivity(
                SearchableMapListingActivity.class, listingIntent).setup();
        TestSupport.idle();
        // Destroying the listing must remove every listener it added, bringing the count back to
        // where it started.
        listing.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }
}
