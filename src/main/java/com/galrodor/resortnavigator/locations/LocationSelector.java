/*
 * Lets the user pick a campground from a Firebase list, shown either as a scrolling list or as map
 * markers. onCreate sets a default position and sort from resources, resets the stored theme
 * colors, and handles location permission. It then starts three database reads: ads and user
 * favorites are read once, and listed locations stay subscribed. Each read rebuilds the adapter
 * through updateAdapter. The static lists allLocations and filteredLocations are shared by the
 * list, the search filter and the map. The filter refills filteredLocations in place, and a later
 * device fix re-sorts by distance through fillLocations.
 */
package com.galrodor.resortnavigator.locations;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.LocationAd;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LocationSelector extends BaseActivity implements OnMapReadyCallback {
    /**
     * Sorted list of every listed location, null until the first snapshot from getLocationList
     * arrives; updateAdapter draws nothing while it is null.
     */
    private static List<CampgroundLocation> allLocations;
    /**
     * Subset currently shown by the adapter and by the map markers; it is cleared and refilled in
     * place rather than reassigned, so every reader of this field sees the same list.
     */
    private static List<CampgroundLocation> filteredLocations = new ArrayList<>();
    /**
     * Unexpired ads in random order, null until the ads snapshot arrives and passed to each new
     * adapter as it stands.
     */
    private static List<LocationAd> locationAds;
    /**
     * Reference point for distance sorting and for the initial map center; it starts at the
     * resource defaults and is replaced by a device fix when one exists. A new Location has time
     * 0, which getLocation treats as stale.
     */
    private static Location mLocation = new Location("");
    /**
     * Keys of the locations the user marked as favorites, replaced as a whole on each favorites
     * read.
     */
    private static Set<String> mFavoriteLocations = new HashSet<>();
    private RecyclerView mRecyclerView;
    private LocationSelectorAdapter mLocationAdapter;
    /**
     * Either the sort named in resources or "location"; any value other than "location" sorts by
     * name.
     */
    private String mLocationSort;
    private LocationSelector mContext;
    /**
     * Set only when a real device fix replaces the default; it enables the my-location layer and
     * changes how addMarkers frames the camera.
     */
    private boolean usingUsersLocation = false;
    private GoogleMap mGoogleMap;
    /**
     * True while the map is shown instead of the list; addMarkers does nothing while it is false.
     */
    private boolean mViewMap = false;
    /** The lasting list query and its listener, removed when the screen is destroyed. */
    private Query mLocationQuery;
    private ValueEventListener mLocationListener;

    /**
     * Builds the views, then starts permission handling and the database loads; the map view
     * starts hidden and an icon toggles between list and map.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set the default location and sort order
        final DatabaseReference mDatabase = FirebaseUtils.getDatabaseRef(this);
        // The default coordinates must parse as doubles, or Double.parseDouble throws here before
        // the activity is set up.
        mLocation.setLatitude(Double.parseDouble(getString(R.string.campground_selector_default_lat)));
        mLocation.setLongitude(Double.parseDouble(getString(R.string.campground_selector_default_long)));
        mLocationSort = getString(R.string.location_sort);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selector);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mRecyclerView = findViewById(R.id.recycler_view);
        // The map fragment's view height is set by the app bar offset listener below, so the map
        // fills the space left under the bar and search row.
        final SupportMapFragment mapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map));
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // Raises the app bar above its sibling views in the parent's drawing order.
        appBarLayout.bringToFront();

        ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) mContext.findViewById(R.id.expandedImage), LocationSelector.this, "header", "header");

        // Set the default theme colors
        SharedPreferences.Editor editor = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit();
        // Writes the app's own colors over whatever theme colors were stored earlier, before
        // reloadColors is called on them; highlighted text reuses the accent color.
        editor.putInt("colorPrimary", getResources().getColor(R.color.app_colorPrimary));
        editor.putInt("colorBackground", getResources().getColor(R.color.app_background));
        editor.putInt("colorAccent", getResources().getColor(R.color.app_colorAccent));
        editor.putInt("colorHighlightedText", getResources().getColor(R.color.app_colorAccent));
        editor.putInt("colorIcon", Color.WHITE);
        editor.apply();
        su.reloadColors(this);

        // get the collapsable toolbar, and set its background
        final CollapsingToolbarLayout mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        su.setCollapsableToolbarAndBackground(mCollapsingToolbarLayout);

        // find the window size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        final LinearLayout searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        // Full display height in pixels, read once; the offset listener subtracts from it to size
        // the map.
        final int height = displaymetrics.heightPixels;
        // When true the resort name stays in the toolbar; when false it appears only while the
        // toolbar is fully collapsed and the scrims are hidden.
        final boolean alwaysDisplayName = Boolean.parseBoolean(getString(R.string.selector_display_name));

        // set the collapsing toolbar title
        mCollapsingToolbarLayout.setTitle(alwaysDisplayName ? getString(R.string.resort_name) : " ");

        // if we will not always display the title, then turn off the scrims
        if (!alwaysDisplayName) {
            findViewById(R.id.scrim_bottom).setVisibility(View.GONE);
            findViewById(R.id.scrim_top).setVisibility(View.GONE);
        }

        // resize the map as the app bar moves, and determine if we should show the header title
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Remembers whether the collapsed title is set, so the blank title is written only on
            // leaving the collapsed state rather than on every offset change.
            boolean isShow = false;
            // The total scroll range is read on the first callback, with -1 marking it as not yet
            // known.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // update the size of the map
                int appBarHeight = appBarLayout.getHeight();
                int searchHeight = searchLayout.getHeight();
                // verticalOffset is 0 when expanded and negative while collapsing, so the map
                // grows as the bar collapses. Example: height 2000, search row 150, app bar 600
                // gives 1250 expanded, and 1650 at offset -400.
                int mapHeight = height - searchHeight - appBarHeight - verticalOffset;
                ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
                params.height = mapHeight;
                mapFragment.getView().setLayoutParams(params);

                // show the title only while the toolbar is fully collapsed
                if (!alwaysDisplayName) {
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }
                    // Fully collapsed when the offset equals minus the scroll range, for example
                    // range 450 and offset -450.
                    if (scrollRange + verticalOffset == 0) {
                        mCollapsingToolbarLayout.setTitle(getString(R.string.resort_name));
                        isShow = true;
                    } else if (isShow) {
                        mCollapsingToolbarLayout.setTitle(" ");
                        isShow = false;
                    }
                }
            }
        });

        // check for permission to location
        if (ActivityCompat.checkSelfPermission(LocationSelector.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            if (ActivityCompat.shouldShowRequestPermissionRationale(LocationSelector.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The snackbar stays until acted on; tapping OK sends the same permission request,
                // code 0, as the branch below.
                Snackbar.make(findViewById(R.id.coordinator_layout), R.string.location_permission_rationale,
                                Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(mContext,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                            }
                        })
                        .show();
            } else {

                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the request
                // previously and ticked the 'Don't ask again' checkbox.
                ActivityCompat.requestPermissions(LocationSelector.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        } else {
            // Permission is already held, so the position is read now; otherwise getLocation runs
            // from onRequestPermissionsResult.
            getLocation();
        }

        // if the intent has an "openURL" extra, then open the URL
        if (getIntent().hasExtra("openURL")) {
            Bundle extras = getIntent().getExtras();
            String startPage = extras.getString("openURL");
            // A null or empty value is ignored; any other value is opened with ACTION_VIEW by
            // whatever app handles that URI.
            if (startPage != null && !startPage.equals("")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(startPage)));
            }
        }

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // All three loads run asynchronously and each may call updateAdapter first. updateAdapter
        // does nothing until allLocations is set, so the later callbacks bring in the ads and
        // favorites as they arrive.
        getLocationSelectorAds(mDatabase);
        getLocationList(mDatabase);
        getLocationFavorites();
        final ImageView viewSelector = findViewById(R.id.view_selector);
        // The list is shown first; the map view stays hidden until the toggle is tapped.
        mapFragment.getView().setVisibility(View.GONE);
        viewSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewMap = !mViewMap;
                if (mViewMap) {
                    mRecyclerView.setVisibility(View.GONE);
                    mapFragment.getView().setVisibility (View.VISIBLE);
                    // getMapAsync runs on every switch to the map, and onMapReady then stores the
                    // map and adds markers. The addMarkers call below covers the case where the
                    // map is already stored.
                    mapFragment.getMapAsync(mContext);
                    // The icon always shows the view the next tap will switch to.
                    viewSelector.setImageDrawable(getResources().getDrawable(R.drawable.baseline_list_white_24));
                    addMarkers();
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mapFragment.getView().setVisibility (View.GONE);
                    viewSelector.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_white_36dp));
                }

            }
        });
    }

    /**
     * Called from each list snapshot, so the query listener is registered again every time the
     * location list changes.
     */
    private void createFilter () {
        final SearchView searchView = findViewById(R.id.search_filter);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reads the query text lower-cased in the default locale and keeps a location when
                // its name, city or state contains it; a null field never matches. Example: "lake"
                // keeps "Pine Lake" and a location in the city "Lakeview".
                String text = searchView.getQuery().toString().toLowerCase(Locale.getDefault());
                StyleUtils.debugText("text", text);
                filteredLocations.clear();
                // Empty text restores every location in its sorted order.
                if (text.length() == 0) {
                    filteredLocations.addAll(allLocations);
                } else {
                    for (CampgroundLocation campgroundLocation : allLocations) {
                        if ((campgroundLocation.getName() != null && campgroundLocation.getName().toLowerCase(Locale.getDefault()).contains(text))					||
                                (campgroundLocation.getCity() != null && campgroundLocation.getCity().toLowerCase(Locale.getDefault()).contains(text))			||
                                (campgroundLocation.getState() != null && campgroundLocation.getState().toLowerCase(Locale.getDefault()).contains(text))) {
                            filteredLocations.add(campgroundLocation);
                        }
                    }
                }
                StyleUtils.debugText("filteredLocations.size", filteredLocations.size());
                // The adapter exists by now, since getLocationList calls updateAdapter with
                // allLocations set before it calls createFilter.
                mLocationAdapter.notifyDataSetChanged();
                addMarkers();
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    AppBarLayout mAppBarLayout = findViewById(R.id.app_bar_layout);
                    // Collapses the app bar when the search box gains focus, leaving more room for
                    // the results.
                    mAppBarLayout.setExpanded(false);
                }
            }
        });
    }

    private void getLocationSelectorAds(final DatabaseReference mDatabase) {
        // keepSynced keeps a local copy of the node up to date, so the single read below can be
        // answered from the cache.
        mDatabase.child("location-selector-ads").keepSynced(true);
        Query query = mDatabase.child("location-selector-ads");
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // reset the adapter ads
                locationAds = new ArrayList<>();

                // get the current time
                double date = (double) System.currentTimeMillis();

                // if there are location selector ads, get them
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    LocationAd locationAd = postSnapshot.getValue(LocationAd.class);

                    // if the ad has not expired or if there is no end date, show the ad
                    if (locationAd.getEndDate() == null || locationAd.getEndDate() == 0 || locationAd.getEndDate() > date) {
                        locationAds.add(locationAd);
                    }
                }

                // randomize the campground ad locations
                if (locationAds.size() > 0) {
                    // Shuffled once per load, so the ad order can differ between visits.
                    Collections.shuffle(locationAds);
                }

                // Has no effect if the location list has not arrived yet; the later list callback
                // builds the adapter with these ads.
                updateAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // Read once; later changes to the ads are not picked up while this screen is open.
        query.addListenerForSingleValueEvent(postListener);
    }

    private void getLocationFavorites() {
        // When the user reference is null, favorites are not read and the static set keeps what it
        // held before.
        DatabaseReference mDatabase = FirebaseUtils.getUserRef(mContext);
        if (mDatabase != null) {
            mDatabase.child("community-favorites").keepSynced(true);
            // Only children whose value is exactly true count as favorites.
            Query query = mDatabase.child("community-favorites").orderByValue().equalTo(true);
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // reset the favorite locations
                    mFavoriteLocations = new HashSet<>();

                    // if there are favorite locations for the user, then add the ids to the set
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        // Keys are location IDs, the same node keys that getLocationList assigns
                        // with setID.
                        mFavoriteLocations.add(postSnapshot.getKey());
                    }

                    // store the changes to the local datastore
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).edit();
                    // Saves the set under communityFavorites in the same preferences file that
                    // holds the theme colors.
                    editor.putStringSet("communityFavorites", mFavoriteLocations);
                    editor.apply();

                    // update the adapter to show image favorite icons
                    updateAdapter();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            query.addListenerForSingleValueEvent(postListener);
        }
    }

    private void getLocationList(final DatabaseReference mDatabase) {
        mDatabase.child("campground-locations").keepSynced(true);
        // Only locations with listed == true are fetched. This listener stays attached until the
        // screen is destroyed, so every change re-sorts the list and rebuilds it with the current
        // filter text discarded.
        Query query = mDatabase.child("campground-locations").orderByChild("listed").equalTo(true);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<CampgroundLocation> locations = new ArrayList<>();
                filteredLocations.clear();
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    StyleUtils.debugText("postSnapshot", postSnapshot.getKey());
                    CampgroundLocation restPark = postSnapshot.getValue(CampgroundLocation.class);
                    // The ID comes from the node key, not from the stored fields, so it matches
                    // the favorites keys.
                    restPark.setID(postSnapshot.getKey());
                    locations.add(restPark);
                }

                // get the most recent locations and sort them
                allLocations = sortLocations(locations, mLocation.getLatitude(), mLocation.getLongitude());
                filteredLocations.addAll(allLocations);

                // update the adapter
                updateAdapter();

                // get the filter text from the search bar
                createFilter();

                // Redraws markers from the new list when the map is visible.
                addMarkers();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        mLocationQuery = query;
        // addValueEventListener returns the listener it was given, which is kept so onDestroy can
        // detach it.
        mLocationListener = query.addValueEventListener(postListener);
    }

    @Override
    protected void onDestroy() {
        // Only the list listener stays attached; the ad and favorites reads are single reads and
        // end by themselves.
        mLocationQuery.removeEventListener(mLocationListener);
        super.onDestroy();
    }

    /**
     * Builds a fresh adapter from the current static state, so whichever load finishes last leaves
     * the adapter with all data that has arrived.
     */
    private void updateAdapter() {

        // update the adapter with the ads and the favorite locations
        if (allLocations != null) {
            mLocationAdapter = new LocationSelectorAdapter(mContext, filteredLocations, mLocation, locationAds, mFavoriteLocations);
            mRecyclerView.setAdapter(mLocationAdapter);
        }
    }

    private List<CampgroundLocation> sortLocations (List<CampgroundLocation> locations, final double latitude, final double longitude) {

        // assign compare to a default compare for sorting by name
        Comparator<CampgroundLocation> compare = new Comparator<CampgroundLocation>() {
            @Override
            public int compare(CampgroundLocation lhs, CampgroundLocation rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        };
        // The header label names the sort mode in use.
        TextView text = findViewById(R.id.nearest_resorts);

        // redefine compare to sort by location
        if (mLocationSort.equals("location")) {
            compare = new Comparator<CampgroundLocation>() {
                @Override
                public int compare(CampgroundLocation lhs, CampgroundLocation rhs) {
                    // distanceBetween writes the distance in meters into index 0 and bearings into
                    // indices 1 and 2. Both distances are recomputed on every comparison: a
                    // location 5000 m away sorts before one 12000 m away.
                    float[] firstResult = new float[3];
                    Location.distanceBetween(latitude, longitude, lhs.getLatitude(), lhs.getLongitude(), firstResult);
                    Float first = firstResult[0];
                    float[] secondResult = new float[3];
                    Location.distanceBetween(latitude, longitude, rhs.getLatitude(), rhs.getLongitude(), secondResult);
                    Float second = secondResult[0];
                    return first.compareTo(second);
                }
            };
            text.setText(getString(R.string.campground_selector_nearest_parks));
        } else {
            text.setText(getString(R.string.campground_selector_alpha_communities));
        }

        // sort the campgrounds using compare
        Collections.sort(locations, compare);
        return locations;
    }

    /**
     * Runs before allLocations exists when the fix arrives before the list. The adapter null check
     * skips that case, and getLocationList then sorts with the updated mLocation.
     */
    private void fillLocations () {
        if (mLocationAdapter != null) {
            // Re-sorts allLocations in place by the newest position and passes it, with the
            // position, to the existing adapter.
            mLocationAdapter.updateData(sortLocations(allLocations, mLocation.getLatitude(), mLocation.getLongitude()), mLocation);
        }
    }

    private void getLocation() {
        // Either fine or coarse permission is enough to read the network provider.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // A cached network fix becomes the starting position and switches the sort to
            // distance.
            if (locationManager != null && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                mLocationSort = "location";
                usingUsersLocation = true;
            }
            // if the location is older than 10 minutes, request a new location
            if (locationManager != null && (mLocation.getTime() + 600000) < (Calendar.getInstance().getTimeInMillis())) {
                LocationListener locationListener = new LocationListener() {
                    public void onLocationChanged(final Location location) {
                        if (location != null) {
                            mLocation = location;
                            mLocationSort = "location";
                            usingUsersLocation = true;
                        }
                        // Only the first update is used; removing the listener stops further
                        // updates.
                        locationManager.removeUpdates(this);
                        // Runs even when the update is null, re-sorting with the position already
                        // held.
                        fillLocations();
                    }
                    public void onStatusChanged(String provider, int status, Bundle extras) { }
                    public void onProviderEnabled(String provider) { }
                    public void onProviderDisabled(String provider) { }
                };
                // Zero minimum time and distance ask for the first update as soon as the provider
                // has one.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            } else {
                // The cached fix is recent enough, so the list is re-sorted by it right away.
                fillLocations();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the result; getLocation checks permission again, so a denial changes
        // nothing.
        getLocation();
    }

    private void addMarkers() {
        if (mViewMap && mGoogleMap != null) {
            // Clears and redraws all markers on each call, so they always match filteredLocations.
            mGoogleMap.clear();
            LatLng myLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            LatLngBounds.Builder builder = LatLngBounds.builder();
            if (filteredLocations.size() > 0) {
                for (CampgroundLocation campgroundLocation : filteredLocations) {
                    LatLng latLng = new LatLng(campgroundLocation.getLatitude(), campgroundLocation.getLongitude());
                    builder.include(latLng);
                    mGoogleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(campgroundLocation.getName())
                    ).setTag(campgroundLocation);
                }
                // A boolean resource decides whether the camera is fitted to the markers.
                if (getResources().getBoolean(R.bool.map_in_bounds)) {
                    LatLngBounds bounds = builder.build();
                    // The camera fits the markers unless the user's real position already lies
                    // inside their bounds; then it keeps the view centered by onMapReady.
                    if (!(bounds.contains(myLatLng) && usingUsersLocation)) {
                        // 150 pixels of padding keep edge markers away from the map border.
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
                    }
                }
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // Center the map on the current location.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                mLocation.getLatitude(),
                mLocation.getLongitude()
        ), 6.0f));

        LocationSelectorMapInfoWindow infoWindowAdapter = new LocationSelectorMapInfoWindow(this);
        mGoogleMap.setInfoWindowAdapter(infoWindowAdapter);
        addMarkers();
        if (usingUsersLocation) {
            // usingUsersLocation is set only after getLocation has confirmed a location
            // permission.
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // This local shadows the mLocation field and holds the tapped marker's location.
                final CampgroundLocation mLocation = (CampgroundLocation) marker.getTag();
                FirebaseUtils.loadSelectedCampgroundParams(mLocation, mContext);
                Intent startCampground;
                // A businessOnly value of true opens the detail screen; null or false opens the
                // grid menu.
                if (mLocation.getBusinessOnly() != null && mLocation.getBusinessOnly()) {
                    startCampground = new Intent(mContext, ItemDetailActivity.class);
                } else {
                    startCampground = new Intent(mContext, GridMenuActivity.class);
                }
                FirebaseUtils.logViewItemEvent("open_location", mLocation.getID(), mContext, mLocation.getID());
                // putExtra only accepts it as a Parcelable or Serializable value, so
                // CampgroundLocation must be one of these.
                startCampground.putExtra("currentLocationParcel", mLocation);
                mContext.startActivity(startCampground);
            }
        });
    }
}
