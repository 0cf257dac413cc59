/*
 * Shows the current campground's menu as a three-column grid. Items are read from the realtime
 * database node named by gridDbContext and filtered so each user sees only the items whose auth
 * list they satisfy. Listeners on the location record, the grid node, the user's message topics,
 * auth state and shared preferences all end in updateGridAdapter, which rebuilds the grid from the
 * shared gridMenuItems and userGroups state. setGridDBContext must run before getGridMenuItems,
 * because it picks the node the grid listener attaches to. Location updates also re-theme the
 * screen, and the favourite snackbar copies the chosen location's settings into preferences.
 */
package com.galrodor.resortnavigator.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GridMenuActivity extends BaseActivity {

    private static final String TAG = GridMenuActivity.class.getSimpleName();
    /**
     * Static, so the scroll state saved on pause outlives this instance and is shared by every
     * instance of this activity, submenus included.
     */
    private static Bundle mActivityState;
    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int REQUEST_LOCATION = 1106;
    private FirebaseAuth mAuth;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private Activity mContext;
    private RecyclerView mRecyclerView;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private DatabaseReference mLocationDatabase;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * True until the first onResume, so displayAd can tell the first display apart from a return
     * to this screen.
     */
    private Boolean mFirstRun = true;
    /**
     * Database child holding the grid items; setGridDBContext replaces this default with an extra,
     * the saved default or a submenu item's own context.
     */
    private String gridDbContext = "main-menu";
    /**
     * Set when the activity is opened for a gridMenuItem extra; it blanks the header image, takes
     * the title from the item and suppresses the favourite snackbar.
     */
    private boolean isSubMenu = false;
    /**
     * Keys of message topics whose users child contains the current uid; isAuthorized accepts an
     * item if any of its auth entries is in here.
     */
    private Set<String> userGroups = new HashSet<>();
    /**
     * Unfiltered items from the latest grid snapshot; entries can be null, so updateGridAdapter
     * skips those.
     */
    private ArrayList<GridMenuItem> gridMenuItems = new ArrayList<>();
    private SharedPreferences mSharedPref = null;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private DatabaseReference mLocationsRef;
    private ValueEventListener mLocationsListener;
    private ValueEventListener mGridListener;
    private ValueEventListener mGroupsListener;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        // The preferences must be open before setGridDBContext, which reads and writes
        // defaultGridView in them.
        mSharedPref = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        setGridDBContext();
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mAuth = FirebaseAuth.getInstance();
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);
        // Keeps this location subtree cached locally, so the listeners below can still fire from
        // cache while offline.
        mLocationDatabase.keepSynced(true);

        // Only the rationale case is handled here: if the permission is missing and a rationale is
        // due, an indefinite snackbar appears and its OK button sends the request. Otherwise
        // nothing is requested from this screen.
        if (getResources().getBoolean(R.bool.request_location)) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Snackbar.make(findViewById(R.id.coordinator_layout), R.string.fine_location_rationale,
                            Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Request the permission
                                    ActivityCompat.requestPermissions(mContext,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            REQUEST_LOCATION);
                                }
                            }).show();
                }
            }
        }

        // A signed-in, non-anonymous user gets AuthUIActivity started on top; with no user or an
        // anonymous one, the grid stays in front.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            if (!currentUser.isAnonymous()) {
                Intent intent = new Intent(mContext, AuthUIActivity.class);
                startActivity(intent);
            }
        }

        // A non-empty openURL extra opens the address in a view intent, on top of showing the
        // grid.
        if (getIntent().hasExtra("openURL")) {
            String openURL = getIntent().getExtras().getString("openURL");
            if (openURL != null) {
                if (!openURL.equals("")) {
                    Intent openwebsite = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
                    startActivity(openwebsite);
                }
            }
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.gridview);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 3));

        // If there's a menuItems extra, set up the adapter right away
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("menuItems")) {
                // Items passed in the intent show at once, before any database data arrives; the
                // next updateGridAdapter call replaces this adapter.
                ArrayList<GridMenuItem> menuItems = getIntent().getParcelableArrayListExtra("menuItems");
                if (!menuItems.isEmpty()) {
                    GridMenuAdapter adapter = new GridMenuAdapter(menuItems, mLocation, mContext);
                    mRecyclerView.setAdapter(adapter);
                }
            }
        }

        // Each listener finishes in updateGridAdapter, which always combines both sets, so the
        // order in which the callbacks arrive doesn't affect the result.
        getGridMenuItems();
        getUserGroups();

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                StyleUtils.debugText("key", key);

                // A write to currentLocationJson alone, which the favourite action makes, does not
                // rebuild the grid; a change to any other key does.
                if (!key.equals("currentLocationJson")) {
                    updateGridAdapter();
                }
            }
        };

        mSharedPref.registerOnSharedPreferenceChangeListener(listener);
        // An auth listener also fires once when it is added, so getUserGroups runs again here.
        // Each call removes the previous topics listener first, so only one stays attached.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                getUserGroups();
            }
        };
        mAuth.addAuthStateListener(mAuthListener);



        // The listener path is built from the current location's ID, so the location must already
        // carry an ID at this point.
        mLocationsRef = FirebaseUtils.getDatabaseRef(mContext).child("campground-locations").child(mLocation.getID());
        mLocationsListener = mLocationsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                // Each snapshot replaces the whole location object; when the node is missing,
                // getValue returns null and the previous location stays in use.
                mLocation = dataSnapshot.getValue(CampgroundLocation.class);
                if (mLocation != null) {
                    mLocation.setID(dataSnapshot.getKey());
                    // the record holds no favourite flag; the user's favourites are kept in prefs
                    mLocation.setFavorite(mSharedPref.getStringSet("communityFavorites", new HashSet<String>()).contains(mLocation.getID()));
                    FirebaseUtils.loadSelectedCampgroundParams(mLocation, mContext);
                    su.reloadColors(mContext);
                    setActivityTheme();
                    updateGridAdapter();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }


    /**
     * Attaches a lasting listener to the gridDbContext node. Each snapshot clears and refills
     * gridMenuItems in snapshot order, so deleted items drop out instead of piling up.
     */
    private void getGridMenuItems() {

        mGridListener = mLocationDatabase.child(gridDbContext).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                gridMenuItems.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    GridMenuItem gridItem = ds.getValue(GridMenuItem.class);
                    gridMenuItems.add(gridItem);
                }
                updateGridAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reloads the current user's topic memberships. The set is cleared before the uid check, so a
     * signed-out user loses group access at once. With no uid, the grid is refreshed straight away
     * using only the helper's check.
     */
    private void getUserGroups() {

        final String uid = mAuth.getUid();

        userGroups.clear();

        // The previous user's listener goes; each auth change adds at most one.
        if (mGroupsListener != null) {
            mLocationDatabase.child("messages-config/topics").removeEventListener(mGroupsListener);
            mGroupsListener = null;
        }

        if (uid != null) {

            mGroupsListener = mLocationDatabase.child("messages-config/topics").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Example: if the topic staff has users/{uid} for this uid, staff is added and
                    // items with auth [staff] become visible.
                    for (DataSnapshot topic : dataSnapshot.getChildren()) {

                        if (topic.child("users").hasChild(uid)) {
                            userGroups.add(topic.getKey());
                        }
                    }
                    updateGridAdapter();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        else {
            updateGridAdapter();
        }


    }

    /**
     * Builds a new adapter on every call instead of notifying the old one, so whatever the grid
     * shows always matches the latest items, groups and location. Example: items with auth [staff]
     * and [guest], with userGroups {staff} and the helper rejecting both, shows only the first.
     */
    private void updateGridAdapter() {

        List<GridMenuItem> filteredMenuItems = new ArrayList<>();

        for (final GridMenuItem item : gridMenuItems) {
            if (item != null) {

                if (isAuthorized(item.getAuth())) {
                    filteredMenuItems.add(item);
                }
            }
        }

        GridMenuAdapter adapter = new GridMenuAdapter(filteredMenuItems, mLocation, mContext);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * The helper's check comes first; topic membership is tried only if it refuses. auth must not
     * be null, because auth.size() is called. An empty list passes only when the helper accepts
     * it.
     */
    private boolean isAuthorized(List<String> auth) {

        if (ResortNavigatorUtils.isAuthorized(auth, mContext)) {
            return true;
        }

        for (int i = 0; i < auth.size(); i++) {

            if (userGroups.contains(auth.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Order of precedence: a gridDbContext extra, then the saved defaultGridView, then main-menu.
     * A gridMenuItem extra overrides all three. Example: an extra of staff-menu is saved, so later
     * launches without the extra also open the staff menu. Any other extra value is used only for
     * that launch.
     */
    @SuppressWarnings("ConstantConditions")
    private void setGridDBContext() {

        Bundle bundle = getIntent().getExtras();

        if (bundle != null && getIntent().hasExtra("gridDbContext")) {
            gridDbContext = getIntent().getStringExtra("gridDbContext");

            if (gridDbContext.equals("main-menu") || gridDbContext.equals("staff-menu")) {
                SharedPreferences.Editor sharedPrefsEditor = mSharedPref.edit();
                sharedPrefsEditor.putString("defaultGridView", gridDbContext);
                sharedPrefsEditor.apply();
            }
        } else {
            gridDbContext = mSharedPref.getString("defaultGridView", gridDbContext);
        }

        if (bundle != null) {

            // The drawer stays enabled unless the extras say otherwise; a submenu item always
            // turns it off below.
            drawerMenuEnabled = bundle.getBoolean("drawerMenuEnabled", true);

            if (getIntent().hasExtra("gridMenuItem")) {
                drawerMenuEnabled = false;
                GridMenuItem subMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                gridDbContext = subMenuItem.getDbContext();
                setTitle(subMenuItem.getName());
                isSubMenu = true;
            }
        }
    }

    /**
     * Runs on every location update, so the location must be non-null here. Color.parseColor
     * throws IllegalArgumentException on a colour string it cannot parse.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void setActivityTheme() {
        super.setActivityTheme();

        //image settings
        if (isSubMenu) {
            // A submenu passes no drawables, so no location image is requested for the header.
            ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) mContext.findViewById(R.id.expandedImage),
                    this, null, null);
        } else {
            ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) mContext.findViewById(R.id.expandedImage),
                    this, mLocation.getLocalDrawable(), mLocation.getDrawable());
        }

        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        su.setCollapsableToolbarAndBackground(mCollapsingToolbarLayout);
        mCollapsingToolbarLayout.setBackgroundColor(Color.parseColor(mLocation.getColorPrimary()));

        mCollapsingToolbarLayout.getRootView().setBackgroundColor(Color.parseColor(mLocation.getColorBackground()));

        //display title
        if (!mLocation.getDisplayName() && !isSubMenu) {
            mCollapsingToolbarLayout.setTitle(" ");
            findViewById(R.id.scrim_bottom).setVisibility(View.GONE);
            findViewById(R.id.scrim_top).setVisibility(View.GONE);

            //initialize ABL
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                boolean isShow = false;
                int scrollRange = -1;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The scroll range is read once, on the first callback, and kept for all later
                    // offsets.
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }
                    // Example: with a range of 300, an offset of -300 gives 0, so the fully
                    // collapsed bar shows the location name. Any other offset after that blanks
                    // the title again.
                    if (scrollRange + verticalOffset == 0) {
                        mCollapsingToolbarLayout.setTitle(mLocation.getName());
                        isShow = true;
                    } else if (isShow) {
                        mCollapsingToolbarLayout.setTitle(" ");
                        isShow = false;
                    }
                }
            });

        } else if (isSubMenu) {
            // For a submenu, the title comes from setTitle in setGridDBContext.
            mCollapsingToolbarLayout.setTitle(getTitle());
        } else {
            mCollapsingToolbarLayout.setTitle(mLocation.getName());
        }

        // Rechecked on every theme pass, so the favourite prompt can appear again after each
        // location update while the location is not a favourite.
        checkIsFavorite();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preference changes made while paused are not delivered; onResume re-registers the
        // listener and refreshes the grid to catch up.
        mSharedPref.unregisterOnSharedPreferenceChangeListener(listener);

        // A new bundle on each pause, so only the latest scroll position is kept.
        mActivityState = new Bundle();
        Parcelable state = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mActivityState.putParcelable(KEY_RECYCLER_STATE, state);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onResume() {
        super.onResume();

        mSharedPref.registerOnSharedPreferenceChangeListener(listener);
        updateGridAdapter(); //in case preferences changed while paused

        mAuth = FirebaseAuth.getInstance();

        // mFirstRun is true only on this instance's first resume and false on every later one.
        ResortNavigatorUtils.displayAd(findViewById(R.id.nested_scroll_view), gridDbContext, mLocationDatabase, this, mFirstRun);
        mFirstRun = false;

        // Restores the position from the last pause, so returning to the screen keeps the grid
        // where it was scrolled.
        if (mActivityState != null && !mActivityState.isEmpty()) {
            Parcelable state = mActivityState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listeners are removed from the same references they were added to. That holds only
        // because gridDbContext does not change after onCreate.
        mAuth.removeAuthStateListener(mAuthListener);
        mLocationsRef.removeEventListener(mLocationsListener);
        mLocationDatabase.child(gridDbContext).removeEventListener(mGridListener);
        if (mGroupsListener != null) {
            mLocationDatabase.child("messages-config/topics").removeEventListener(mGroupsListener);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty results array means the request was interrupted, so nothing is recorded.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0) {

                DatabaseReference userRef = FirebaseUtils.getUserRef(mContext);

                // When granted, a geofence is built for the current location, and
                // notificationPermissions is set to true for a signed-in user with a user
                // reference.
                boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {

                    SubscriptionGeofence subscriptionGeofence = new SubscriptionGeofence("currentGuest");
                    subscriptionGeofence.buildSubscriptionGeofence(mLocation.getID(), mContext);

                    // write to user database
                    if (userRef != null) {
                        userRef.child("notificationPermissions").setValue(true);
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Toast.makeText(mContext, getString(R.string.fine_location_denied, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                        // write to user database
                        if (userRef != null) {
                            userRef.child("notificationPermissions").setValue(false);
                        }
                    }
                }
            }
        }
    }

    private void checkIsFavorite() {

        // The resource is a string, and Boolean.parseBoolean accepts only "true" in any letter
        // case; any other value keeps the prompt off.
        if (!mLocation.getFavorite() && Boolean.parseBoolean(getString(R.string.campground_selector_enable))) {
            displayFavoriteSnackbar();
        }
    }

    private void displayFavoriteSnackbar() {

        // Shown only when the build allows favouriting and this is a top-level menu.
        if (getResources().getBoolean(R.bool.allow_location_favorite) && !isSubMenu) {

            // The editor is created now but used only if the action is tapped, and nothing is
            // committed until its apply call.
            SharedPreferences.Editor editor = mContext.getSharedPreferences("resort_navigator", MODE_PRIVATE).edit();
            if (!mLocation.getFavorite()) {

                String snackbarText = getString(R.string.location_favorite);
                // A custom duration of 10000 ms keeps the prompt on screen for ten seconds.
                int duration = 10000;
                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_layout), snackbarText, duration);

                snackbar.setActionTextColor(su.getColorAccent())
                        .setAction(R.string.add_favorite, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                FirebaseUser currentUser = mAuth.getCurrentUser();

                                // Any signed-in user, anonymous included, can favourite; with no
                                // user, the tap does nothing.
                                if (currentUser != null) {

                                    FirebaseUtils.setCommunityFavorite(mContext, mLocation.getID(), true, mLocation);

                                    mLocation.setFavorite(true);
                                    // currentLocationJson alone would not refresh the grid, but
                                    // the colour and other keys written here do trigger the
                                    // preference listener when applied.
                                    editor.putString("currentLocationJson", new Gson().toJson(mLocation));
                                    editor.putString("campgroundTimeZone", mLocation.getTimeZone());
                                    editor.putString("currentLocationID", mLocation.getID());
                                    editor.putInt("colorAccent", Color.parseColor(mLocation.getColorAccent()));
                                    editor.putInt("colorBackground", Color.parseColor(mLocation.getColorBackground()));
                                    editor.putInt("colorPrimary", Color.parseColor(mLocation.getColorPrimary()));

                                    // The optional colours are written only when set, so an empty
                                    // value leaves the previously stored colour in place.
                                    if (!TextUtils.isEmpty(mLocation.getColorHighlightedText())) {
                                        editor.putInt("colorHighlightedText", Color.parseColor(mLocation.getColorHighlightedText()));
                                    }

                                    if (!TextUtils.isEmpty(mLocation.getColorIcon())) {
                                        editor.putInt("colorIcon", Color.parseColor(mLocation.getColorIcon()));
                                    }

                                    editor.putString("iconSet", mLocation.getIconSet());

                                    editor.apply();
                                }
                            }
                        }).show();
            }
        }
    }
}
