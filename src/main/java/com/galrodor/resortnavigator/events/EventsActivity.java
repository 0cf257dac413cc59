/*
 * Shows a two-page tabbed list of events read from the current location's database, with an
 * add-event button and a filter menu. onCreate takes a title and tab definitions from the intent
 * or saved state, reads the event config flags and wires a ViewPager whose adapter creates one
 * PlaceholderFragment per page. Each fragment waits for its location, favorites and RSVP loads to
 * count down before building an EventAdapter; their results sit in static maps keyed by the event
 * path, such as "events-resort", which both pages share. The filter lives in the static fi: a page
 * change resets it, and FilterDialog's onComplete replaces it and rebuilds the current page
 * through updateAdapter.
 */
package com.galrodor.resortnavigator.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides user with a list of resort related events for this campground.
 *
 */
public class EventsActivity extends AppCompatActivity implements FilterDialog.OnCompleteListener {


    private static final String TAG = "EventsActivity";

    /**
     * Filter state read by every fragment's updateAdapter. It is static, so it outlives a single
     * activity instance. It starts with only "hidden" = "false" and is replaced on each page
     * change and in onComplete.
     */
    private static FilterItems fi = new FilterItems();

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * Id of the last selected tab; starts as "resort". Each page's fragment builds its "events-"
     * database path and picks its recycler view from its own tab id, not from this one.
     */
    private static String tab = "resort";

    /**
     * Passed unchanged to every EventAdapter the fragments build.
     */
    private static Boolean allowMemberEvents = false;


    /**
     * Campground locations keyed by database key, filled by each fragment's locations read. It is
     * static so both pages share it; a later read overwrites entries with the same key.
     */
    private static Map<String, Location> inCampgroundLocations = new HashMap<>();
    /**
     * For each event path, the set of event keys the user marked as favorite. An entry is replaced
     * wholesale each time that path's favorites listener fires.
     */
    private static Map<String, Set<String>> userFavorites = new HashMap<>();
    /**
     * For each event path, a map from event key to the user's attending flag.
     */
    private static Map<String, Map<String, Boolean>> userRSVPs = new HashMap<>();
    /**
     * Tab definitions: index 0 supplies page 0's title and id, and index 1 supplies page 1's. They
     * are saved and restored under "itemDetailParcelable".
     */
    private ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Static so the static PlaceholderFragment can build queries from it; asyncsCompleted and
     * updateAdapter depend on onCreate having set it.
     */
    private static DatabaseReference mLocationDatabase;
    /**
     * Both flags default to false, so the add button stays hidden until the config read turns one
     * on.
     */
    private Boolean userCreatedEventTab1 = false;
    private Boolean userCreatedEventTab2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        if (savedInstanceState != null) {
            // Restores the tabs first; intent extras read below replace them when present.
            tabs = savedInstanceState.getParcelableArrayList("itemDetailParcelable");
        }

        final Activity context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("menuName")) {
                getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
            }
            if (getIntent().hasExtra("itemTabs")) {
                ArrayList<Tab> passedInTabs = getIntent().getParcelableArrayListExtra("itemTabs");
                if (passedInTabs != null) {
                    tabs = passedInTabs;
                    // The first passed-in tab becomes the last selected tab only when it has an
                    // id; otherwise the previous static value is kept.
                    tab = tabs.get(0) != null && tabs.get(0).getId() != null ? tabs.get(0).getId() : tab;
                }
            }
        }

        // Database root for the current location; both pages read their "events-" paths under it.
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);

        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        //Show the add event button only when user created events are enabled in the config.
        FirebaseUtils.getDatabaseLocationRef(this).child("config").child("events").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A flag the config does not contain keeps its false default.
                if (dataSnapshot.hasChild("userCreatedEventTab1")) {
                    userCreatedEventTab1 = dataSnapshot.child("userCreatedEventTab1").getValue(Boolean.class);
                }
                if (dataSnapshot.hasChild("userCreatedEventTab2")) {
                    userCreatedEventTab2 = dataSnapshot.child("userCreatedEventTab2").getValue(Boolean.class);
                }

                // Only the first tab's flag decides the button's first state, because page 0 is
                // the page shown first; onPageSelected switches flags afterwards.
                if (userCreatedEventTab1) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(styleUtils.getColorPrimary()));
                    Drawable drawable = fab.getDrawable();
                    // mutate() gives this button its own drawable state, so the color filter does
                    // not also change other users of the same image resource.
                    drawable.mutate().setColorFilter(styleUtils.getColorAccent(), PorterDuff.Mode.SRC_ATOP);
                    fab.setImageDrawable(drawable);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent addEvent = null;
                            // The form activity is named by a string resource and resolved by
                            // reflection at click time.
                            String addEventActivityString = context.getString(R.string.activity_new_event_form);
                            try {
                                addEvent = new Intent(getBaseContext(), Class.forName(addEventActivityString));
                                // The form receives both flags and the tab list, so it can offer
                                // only the tabs that accept user-created events.
                                addEvent.putExtra("userCreatedEventTab1", userCreatedEventTab1);
                                addEvent.putExtra("userCreatedEventTab2", userCreatedEventTab2);
                                addEvent.putParcelableArrayListExtra("itemTabs", EventsActivity.this.tabs);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }

                            startActivity(addEvent);

                        }
                    });
                    fab.show();
                } else {
                    fab.hide();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        });


        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        getSharedPreferences("resort_navigator", MODE_PRIVATE);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching pages discards any filter, so the next dialog opens with defaults and
                // the rebuilt list is unfiltered.
                fi = new FilterItems();

                // Page 0 shows the add button by the first tab's user-created-event flag, every
                // other position by the second's.
                if (position != 0) {
                    tab = "local";
                    if (userCreatedEventTab2) {
                        fab.show();
                    } else {
                        fab.hide();
                    }
                } else {
                    tab = "resort";
                    if (userCreatedEventTab1) {
                        fab.show();
                    } else {
                        fab.hide();
                    }

                }

                //Update recycler on the adapter.
                PlaceholderFragment pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container +":"+ mViewPager.getCurrentItem());
                // FragmentPagerAdapter tags each page's fragment "android:switcher:<container
                // id>:<position>", and the line above rebuilds that tag to find the current page.
                // The adapter is rebuilt only after the fragment's view has assigned its recycler,
                // and with the reset filter it uses the four-week unfiltered query.
                if(pf.isRecyclerCreated()) {
                    pf.updateAdapter();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        styleUtils.setTabLayout(tabLayout);

        // Tab labels come from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        ResortNavigatorUtils.displayAd(mViewPager, "events", mLocationDatabase, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like Back.
            onBackPressed();
            return true;
        }
        else if ( item.getItemId() == R.id.action_filter){
            FragmentManager fm = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            // The current filter goes to the dialog through its arguments, and the dialog returns
            // the updated one through onComplete.
            bundle.putParcelable("fi", fi);
            FilterDialog filterDialog = new FilterDialog();
            filterDialog.setArguments(bundle);
            filterDialog.show(fm, "Filter Dialog");

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onComplete(FilterItems filters) {
        // Stores the new filter and rebuilds only the visible page's list. The other page picks up
        // fi when it is selected, but the reset there clears it.
        fi = filters;
        PlaceholderFragment pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container +":"+ mViewPager.getCurrentItem());
        pf.updateAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same key that onCreate reads back.
        outState.putParcelableArrayList("itemDetailParcelable", tabs);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The filter item opens the FilterDialog (onOptionsItemSelected).
        getMenuInflater().inflate(R.menu.menu_events, menu);
        return true;
    }

    /**
     * Supplies the two page fragments and their tab titles from the activity's tabs list.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 become section numbers 1 and 2; newInstance maps them back to tab
            // indexes.
            return PlaceholderFragment.newInstance(position + 1, tabs);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Resource titles are defaults that the passed-in tab titles replace when those tabs
            // exist.
            String tab1 = getString(R.string.title_section_events_tab1);
            String tab2 = getString(R.string.title_section_events_tab2);

            if(tabs.size() > 0) tab1 = tabs.get(0).getTitle();
            if(tabs.size() > 1) tab2 = tabs.get(1).getTitle();

            // An empty second title hides the whole tab strip; the pager still holds both pages.
            if(tab2.isEmpty()){
                findViewById(R.id.tabs).setVisibility(View.GONE);
            }

            switch (position) {
                case 0:
                    return tab1;
                case 1:
                    return tab2;
            }
            // Any position outside 0 and 1 gets no title.
            return null;
        }
    }

    /**
     * One events page: builds the path "events-<tab id>", joins three async loads with the
     * totalAsyncs countdown, then shows an EventAdapter; updateAdapter rebuilds that adapter from
     * the current filter.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Only the field matching mTab is ever set for a given fragment; the other stays null.
         */
        private RecyclerView mResortRecyclerView;
        private RecyclerView mLocalRecyclerView;
        private static final String ARG_SECTION_CONTEXT = "section_context";
        private CampgroundLocation cLocation;
        private Activity mActivity;
        /**
         * Countdown of the locations, favorites and RSVP loads. Each callback decrements it. With
         * no signed-in user, onCreateView subtracts 2 at once, so the single locations callback
         * takes it from 1 to 0.
         */
        private int totalAsyncs = 3;
        private String mTab;
        private Query mFavoritesQuery, mRSVPQuery;
        private ValueEventListener mFavoritesListener, mRSVPListener;

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber, ArrayList<Tab> tabs) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Section 1 maps to index 0 and section 2 to index 1; zero or negative maps to index
            // 0.
            int section = sectionNumber > 0 ? sectionNumber - 1 : 0;
            // Uses the tab id for this section; a section with no passed-in tab (a community with
            // one tab) falls back below.
            if(tabs != null && tabs.size() > section && tabs.get(section) != null){
                args.putString(ARG_SECTION_CONTEXT, tabs.get(section).getId());
            } else{
                // For example, with one passed-in tab, section 2 gets "local" and section 1 uses
                // that tab's id.
                args.putString(ARG_SECTION_CONTEXT, sectionNumber == 2 ? "local" : "resort");
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The activity is kept for the adapters built later in async callbacks.
            mActivity = getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_events, container, false);

            //Add a disclaimer to the page regarding dates and times since we will be initially displaying them in 'event location' time
            SharedPreferences preferences = rootView.getContext().getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            // Stored by other screens as JSON. Without it, cLocation stays null, locationId stays
            // empty, and the time zone disclaimer keeps its layout text.
            String currentLocationJson = preferences.getString("currentLocationJson",null);
            String locationId = "";
            if (currentLocationJson != null) {
                Gson gson = new Gson();
                cLocation = gson.fromJson(currentLocationJson, CampgroundLocation.class);
                locationId = cLocation.getID();
                String disclaimerText = getString(R.string.snackbar_time_zone, cLocation.getName());
                TextView disclaimer = (TextView) rootView.findViewById(R.id.timezone_disclaimer);
                disclaimer.setText(disclaimerText);
            }

            final RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));


            //Get events.
            String context = "resort";
            if (getArguments() != null && getArguments().getString(ARG_SECTION_CONTEXT) != null) {
                context = getArguments().getString(ARG_SECTION_CONTEXT);
            }
            // For example, a tab id of "local" gives "events-local", which is also the key used in
            // userFavorites and userRSVPs.
            final String eventType = "events-" + context;
            mTab = context;

            // Any tab id other than "local" is kept in the resort field; setAdapter,
            // isRecyclerCreated and updateAdapter choose a field by the same test.
            if (context.equals("local")) {
                mLocalRecyclerView = mRecyclerView;
            } else {
                mResortRecyclerView = mRecyclerView;
            }

            String campgroundLocationId = locationId;

            // A single read of all locations. It counts down once and is not repeated on change.
            FirebaseUtils.getDatabaseLocationRef(rootView.getContext()).child("locations/").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot locationSnapshot) {

                    for (DataSnapshot snapshot : locationSnapshot.getChildren()) {
                        if(snapshot.getValue() == null) continue;
                        Location location = snapshot.getValue(Location.class);
                        // Locations with a null or empty title are skipped and never enter the
                        // shared map.
                        if(location == null || location.getTitle() == null || location.getTitle().equals("")){
                            continue;
                        }
                        inCampgroundLocations.put(snapshot.getKey(), location);
                    }

                    totalAsyncs--;
                    // Only the callback that brings the count to exactly 0 builds the adapter
                    // here. The callbacks can arrive in any order.
                    if(totalAsyncs == 0) asyncsCompleted(mRecyclerView, eventType);

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            DatabaseReference userReference = FirebaseUtils.getUserRef(rootView.getContext());

            // With no signed-in user, only the locations load runs and builds the adapter.
            if(userReference != null) {
                //Get any favorites
                mFavoritesQuery = userReference.child("campground-locations").child(campgroundLocationId).child("favorites").child(eventType).orderByChild("startDate").startAt(Calendar.getInstance().getTimeInMillis());
                // The query keeps favorites whose startDate is at or after the current time.
                // Unlike the locations read, this listener stays attached until onDestroyView and
                // fires again on every change, decrementing the count again each time.
                mFavoritesListener = mFavoritesQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Set<String> favoriteEvents = new HashSet<>();
                        for (DataSnapshot favoriteSnapshot : dataSnapshot.getChildren()) {
                            // A favorite child that is missing counts as not favorite.
                            Boolean favorite = favoriteSnapshot.child("favorite").getValue(Boolean.class) == null ? false : favoriteSnapshot.child("favorite").getValue(Boolean.class);
                            if (favorite) {
                                favoriteEvents.add(favoriteSnapshot.getKey());
                            }
                        }

                        userFavorites.put(eventType, favoriteEvents);

                        totalAsyncs--;
                        // Later firings leave the count below zero. They rebuild the list only if
                        // it has no adapter yet or the recycler is not shown, so favorites changes
                        // do not replace a list the user is viewing.
                        if(totalAsyncs <= 0 && (mRecyclerView.getAdapter() == null || !mRecyclerView.isShown())) asyncsCompleted(mRecyclerView, eventType);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });


                //Get any rsvp's
                String time = Long.toString(Calendar.getInstance().getTimeInMillis());
                // Keys are compared as text from the current millisecond count, so only RSVP keys
                // at or after that string are returned.
                mRSVPQuery = userReference.child("campground-locations").child(campgroundLocationId).child("user-rsvp").child(eventType).orderByKey().startAt(time);
                mRSVPListener = mRSVPQuery.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Map<String, Boolean> userEventAttending = new HashMap<>();
                        for (DataSnapshot rsvpSnapshot : dataSnapshot.getChildren()) {
                            if(rsvpSnapshot.hasChild("attending")) {
                                // The raw value is cast to Boolean, so the stored attending value
                                // is expected to be a boolean.
                                userEventAttending.put(rsvpSnapshot.getKey(), (Boolean) rsvpSnapshot.child("attending").getValue());
                            }
                        }

                        userRSVPs.put(eventType, userEventAttending);

                        totalAsyncs--;
                        // This listener also stays attached; each later RSVP change rebuilds the
                        // list with asyncsCompleted's unfiltered query.
                        if(totalAsyncs <= 0) asyncsCompleted(mRecyclerView, eventType);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            } else {
                // Stands in for the two user loads that are never started, so the locations read
                // alone finishes the countdown.
                totalAsyncs -= 2;
            }
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Both user listeners are attached together, so a non-null favorites listener means
            // the RSVP one exists too.
            if (mFavoritesListener != null) {
                mFavoritesQuery.removeEventListener(mFavoritesListener);
                mRSVPQuery.removeEventListener(mRSVPListener);
            }
            // Stops the current adapter's database listening along with the view.
            RecyclerView recyclerView = mTab.equals("local") ? mLocalRecyclerView : mResortRecyclerView;
            if (recyclerView.getAdapter() != null) {
                ((EventAdapter) recyclerView.getAdapter()).stopListening();
            }
        }

        /**
         * Builds the unfiltered list for the whole event path. It passes the shared location map
         * and this path's favorites and RSVP entries, which are null when no user was loaded.
         * Listening starts before the adapter is attached.
         */
        public void asyncsCompleted(RecyclerView mRecyclerView, String eventType ){
            DatabaseReference mReference = mLocationDatabase.child(eventType);

            FirebaseRecyclerOptions<Event> options = new FirebaseRecyclerOptions.Builder<Event>()
                    .setQuery(mReference, Event.class)
                    .build();
            EventAdapter adapter = new EventAdapter(options, mActivity, allowMemberEvents, inCampgroundLocations, userFavorites.get(eventType), userRSVPs.get(eventType), cLocation);
            adapter.startListening();
            mRecyclerView.setAdapter(adapter);
        }

        public void setAdapter(EventAdapter ed){
            // Sends the adapter to the recycler of this fragment's tab.
            if (mTab.equals("local")){
                mLocalRecyclerView.setAdapter(ed);
            } else {
                mResortRecyclerView.setAdapter(ed);
            }
        }

        public Boolean isRecyclerCreated(){
            // Checks the recycler of the tab this fragment serves, once its view has set it.
            return mTab != null && ((mTab.equals("local") && mLocalRecyclerView != null) || (!mTab.equals("local") && mResortRecyclerView != null));
        }

        public void updateAdapter(){

            EventAdapter adapter = null;

            // Maps the filter to one indexed child. Audience "Adults" with type "member" gives
            // column "audience_type" and value "member_adults". Audience alone gives "audience"
            // with its text unchanged. Type alone gives "type". With neither, column stays null
            // and the list resets.
            String filter = fi.filterMap.get("audience");
            String column = "audience";
            String typeFilter = fi.filterMap.get("type");
            if(filter != null && typeFilter != null){
                column = "audience_type";
                filter = typeFilter.toLowerCase() + "_" + filter.toLowerCase();
            } else if(filter == null){
                if(typeFilter == null) column = null;
                else {
                    filter = typeFilter;
                    column = "type";
                }
            }

            // The path is built from this fragment's own tab, not the activity's static tab.
            String eventType = "events-" + mTab;

            Query filteredQuery;
            FirebaseRecyclerOptions<Event> options;
            if(column != null) {
                // equalTo keeps only events whose chosen child exactly equals the filter value.
                filteredQuery = mLocationDatabase.child(eventType).orderByChild(column).equalTo(filter);
                options = new FirebaseRecyclerOptions.Builder<Event>()
                        .setQuery(filteredQuery, Event.class)
                        .build();
                adapter = new EventAdapter(options, mActivity, allowMemberEvents, inCampgroundLocations, userFavorites.get(eventType), userRSVPs.get(eventType), cLocation);


            }else{//reset - starts four weeks back for display purposes
                // 1209600000 ms is 14 days; subtracting it twice starts the list 28 days back.
                long todayAdjusted = System.currentTimeMillis() - 1209600000L;
                long fourWeeksAgo = todayAdjusted - 1209600000L;
                String startAtVal =  String.valueOf(fourWeeksAgo);
                // orderByKey compares keys as text, so the start point is the decimal text of the
                // millisecond value computed above.
                filteredQuery = mLocationDatabase.child(eventType).orderByKey().startAt(startAtVal);
                options = new FirebaseRecyclerOptions.Builder<Event>()
                        .setQuery(filteredQuery, Event.class)
                        .build();
                adapter = new EventAdapter(options, mActivity, allowMemberEvents, inCampgroundLocations, userFavorites.get(eventType), userRSVPs.get(eventType), cLocation);

            }

            // The new adapter starts listening before it replaces the one in this tab's recycler.
            adapter.startListening();
            if (mTab.equals("local")){
                mLocalRecyclerView.setAdapter(adapter);
            } else {
                mResortRecyclerView.setAdapter(adapter);
            }
        }

    }
}
