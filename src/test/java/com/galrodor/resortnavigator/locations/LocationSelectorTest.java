/*
 * Tests the community selector from launch onward. It loads a communities file, opens the selector
 * through the package's launch intent, and checks the list, the ad row, search, map mode and the
 * grid menu of the community picked. One test builds the adapter directly to check a recycled row
 * and data given later. Another counts listeners across the lifecycle of both selector screens.
 */
package com.galrodor.resortnavigator.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * J1, the start: the launcher lists the listed communities and opens the one picked.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSelectorTest {

    private final Context mContext = TestSupport.context();

    @Before
    public void setUp() {
        // Loads the communities file, not the default data the hunt and form tests load.
        TestSupport.loadData("stubs/sample-data/communities.json");
    }

    private LocationSelector launch() {
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // The launch intent must name the class given by this string resource.
        assertEquals(mContext.getString(R.string.activity_location_selector), launch.getComponent().getClassName());
        return ScreenSupport.open(launch);
    }

    @Test
    public void listsTheListedCommunitiesAndOpensThePickedOnesMenu() {
        LocationSelector selector = launch();
        RecyclerView list = selector.findViewById(R.id.recycler_view);
        // listed ones only (orderByChild("listed").equalTo(true)), by name
        assertEquals(Arrays.asList("Pine Lake Campground", "Riverbend RV Resort"), ScreenSupport.shownTitles(list));
        // The first row's second line is the community's location, shown as city and state.
        assertEquals("Bend, OR", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.list_location)).getText().toString());

        // the location-selector ad sits on the second row and opens the community it names
        View ad = list.getChildAt(1).findViewById(R.id.ad_drawee);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ad_drawee).getVisibility());
        ad.performClick();
        // The ad carries the community it advertises as a parcel, here the second listed one.
        CampgroundLocation advertised = ScreenSupport.nextStarted(selector).getParcelableExtra("currentLocationParcel");
        assertEquals("river-resort", advertised.getID());

        list.getChildAt(0).findViewById(R.id.location).performClick();
        Intent menuIntent = ScreenSupport.nextStarted(selector);
        assertEquals(GridMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        // Picking a row stores its ID as the current community before the menu opens.
        assertEquals("sample-campground", ResortNavigatorUtils.getLocationID(mContext));

        // J2: its main menu (the auth-restricted item hidden) in its colours
        GridMenuActivity menu = ScreenSupport.open(menuIntent);
        RecyclerView grid = menu.findViewById(R.id.gridview);
        assertEquals(Arrays.asList("Events", "Messages", "Maps", "Park Info"), ScreenSupport.rows(grid));
        CollapsingToolbarLayout bar = menu.findViewById(R.id.collapsing_toolbar);
        assertEquals("Pine Lake Campground", bar.getTitle().toString());
        // The toolbar's background is the community's colour, compared as a parsed ARGB int.
        assertEquals(Color.parseColor("#2E7D32"), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void searchAndMapShowTheMatchingCommunities() {
        LocationSelector selector = launch();
        SearchView search = selector.findViewById(R.id.search_filter);
        // false sets the text without submitting, so the list must filter on the query text alone.
        search.setQuery("boise", false);
        ScreenSupport.layout(selector);
        RecyclerView list = selector.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Riverbend RV Resort"), ScreenSupport.shownTitles(list));

        // Switches from list to map; the list must then be gone and the map fragment's view
        // visible.
        selector.findViewById(R.id.view_selector).performClick();
        ScreenSupport.layout(selector);
        SupportMapFragment mapFragment = (SupportMapFragment) selector.getSupportFragmentManager().findFragmentById(R.id.map);
        assertEquals(View.VISIBLE, mapFragment.getView().getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // A one-element array lets the lambda hand the map out, since a lambda can only capture
        // effectively final locals.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        // Lets the getMapAsync callback run before the markers are read.
        TestSupport.idle();
        List<String> markers = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) {
            markers.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("Riverbend RV Resort"), markers);

        // a marker's info window opens its community
        map[0].getOnInfoWindowClickListener().onInfoWindowClick(map[0].getMarkers().get(0));
        Intent opened = ScreenSupport.nextStarted(selector);
        assertEquals(GridMenuActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(ResortNavigatorUtils.getLocationID(mContext).equals("river-resort"));
    }

    private static CampgroundLocation community(String id) {
        CampgroundLocation location = TestSupport.read("campground-locations/" + id).getValue(CampgroundLocation.class);
        // The ID is the record's key and not part of its value, so it is set after reading.
        location.setID(id);
        return location;
    }

    /**
     * A row recycled for an inactive community has no star action of the one it showed before;
     * data given to the list later is what a search looks through.
     */
    @Test
    public void recycledRowsAndLaterDataBelongToWhatIsShown() {
        LocationSelector selector = launch();
        CampgroundLocation pine = community("sample-campground");
        CampgroundLocation closed = community("hidden-camp");
        closed.setActive(false);
        List<CampgroundLocation> shown = new ArrayList<>(Arrays.asList(pine, closed));
        LocationSelectorAdapter adapter = new LocationSelectorAdapter(selector, shown, new Location(""), null, new HashSet<>());
        LocationSelectorAdapter.MyHolder holder = adapter.onCreateViewHolder((RecyclerView) selector.findViewById(R.id.recycler_view), 0);
        adapter.onBindViewHolder(holder, 0);
        // The same holder is bound first to the active community and then to the inactive one, as
        // recycling would.
        adapter.onBindViewHolder(holder, 1);
        int toasts = ShadowToast.shownToastCount();
        // No toast may appear from the star, which proves no handler left by the earlier binding
        // acts on the new row.
        holder.imageViewFavorite.performClick();
        TestSupport.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        adapter.updateData(Arrays.asList(pine, community("river-resort")), new Location(""));
        // Filtering looks through the data from updateData, not the constructor's list. Only one
        // of the two communities matches the query.
        adapter.filter("boise");
        assertEquals(1, adapter.getItemCount());
        // The list passed to the constructor now holds the filtered result, so the adapter writes
        // into that same list.
        assertEquals("river-resort", shown.get(0).getID());
    }

    /** A selector that is closed (or recreated on rotation) lets go of the community list. */
    @Test
    public void closedSelectorsLetGoOfTheList() {
        // One baseline for both screens, so a leak from the first one also fails the second check.
        int before = TestSupport.listeners();
        for (Class<? extends Activity> screen : Arrays.asList(LocationSelector.class, ESPLocationSelector.class)) {
            ActivityController<? extends Activity> selector = Robolectric.buildActivity(screen).setup();
            TestSupport.idle();
            selector.pause().stop().destroy();
            TestSupport.idle();
            // The failure message names the selector class that kept a listener.
            assertEquals(screen.getSimpleName(), before, TestSupport.listeners());
        }
    }
}
