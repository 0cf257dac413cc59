/*
 * Checks the navigation drawer on the grid menu screen. Each case starts with only the communities
 * file loaded and the sample community selected. The first test checks that the entries follow
 * sign-in, the staff flag and favourites. The second clicks entries to move between the staff and
 * guest menus, into another favourite community, and then to the community chooser, which clears
 * the stored selection. The third removes a favourite community's record and checks that clicking
 * its entry opens nothing. signInStaff prepares a staff user with one true and one false
 * favourite.
 */
package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.locations.LocationSelector;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * J3: the navigation drawer BaseActivity builds (DrawerAdapter).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerAdapterTest {

    private final Context mContext = TestSupport.context();
    private final SharedPreferences mPrefs = TestSupport.prefs();
    /**
     * Set in setUp and passed as the parcel extra each time the menu is opened.
     */
    private CampgroundLocation mLocation;

    @Before
    public void setUp() {
        // Only the communities file is loaded, so the menu rows asserted below come from that data
        // alone.
        TestSupport.loadData("stubs/sample-data/communities.json");
        mLocation = TestSupport.selectCommunity("sample-campground");
    }

    /**
     * Each call starts a new menu screen, so the drawer is rebuilt from the current sign-in state,
     * preferences and favourites.
     */
    private GridMenuActivity openMenu() {
        return ScreenSupport.open(new Intent(mContext, GridMenuActivity.class).putExtra("currentLocationParcel", mLocation));
    }

    /** A staff member (isAdmin, as AuthUIActivity stores it) with another favourite community. */
    private void signInStaff() {
        TestSupport.signIn("staff@example.com", "Sam Staff");
        mPrefs.edit().putBoolean("isAdmin", true).apply();
        // The favourite is keyed by community id under the signed-in user's record. This one is
        // true, so its community gets an entry.
        FirebaseUtils.getUserRef(mContext).child("community-favorites/river-resort").setValue(true);
        // This favourite is false. The expected list in entriesFollowTheUsersState has no entry
        // for it.
        FirebaseUtils.getUserRef(mContext).child("community-favorites/hidden-camp").setValue(false);
        TestSupport.idle();
    }

    @Test
    public void entriesFollowTheUsersState() {
        // Not signed in and no favourites: the list shows "Sign in" and "Add Favorite", with no
        // staff entry and no community entries.
        assertEquals(Arrays.asList("Main menu", "Change community", "Sign in", "My orders", "My agenda",
                "Notification settings", "Notifications", "App notification settings", "Add Favorite"),
                ScreenSupport.drawerEntries(openMenu()));

        signInStaff();
        // Marking the current community a favourite turns "Add Favorite" into "Remove Favorite" on
        // the next open.
        FirebaseUtils.getUserRef(mContext).child("community-favorites/sample-campground").setValue(true);
        // As staff, "Staff menu" comes first and "Sign out" replaces "Sign in". After these come
        // the favourite communities other than the current one.
        assertEquals(Arrays.asList("Staff menu", "Main menu", "Change community", "Sign out", "My orders",
                "My agenda", "Notification settings", "Notifications", "App notification settings",
                "Remove Favorite", "Riverbend RV Resort"),
                ScreenSupport.drawerEntries(openMenu()));
    }

    @Test
    public void entriesSwitchMenusAndCommunities() {
        signInStaff();
        GridMenuActivity menu = openMenu();

        ScreenSupport.clickDrawerEntry(menu, "Staff menu");
        // The clicked entry starts a new menu screen, and the test opens it from the intent
        // recorded on the old one.
        GridMenuActivity staffMenu = ScreenSupport.open(ScreenSupport.nextStarted(menu));
        assertEquals(Arrays.asList("Send Notification"), ScreenSupport.rows((RecyclerView) staffMenu.findViewById(R.id.gridview)));
        ScreenSupport.clickDrawerEntry(staffMenu, "Guest menu");
        GridMenuActivity guestMenu = ScreenSupport.open(ScreenSupport.nextStarted(staffMenu));
        assertEquals(Arrays.asList("Events", "Messages", "Maps", "Park Info"),
                ScreenSupport.rows((RecyclerView) guestMenu.findViewById(R.id.gridview)));

        // another favourite community becomes the current one
        ScreenSupport.clickDrawerEntry(guestMenu, "Riverbend RV Resort");
        GridMenuActivity riverMenu = ScreenSupport.open(ScreenSupport.nextStarted(guestMenu));
        // Switching communities updates both the stored id and the id FirebaseUtils reports.
        assertEquals("river-resort", mPrefs.getString("currentLocationID", null));
        assertEquals("river-resort", FirebaseUtils.getCampgroundLocationId(mContext));
        assertEquals(Arrays.asList("Events"), ScreenSupport.rows((RecyclerView) riverMenu.findViewById(R.id.gridview)));
        assertTrue(ScreenSupport.texts(riverMenu.getWindow().getDecorView()).contains("# Riverbend RV Resort"));

        ScreenSupport.clickDrawerEntry(riverMenu, "Change community");
        assertEquals(LocationSelector.class.getName(), ScreenSupport.nextStarted(riverMenu).getComponent().getClassName());
        assertTrue(riverMenu.isFinishing());
        // Choosing "Change community" clears both the stored id and the stored community JSON, and
        // closes the menu.
        assertNull(mPrefs.getString("currentLocationID", null));
        assertNull(mPrefs.getString("currentLocationJson", null));
    }

    /** A favourite community whose record has since gone is not opened, and nothing breaks. */
    @Test
    public void aFavouriteCommunityThatIsGoneIsNotOpened() {
        signInStaff();
        GridMenuActivity menu = openMenu();
        // The record is removed after the menu and its drawer were built, so the entry is still
        // listed when it is clicked.
        FirebaseUtils.getDatabaseRef(mContext).child("campground-locations/river-resort").removeValue();
        TestSupport.idle();
        // what the menu started on opening (the sign-in check) is not the entry's
        while (shadowOf(menu).getNextStartedActivity() != null) {
            TestSupport.idle();
        }

        ScreenSupport.clickDrawerEntry(menu, "Riverbend RV Resort");
        // Nothing was started, and the stored community stays the sample one.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("sample-campground", mPrefs.getString("currentLocationID", null));
    }
}
