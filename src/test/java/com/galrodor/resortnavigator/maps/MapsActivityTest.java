/*
 * Checks the tabbed maps screen. Each tab loads its own map image, and the resort page's search
 * box shows matching overlays above that map. A "searchableName" extra hides the tabs and the
 * search box and shows the named place's overlays at once. A tab list whose second title is empty
 * also hides the tabs. The last test checks that a plain launch after a searched one shows the
 * tabs and search again, and that two awkward map loads leave the screen running. Before each test
 * the default data is loaded and the sample campground is selected. Images are compared by
 * resource URI, and overlays by the resource id they were loaded from.
 */
package com.galrodor.resortnavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private final Context context = TestSupport.context();

    @Before
    public void setUp() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    private String resource(int id) {
        return "android.resource://" + context.getPackageName() + "/" + id;
    }

    /** True when the overlay is the bundled drawable with this id. */
    private boolean isDrawable(Drawable overlay, int id) {
        // Robolectric's drawable shadow records the resource id a drawable was inflated from, so
        // overlays can be identified without comparing pixels.
        return shadowOf(overlay).getCreatedFromResId() == id;
    }

    /** J21: each tab shows its map; typing in the resort map's search lights the matching overlay. */
    @Test
    public void tabsShowTheirMapsAndSearchLightsOverlays() {
        // setup() runs the activity through create, start and resume. The idle call lets the map
        // data listeners deliver before the tabs are counted.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, ScreenSupport.tapMenu("Maps")).setup().get();
        TestSupport.idle();
        assertEquals(2, ((TabLayout) maps.findViewById(R.id.tabs)).getTabCount());

        View resort = ScreenSupport.showPage(maps, 0);
        ZoomableDraweeView resortMap = resort.findViewById(R.id.photoDraweeView);
        assertEquals(resource(R.drawable.resort_map), ScreenSupport.imageUri(resortMap));
        EditText search = resort.findViewById(R.id.search_map);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("swim");
        // The order matters: the scrim overlay is first and the pool overlay is drawn on top of
        // it.
        List<Drawable> overlays = ScreenSupport.overlays(resortMap);
        assertEquals(2, overlays.size());
        assertTrue(isDrawable(overlays.get(0), R.drawable.resort_map_scrim));
        assertTrue(isDrawable(overlays.get(1), R.drawable.resort_map_pool));
        // Shortening the text to "sw" leaves no overlays, so the matching works on the current
        // text and does not keep earlier results.
        search.setText("sw");
        assertEquals(0, ScreenSupport.overlays(resortMap).size());

        View local = ScreenSupport.showPage(maps, 1);
        assertEquals(resource(R.drawable.local_map), ScreenSupport.imageUri((ZoomableDraweeView) local.findViewById(R.id.photoDraweeView)));
        assertEquals(View.GONE, local.findViewById(R.id.search_map).getVisibility());
    }

    /**
     * A detail's map button names the place to find: the tabs hide and its overlay is lit at
     * once. A menu whose second tab has no title hides the tabs too.
     */
    @Test
    public void searchableNameLightsItsOverlayAndUntitledSecondTabHidesTabs() throws Exception {
        // The activity class is resolved by name from a string resource with Class.forName. This
        // throws if that name has no class, which is why the test declares throws Exception.
        Intent intent = new Intent(context, Class.forName(context.getString(R.string.activity_maps)));
        intent.putExtra("menuName", "Swimming Pool");
        intent.putExtra("searchableName", "pool");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        TestSupport.idle();
        // With a "searchableName" extra, both the tabs and the page's search box are hidden and
        // the overlays are drawn without typing.
        assertEquals(View.GONE, maps.findViewById(R.id.tabs).getVisibility());
        View resort = ScreenSupport.showPage(maps, 0);
        assertEquals(View.GONE, resort.findViewById(R.id.search_map).getVisibility());
        List<Drawable> overlays = ScreenSupport.overlays((ZoomableDraweeView) resort.findViewById(R.id.photoDraweeView));
        assertTrue(isDrawable(overlays.get(0), R.drawable.resort_map_scrim));
        assertTrue(isDrawable(overlays.get(1), R.drawable.resort_map_pool));

        Intent menu = ScreenSupport.tapMenu("Maps");
        Tab resortTab = new Tab();
        resortTab.setTitle("Campground");
        Tab localTab = new Tab();
        localTab.setTitle("");
        ArrayList<Tab> tabs = new ArrayList<>();
        tabs.add(resortTab);
        tabs.add(localTab);
        // Replaces the menu's own tab list with two tabs, the second one untitled, which is enough
        // to hide the tabs.
        menu.putParcelableArrayListExtra("itemTabs", tabs);
        MapsActivity oneTab = Robolectric.buildActivity(MapsActivity.class, menu).setup().get();
        TestSupport.idle();
        assertEquals(View.GONE, oneTab.findViewById(R.id.tabs).getVisibility());
    }

    /**
     * A later launch with no extras shows the tabs and the search again; a page whose map
     * arrives after it has left its screen, and a map naming a local drawable this build does
     * not bundle, don't bring the screen down.
     */
    @Test
    public void laterLaunchesAndLateOrUnbundledMapsKeepTheScreen() {
        Intent searched = new Intent(context, MapsActivity.class).putExtra("searchableName", "pool");
        // This launch carries a search name. The plain launch below must not inherit the hidden
        // tabs or the hidden search from it.
        Robolectric.buildActivity(MapsActivity.class, searched).setup();
        TestSupport.idle();
        MapsActivity plain = Robolectric.buildActivity(MapsActivity.class, new Intent(context, MapsActivity.class)).setup().get();
        TestSupport.idle();
        assertEquals(View.VISIBLE, plain.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, ScreenSupport.showPage(plain, 0).findViewById(R.id.search_map).getVisibility());

        // Builds a page's view on its own, with no activity or container. Idling then delivers its
        // map data to a view that is on no screen, and the test passes if nothing throws.
        new MapsActivity.PlaceholderFragment().onCreateView(LayoutInflater.from(plain), null, null);
        TestSupport.idle();

        // Points the resort map at a drawable name this build does not have. The page must still
        // show the bundled resort map.
        FirebaseUtils.getDatabaseLocationRef(context).child("maps-resort/01/localDrawable").setValue("not_bundled");
        TestSupport.idle();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, new Intent(context, MapsActivity.class)).setup().get();
        TestSupport.idle();
        View resort = ScreenSupport.showPage(maps, 0);
        assertEquals(resource(R.drawable.resort_map), ScreenSupport.imageUri((ZoomableDraweeView) resort.findViewById(R.id.photoDraweeView)));
    }
}
