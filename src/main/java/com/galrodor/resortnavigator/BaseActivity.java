package com.galrodor.resortnavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the menu and community-selector screens: the current community, the theme colours and
 * the navigation drawer, whose entries (DrawerAdapter) follow the user's state each time it opens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The current community: the "currentLocationParcel" extra, else the stored
     * currentLocationJson, else the app's default community (app_db_location) to be loaded.
     */
    protected CampgroundLocation mLocation;
    /**
     * Created in onCreate, so it is null until then. setActivityTheme must only be called after
     * onCreate.
     */
    protected StyleUtils su;
    /**
     * Set by a subclass before its setContentView; false leaves the drawer locked shut.
     */
    protected boolean drawerMenuEnabled = true;
    protected DrawerLayout drawerLayout;

    private DrawerAdapter mDrawerAdapter;
    /**
     * The adapter is handed this list once, so it is cleared and refilled in place and never
     * replaced. Each key is an entry kind or a community id. Each value holds "title", plus
     * "communityId" for community entries.
     */
    private final List<Map.Entry<String, Map<String, String>>> mDrawerEntries = new ArrayList<>();
    private ActionBarDrawerToggle mDrawerToggle;
    // Favourite communities arrive asynchronously; only those of the latest refresh are added.
    private int mDrawerGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is read before a subclass's onCreate continues, so subclasses can use mLocation
        // straight away.
        mLocation = getCurrentLocation();
        su = new StyleUtils(this);
    }

    private CampgroundLocation getCurrentLocation() {
        if (getIntent().hasExtra("currentLocationParcel")) {
            // An extra that is present but unparcels to null falls through to the stored
            // community.
            CampgroundLocation cLocation = getIntent().getParcelableExtra("currentLocationParcel");
            if (cLocation != null) {
                return cLocation;
            }
        }
        String json = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getString("currentLocationJson", null);
        if (json != null) {
            return new Gson().fromJson(json, CampgroundLocation.class);
        }
        // a single-community build starts with its own community, read from the database later
        CampgroundLocation defaultLocation = new CampgroundLocation();
        defaultLocation.setID(getString(R.string.app_db_location));
        return defaultLocation;
    }

    /**
     * Puts the layout inside the drawer layout and builds the drawer, now that the subclass has
     * said whether it wants one.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The drawer layout is inflated without a parent because it becomes the window's root. The
        // subclass layout is then attached inside drawer_content.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base_drawer, null);
        FrameLayout content = drawerLayout.findViewById(R.id.drawer_content);
        getLayoutInflater().inflate(layoutResID, content, true);
        super.setContentView(drawerLayout);

        // drawerMenuEnabled is read only here. With no drawer, mDrawerAdapter stays null, and
        // onPostCreate and onResume test for that.
        if (!drawerMenuEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        ListView drawerList = drawerLayout.findViewById(R.id.drawer_list);
        mDrawerAdapter = new DrawerAdapter(this, R.layout.list_item_drawer, mDrawerEntries);
        drawerList.setAdapter(mDrawerAdapter);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // refresh as the drawer starts to open
                if (newState != DrawerLayout.STATE_IDLE && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    refreshDrawerEntries();
                }
            }
        });
        // Entries are filled now so the first swipe already shows them.
        refreshDrawerEntries();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the subclass has set its toolbar by now; its home button becomes the drawer button
        if (mDrawerAdapter != null && getSupportActionBar() != null) {
            // Without a drawer or an action bar there is no toggle, and the home button falls
            // through to going back.
            mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sign-in, favourites or the community may have changed on another screen
        if (mDrawerAdapter != null) {
            refreshDrawerEntries();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When a toggle exists, it takes the home press to open or close the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // without a drawer (a sub-menu) the home button goes back
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reloads the theme colours and tints the status bar with the primary colour.
     */
    protected void setActivityTheme() {
        su.reloadColors(this);
        // A colour of 0 means none was loaded, so the status bar keeps the theme's colour.
        if (su.getColorPrimary() != 0) {
            getWindow().setStatusBarColor(su.getColorPrimary());
        }
    }

    /**
     * The entries that fit the user's state: the menus of the current community (staff or guest
     * for staff users), the community selector, sign in or out, orders, agenda and notification
     * settings for a user in a community, the app-wide notifications, the current community's
     * favourite toggle and the user's other favourite communities.
     */
    private void refreshDrawerEntries() {
        // The generation is bumped before the list is cleared. Database callbacks from earlier
        // refreshes then see a different number and add nothing.
        final int generation = ++mDrawerGeneration;
        mDrawerEntries.clear();

        SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        final String currentLocationId = prefs.getString("currentLocationID", null);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An anonymous guest counts as signed out and gets Login. Its uid is still non-null, so
        // orders, agenda and settings still appear.
        boolean signedIn = user != null && !user.isAnonymous();
        String uid = FirebaseAuth.getInstance().getUid();
        boolean selectorEnabled = Boolean.parseBoolean(getString(R.string.campground_selector_enable));

        if (currentLocationId != null) {
            if (isStaff(prefs)) {
                // Staff get the view opposite to their current default grid.
                if ("staff-menu".equals(prefs.getString("defaultGridView", "main-menu"))) {
                    addDrawerEntry(DrawerAdapter.GUEST_VIEW, getString(R.string.drawer_guest_view), null);
                } else {
                    addDrawerEntry(DrawerAdapter.STAFF_VIEW, getString(R.string.drawer_staff_view), null);
                }
            }
            // handled as a community entry: reopens the current community's main menu
            addDrawerEntry(DrawerAdapter.MAIN_MENU, getString(R.string.drawer_main_menu), currentLocationId);
        }
        if (selectorEnabled) {
            addDrawerEntry(DrawerAdapter.FIND_ANOTHER_RESORT, getString(R.string.drawer_change_community), null);
        }
        if (signedIn) {
            addDrawerEntry(DrawerAdapter.LOGOUT, getString(R.string.drawer_logout), null);
        } else {
            addDrawerEntry(DrawerAdapter.LOGIN, getString(R.string.drawer_login), null);
        }
        if (currentLocationId != null && uid != null) {
            addDrawerEntry(DrawerAdapter.ORDERS, getString(R.string.drawer_orders), null);
            addDrawerEntry(DrawerAdapter.AGENDA, getString(R.string.drawer_agenda), null);
            addDrawerEntry(DrawerAdapter.NOTIFICATION_SETTINGS, getString(R.string.drawer_notification_settings), null);
        }
        if (selectorEnabled) {
            addDrawerEntry(DrawerAdapter.NOTIFICATIONS, getString(R.string.drawer_item_notifications), null);
            if (uid != null) {
                addDrawerEntry(DrawerAdapter.NOTIFICATION_SYSTEM_SETTINGS,
                        getString(R.string.drawer_notification_system_settings), null);
            }
        }
        // The synchronous entries show now. Favourites are appended later by callbacks, each of
        // which notifies again.
        mDrawerAdapter.notifyDataSetChanged();

        if (selectorEnabled) {
            // the toggle updates the stored community, so it needs one
            addFavoriteCommunities(generation, currentLocationId, currentLocationId != null
                    && prefs.getString("currentLocationJson", null) != null
                    && getResources().getBoolean(R.bool.allow_location_favorite));
        }
    }

    /**
     * Reads the user's favourite communities (users/&lt;uid&gt;/community-favorites/&lt;id&gt; =
     * true): adds the current community's add or remove favourite entry when showToggle, then an
     * entry per other favourite, titled with its name from campground-locations.
     */
    private void addFavoriteCommunities(final int generation, final String currentLocationId,
                                        final boolean showToggle) {
        DatabaseReference userRef = FirebaseUtils.getUserRef(this);
        // Without a user reference there is neither a favourite toggle nor favourite communities.
        if (userRef == null) {
            return;
        }
        final DatabaseReference locationsRef = FirebaseUtils.getDatabaseRef(this).child("campground-locations");
        userRef.child("community-favorites").orderByValue().equalTo(true)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Results are dropped if the drawer was rebuilt while this read was
                        // pending.
                        if (generation != mDrawerGeneration) {
                            return;
                        }
                        if (showToggle) {
                            // showToggle implies currentLocationId is non-null.
                            if (dataSnapshot.hasChild(currentLocationId)) {
                                addDrawerEntry(DrawerAdapter.REMOVE_FROM_FAVORITES, getString(R.string.remove_favorite), null);
                            } else {
                                addDrawerEntry(DrawerAdapter.ADD_TO_FAVORITES, getString(R.string.add_favorite), null);
                            }
                            mDrawerAdapter.notifyDataSetChanged();
                        }
                        for (DataSnapshot favorite : dataSnapshot.getChildren()) {
                            final String communityId = favorite.getKey();
                            // The current community is already listed as the main menu entry.
                            if (communityId.equals(currentLocationId)) {
                                continue;
                            }
                            // One read per favourite. Entries are appended in the order the reads
                            // return, not in favourite order.
                            locationsRef.child(communityId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot locationSnapshot) {
                                    CampgroundLocation community = locationSnapshot.getValue(CampgroundLocation.class);
                                    // The generation is checked again because a refresh may happen
                                    // while the name loads. A community with no data is skipped.
                                    if (community != null && generation == mDrawerGeneration) {
                                        // The community id is used as the key, so the adapter
                                        // handles this as a community entry.
                                        addDrawerEntry(communityId, community.getName(), communityId);
                                        mDrawerAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private void addDrawerEntry(String key, String title, String communityId) {
        Map<String, String> values = new HashMap<>();
        values.put("title", title);
        if (communityId != null) {
            values.put("communityId", communityId);
        }
        // Entries are not deduplicated; the drawer order is the order of these calls.
        mDrawerEntries.add(new AbstractMap.SimpleEntry<>(key, values));
    }

    /**
     * A staff user holds one of the authorisation flags.
     */
    private static boolean isStaff(SharedPreferences prefs) {
        // Any single true flag makes the user staff.
        for (String flag : StringConstants.USER_AUTHORIZATION_ITEMS) {
            if (prefs.getBoolean(flag, false)) {
                return true;
            }
        }
        return false;
    }
}
