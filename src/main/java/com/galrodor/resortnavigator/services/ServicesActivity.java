/*
 * Shows a resort's services on two swipeable pages. One page lists resort services as expandable
 * rows. The other shows a three-column grid of local service categories, built around a
 * CategoryAdapter that is also handed the services list. Intent extras set the toolbar title,
 * optional tab titles and switchTabs, which decides whether the local page comes first. onCreate
 * stores the location database reference in a static field that each fragment reads when it builds
 * its view. Back, the toolbar arrow and selecting the second page all return a local page that is
 * off its grid back to the grid. Back leaves the activity only once the grid is showing.
 */
package com.galrodor.resortnavigator.services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Simple;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.simple.SimpleAdapter;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

public class ServicesActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    /**
     * Static so that the static nested PlaceholderFragment can read it. It holds whatever the
     * latest onCreate assigned, so it must be set before any fragment builds its view.
     */
    private static DatabaseReference mLocationDatabase;
    /**
     * Tab titles passed in the intent. When the list is empty, getPageTitle falls back to the
     * string resources.
     */
    private ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * True puts the local page at index 0 and resort at index 1. False, the default, puts resort
     * first. It is set only from the "switchTabs" extra.
     */
    protected boolean switchTabs = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("menuName")) {
                getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
            }
            if (getIntent().hasExtra("itemTabs")) {
                // A missing or null list leaves tabs empty, so both pages keep their default
                // titles.
                ArrayList<Tab> itemTabs = getIntent().getParcelableArrayListExtra("itemTabs");
                if (itemTabs !=null) {
                    this.tabs = itemTabs;
                }
            }
            if (getIntent().hasExtra("switchTabs")) {
                this.switchTabs = getIntent().getBooleanExtra("switchTabs", false);
            }
        }

        // Routing the up arrow through onBackPressed means it also returns a local page to its
        // grid before leaving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        StyleUtils su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        // Assigned before the pager gets its adapter, because every fragment the pager creates
        // reads mLocationDatabase in onCreateView.
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Return the second page to its category view whenever it is selected
                if (position == 1) {
                    // FragmentPagerAdapter tags each fragment as "android:switcher:<container
                    // id>:<item id>". With the default item id equal to the position, this finds
                    // the fragment on the selected page. When switchTabs is set, the second page
                    // is the resort page, which has no category adapter, so updateAdapter does
                    // nothing there.
                    PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager()
                            .findFragmentByTag("android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem());
                    fragment.updateAdapter();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        su.setTabLayout(tabLayout);
        // Tab labels come from SectionsPagerAdapter.getPageTitle, which is also where the tab bar
        // may be hidden.
        tabLayout.setupWithViewPager(mViewPager);

        ResortNavigatorUtils.displayAd(mViewPager, "services", mLocationDatabase, this);
    }

    @Override
    public void onBackPressed() {
        // Uses the same tag lookup as onPageSelected, here for the page currently shown.
        PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem());
        // The resort page always counts as category view, so back leaves at once. On the local
        // page, back first returns from the services list to the grid, and a second back leaves.
        if (fragment.isCategoryView()) {
            super.onBackPressed();
        }
        else {
            fragment.updateAdapter();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * These keys are read back in onCreateView. Values in the arguments bundle survive
         * fragment recreation, which goes through the empty constructor.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_SWITCH_TABS = "switch_tabs";
        /**
         * Set only on the local page and null on the resort page. That null is how updateAdapter
         * and isCategoryView tell the two pages apart.
         */
        private CategoryAdapter cAdapter;
        /**
         * Set only on the resort page.
         */
        private SimpleAdapter sAdapter;
        private RecyclerView categoryRecyclerView;
        private RecyclerView servicesRecyclerView;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, boolean switchTabs) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean(ARG_SWITCH_TABS, switchTabs);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_services, container, false);
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            boolean switchTabs = getArguments().getBoolean(ARG_SWITCH_TABS);
            // Section numbers are the position plus one, from getItem. For example, with
            // switchTabs false, position 1 becomes section 2 and builds the local grid. With
            // switchTabs true, position 0 becomes section 1 and builds the local grid.
            if (getArguments() != null && ((switchTabs && sectionNumber == 1) || (!switchTabs && sectionNumber == 2))) { // Local services
                DatabaseReference ref = mLocationDatabase.child("services-local-categories/services-categories");
                categoryRecyclerView = rootView.findViewById(R.id.category_grid_view);
                servicesRecyclerView = rootView.findViewById(R.id.services_recycler_view);

                categoryRecyclerView.setLayoutManager(new GridLayoutManager(categoryRecyclerView.getContext(), 3));
                FirebaseRecyclerOptions<GridMenuItem> options =
                        new FirebaseRecyclerOptions.Builder<GridMenuItem>().setQuery(ref, GridMenuItem.class).build();
                // The adapter receives both RecyclerViews and the "services-local" key.
                // updateAdapter below restores the grid when the adapter reports it is not in
                // category view.
                cAdapter = new CategoryAdapter(options, servicesRecyclerView, categoryRecyclerView, "services-local");

                // Listening starts here and stops in onDestroyView, so each new view gets a new
                // adapter with its own listener.
                cAdapter.startListening();
                categoryRecyclerView.setAdapter(cAdapter);
                categoryRecyclerView.setVisibility(View.VISIBLE);
            } else { // Resort Services
                // The resort page reads the "services-resort" node directly as Simple items in a
                // vertical list, with no category step.
                DatabaseReference ref = mLocationDatabase.child("services-resort");
                servicesRecyclerView = rootView.findViewById(R.id.services_recycler_view);

                servicesRecyclerView.setLayoutManager(new LinearLayoutManager(servicesRecyclerView.getContext()));
                FirebaseRecyclerOptions<Simple> options =
                        new FirebaseRecyclerOptions.Builder<Simple>().setQuery(ref, Simple.class).build();
                sAdapter = new SimpleAdapter(options);

                sAdapter.startListening();
                servicesRecyclerView.setVisibility(View.VISIBLE);
                servicesRecyclerView.setAdapter(sAdapter);
            }
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Each page creates only one of the two adapters, so either may be null here.
            if (cAdapter != null) {
                cAdapter.stopListening();
            }
            if (sAdapter != null) {
                sAdapter.stopListening();
            }
        }

        public void updateAdapter() {
            // Does nothing on the resort page or while the grid is already showing. Otherwise it
            // shows the grid, hides the services list and sets the adapter's flag so
            // isCategoryView reports true again.
            if (cAdapter != null && !cAdapter.getCategoryView()) {
                categoryRecyclerView.setAdapter(cAdapter);
                categoryRecyclerView.setVisibility(View.VISIBLE);
                servicesRecyclerView.setVisibility(View.GONE);
                cAdapter.setCategoryView(true);
            }
        }

        public Boolean isCategoryView() {
            // Returns a boxed Boolean, but never null: with no category adapter the answer is
            // true.
            return cAdapter==null || cAdapter.getCategoryView();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions 0 and 1 become sections 1 and 2. Reading switchTabs needs the enclosing
            // activity instance, which this inner class has.
            return PlaceholderFragment.newInstance(i + 1, switchTabs);
        }

        @Override
        public int getCount() {
            // The checks in onCreateView assume sections 1 and 2 are the only ones.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String defaultTab1 = (switchTabs) ? getString(R.string.title_section_services_local) : getString(R.string.title_section_services_resort);
            String defaultTab2 = (switchTabs) ? getString(R.string.title_section_services_resort) : getString(R.string.title_section_services_local);
            // With switchTabs the titles are swapped, and a Tab that is not given keeps its default.
            // The defaults swap the same way: with switchTabs, local comes first.
            String title1 = (tabs.size() > (switchTabs ? 1 : 0)) ? ((switchTabs) ? tabs.get(1).getTitle() : tabs.get(0).getTitle()) : defaultTab1;
            // In both orders, tabs.get(0) titles the resort page and tabs.get(1) titles the local
            // page. For example, with switchTabs true and one tab titled "A", title1 needs more
            // than one entry, so it falls back to the local default, and title2 is "A".
            String title2 = (tabs.size() > (switchTabs ? 0 : 1)) ? ((switchTabs) ? tabs.get(0).getTitle() : tabs.get(1).getTitle()) : defaultTab2;
            // Checked on every title request. Nothing shown here makes the bar visible again, and
            // the pages can still be swiped.
            if (title2.isEmpty()) { // Hide the tab bar when the second tab has no title
                findViewById(R.id.tabs).setVisibility(View.GONE);
            }

            switch (position) {
                case 0:
                    return title1;
                case 1:
                    return title2;
            }
            // Reached only for positions outside the two that getCount allows.
            return null;
        }
    }
}
