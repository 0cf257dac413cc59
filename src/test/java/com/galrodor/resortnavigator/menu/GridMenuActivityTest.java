/*
 * Checks the grid menu of the selected community. Tapping a tile starts the screen for that item
 * with the item's extras, and a sub-menu shows its own items under its own title with the drawer
 * locked. Restricted items appear only for the matching stored flag or topic membership, and only
 * after the grid is laid out again. The favourite snackbar is offered only while the community is
 * not a favourite. Listeners must not grow when a user signs in and must all be gone once the menu
 * closes. Before each test the sample communities are loaded and one is selected.
 */
package com.galrodor.resortnavigator.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.contactinfo.ContactInfoActivity;
import com.galrodor.resortnavigator.events.EventsActivity;
import com.galrodor.resortnavigator.maps.MapsActivity;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * J2: the main menu grid of the chosen community.
 */
@RunWith(RobolectricTestRunner.class)
public class GridMenuActivityTest {

    private final Context mContext = TestSupport.context();
    /**
     * Passed as the "currentLocationParcel" extra to every menu opened here.
     */
    private CampgroundLocation mLocation;

    @Before
    public void setUp() {
        TestSupport.loadData("stubs/sample-data/communities.json");
        mLocation = TestSupport.selectCommunity("sample-campground");
    }

    /** The menu as the selector opens it (LocationSelectorAdapter.openLocation). */
    private GridMenuActivity openMenu(String gridDbContext) {
        Intent intent = new Intent(mContext, GridMenuActivity.class).putExtra("currentLocationParcel", mLocation);
        // A null argument leaves the "gridDbContext" extra out entirely, so the menu falls back to
        // whatever grid it uses by default.
        if (gridDbContext != null) {
            intent.putExtra("gridDbContext", gridDbContext);
        }
        return ScreenSupport.open(intent);
    }

    @Test
    public void eachTileOpensItsScreenAndASubMenuShowsItsOwnItems() {
        GridMenuActivity menu = openMenu(null);

        // tapTile returns the intent the tap started, so each tile can be checked without opening
        // its screen.
        Intent events = ScreenSupport.tapTile(menu, "Events");
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        // The events screen receives the tapped item and its two tabs as extras.
        assertEquals("events", ((GridMenuItem) events.getParcelableExtra("gridMenuItem")).getId());
        assertEquals(2, events.getParcelableArrayListExtra("itemTabs").size());
        assertEquals(MessagesActivity.class.getName(), ScreenSupport.tapTile(menu, "Messages").getComponent().getClassName());
        Intent maps = ScreenSupport.tapTile(menu, "Maps");
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        // The maps screen receives the tile's title as "menuName".
        assertEquals("Maps", maps.getStringExtra("menuName"));

        // a sub-menu: its own items, no drawer, its name as the title
        GridMenuActivity subMenu = ScreenSupport.open(ScreenSupport.tapTile(menu, "Park Info"));
        assertEquals(Arrays.asList("Front Desk", "Website"), ScreenSupport.rows((RecyclerView) subMenu.findViewById(R.id.gridview)));
        // A sub-menu's drawer is locked closed, so it cannot be swiped open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) subMenu.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        // The title is found by searching every text on the window, not by reading the action bar.
        assertTrue(ScreenSupport.texts(subMenu.getWindow().getDecorView()).contains("# Park Info"));

        // The Website tile starts an intent whose data is the community's web address.
        assertEquals(Uri.parse("https://example.com/pine-lake"), ScreenSupport.tapTile(subMenu, "Website").getData());
        // the contact list: a FirebaseRecyclerAdapter over <loc>/front-desk
        ContactInfoActivity contacts = ScreenSupport.open(ScreenSupport.tapTile(subMenu, "Front Desk"));
        RecyclerView rows = contacts.findViewById(R.id.recycler_view);
        // The child count of two shows that both stored contacts were bound as rows.
        assertEquals(2, rows.getChildCount());
        assertTrue(ScreenSupport.rows(rows).get(0).startsWith("Front Desk | Check-in and site changes"));
        assertTrue(ScreenSupport.rows(rows).get(1).startsWith("Dana Ortiz | Park Manager"));
    }

    @Test
    public void restrictedItemsShowForTheirFlagsAndUserGroups() {
        GridMenuActivity staffMenu = openMenu("staff-menu");
        RecyclerView staffGrid = staffMenu.findViewById(R.id.gridview);
        // The staff grid starts empty because the scan flag has not been stored yet.
        assertEquals(Collections.emptyList(), ScreenSupport.rows(staffGrid));
        // the flag a staff sign-in stores
        TestSupport.prefs().edit().putBoolean("canScan", true).apply();
        // Laying the same menu out again shows the item, so the flag is read at that point and the
        // screen does not need to be reopened.
        ScreenSupport.layout(staffMenu);
        assertEquals(Arrays.asList("Scan Points"), ScreenSupport.rows(staffGrid));

        GridMenuActivity menu = openMenu("main-menu");
        RecyclerView grid = menu.findViewById(R.id.gridview);
        assertFalse(ScreenSupport.rows(grid).contains("Volunteer Board"));
        // a member of the volunteers topic sees the item restricted to it
        FirebaseUtils.getDatabaseLocationRef(mContext).child("messages-config/topics/volunteers/users")
                .child(FirebaseAuth.getInstance().getUid()).setValue(true);
        ScreenSupport.layout(menu);
        assertTrue(ScreenSupport.rows(grid).contains("Volunteer Board"));
    }

    @Test
    public void favouriteSnackbarIsOfferedOnlyForANonFavouriteCommunity() {
        GridMenuActivity menu = openMenu(null);
        // Advances the main looper by 500 ms so the delayed snackbar has appeared before its
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ScreenSupport.withText(menu.getWindow().getDecorView(), mContext.getString(R.string.add_favorite)).performClick();
        TestSupport.idle();
        assertEquals(Boolean.TRUE, TestSupport.read("users/" + FirebaseAuth.getInstance().getUid()
                + "/community-favorites/sample-campground").getValue());

        // A second menu for the now favourite community must not show the favourite message.
        GridMenuActivity again = openMenu(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(ScreenSupport.texts(again.getWindow().getDecorView()).contains(mContext.getString(R.string.location_favorite)));
    }

    /** Signing in while the menu is open adds no listener; once closed, the menu holds none. */
    @Test
    public void closedMenuLeavesNoListenersBehind() {
        int before = TestSupport.listeners();
        ActivityController<GridMenuActivity> controller = Robolectric.buildActivity(GridMenuActivity.class,
                new Intent(mContext, GridMenuActivity.class).putExtra("currentLocationParcel", mLocation)).setup();
        TestSupport.idle();
        // The count taken after setup is the baseline for the sign-in check below.
        int open = TestSupport.listeners();
        // A sign-in while the menu is open must replace listeners rather than add more.
        TestSupport.signIn("kim@example.com", "Kim Lee");
        assertEquals(open, TestSupport.listeners());

        controller.pause().stop().destroy();
        TestSupport.idle();
        // A sign-in after destroy must not let the closed menu register anything again.
        TestSupport.signIn("lee@example.com", "Lee Kim");
        assertEquals(before, TestSupport.listeners());
    }
}
