/*
 * Shows recreation listings for the current location in a two-page tabbed pager. onCreate reads
 * the title, optional Tab titles and the switchTabs flag from the intent extras, stores the
 * location database reference in a static field, and attaches SectionsPagerAdapter, which builds
 * one PlaceholderFragment per page. Each fragment reads that static reference: one page lists
 * items under recreation-resort, the other shows a three-column grid of categories under
 * recreation-local-categories/recreation-categories, and switchTabs decides which page gets which.
 * Back presses go through the current fragment, which returns from an item list to the category
 * grid before the activity is allowed to close.
 */
package com.galrodor.resortnavigator.recreation;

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
import com.galrodor.resortnavigator.services.CategoryAdapter;
import com.galrodor.resortnavigator.simple.SimpleAdapter;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

/**
 * Recreation Activity
 */
public class RecreationActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    /**
     * Tab titles from the intent; the list stays empty when no itemTabs extra arrives, and
     * getPageTitle then falls back to string resources.
     */
    private ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * When true, the local categories move to the first page and the resort list to the second;
     * each fragment receives this flag through its arguments.
     */
    protected boolean switchTabs = false;

    /**
     * Static so the nested static PlaceholderFragment can reach it; onCreate assigns it before the
     * pager adapter is attached, because fragments read it in onCreateView.
     */
    private static DatabaseReference mLocationDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recreation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if(getIntent().getExtras() != null) {
            if(getIntent().hasExtra("menuName")) {
                getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
            }
            if(getIntent().hasExtra("itemTabs")) {
                // A missing or null list leaves the empty default in place.
                ArrayList<Tab> extraTabs = getIntent().getParcelableArrayListExtra("itemTabs");
                if(extraTabs != null) {
                    tabs = extraTabs;
                }
            }
            if(getIntent().hasExtra("switchTabs")) {
                switchTabs = getIntent().getBooleanExtra("switchTabs",false);
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        StyleUtils utils = new StyleUtils(this);
        utils.setToolbarAndBackground(toolbar);

        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        utils.setTabLayout(tabLayout);
        tabLayout.setupWithViewPager(mViewPager);

        ResortNavigatorUtils.displayAd(mViewPager,"recreation",mLocationDatabase,this);

    }

    @Override
    public void onBackPressed() {
        // FragmentPagerAdapter tags each fragment it adds as android:switcher:<container id>:<item
        // id>, and the item id equals the position by default, so this finds the fragment on the
        // visible page.
        PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem());
        // The activity closes only when the page is in category view, or has no category adapter
        // as on the resort page; otherwise the back press restores the category grid instead.
        if(fragment.isCategoryView()){
            super.onBackPressed();
        } else {
            fragment.updateAdapter();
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
        public Fragment getItem(int position) {
            // Sections are numbered from 1, so position 0 becomes section 1.
            return RecreationActivity.PlaceholderFragment.newInstance(position + 1, switchTabs);
        }

        @Override
        public int getCount() {
            // The pager always has exactly two pages, resort and local.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String firstTabTitle = switchTabs ? getString(R.string.title_section_recreation_local) : getString(R.string.title_section_recreation_resort);
            String secondTabTitle = switchTabs ?  getString(R.string.title_section_recreation_resort) : getString(R.string.title_section_recreation_local);
            // Tab titles from the intent override the string resources. With switchTabs set, the
            // first tab takes the second Tab's title, so the two pages swap labels in step with
            // the fragments swapping content; a Tab that is not given keeps its resource title.
            if(tabs.size() > (switchTabs ? 1 : 0)) firstTabTitle = switchTabs ? tabs.get(1).getTitle() : tabs.get(0).getTitle();
            // Example: with switchTabs false and a single Tab, only the first check passes (1 >
            // 0), so the first page uses that Tab's title and the second keeps its resource; with
            // switchTabs true the same Tab fills the second title and the first keeps the local
            // resource.
            if(tabs.size() > (switchTabs ? 0 : 1)) secondTabTitle = switchTabs ? tabs.get(0).getTitle() : tabs.get(1).getTitle();
            // An empty second title hides the whole TabLayout; this check runs each time a title
            // is requested.
            if(secondTabTitle.isEmpty())
                findViewById(R.id.tabs).setVisibility(View.GONE);
            switch (position) {
                case 0:
                    return firstTabTitle;
                case 1:
                    return secondTabTitle;
            }
            return null;
        }
    }

    /**
     * A placeholder fragment to show recreation items.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Argument keys under which newInstance stores the section number and switchTabs flag, so
         * the values come back with the fragment's arguments when it is recreated.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_SWITCH_TABS = "switch_tabs";
        private RecyclerView mRecyclerView;
        private RecyclerView categoryRecyclerView;
        /**
         * cAdapter is created only on the category page and sAdapter only on the list page, so
         * each fragment holds one of them and the other stays null.
         */
        private CategoryAdapter cAdapter;
        private SimpleAdapter sAdapter;

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber, boolean switchTabs) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean(ARG_SWITCH_TABS,switchTabs);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_recreation, container, false);

            mRecyclerView = rootView.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

            int section = getArguments().getInt(ARG_SECTION_NUMBER);
            boolean switchTabs = getArguments().getBoolean(ARG_SWITCH_TABS);

            // Section 2 normally holds the local categories and switchTabs moves them to section
            // 1. Example: switchTabs false with section 2 gives the category grid; switchTabs true
            // with section 2 gives the resort list.
            if(getArguments() != null
                    && ((switchTabs && section == 1) || (!switchTabs && section == 2))) {
                DatabaseReference locationItems = RecreationActivity.mLocationDatabase.child("recreation-local-categories/recreation-categories");
                categoryRecyclerView = rootView.findViewById(R.id.category_grid_view);
                // Categories are laid out three per row.
                categoryRecyclerView.setLayoutManager(new GridLayoutManager(categoryRecyclerView.getContext(), 3));
                FirebaseRecyclerOptions<GridMenuItem> categoryOptions =
                        new FirebaseRecyclerOptions.Builder<GridMenuItem>()
                                .setQuery(locationItems, GridMenuItem.class)
                                .build();
                // The adapter is given both recycler views and the recreation-local path prefix.
                cAdapter = new CategoryAdapter(categoryOptions,mRecyclerView,categoryRecyclerView,"recreation-local");

                // FirebaseUI adapters load no data until startListening is called; onDestroyView
                // stops them.
                cAdapter.startListening();
                categoryRecyclerView.setAdapter(cAdapter);
                categoryRecyclerView.setVisibility(View.VISIBLE);
            } else {
                DatabaseReference locationItems = RecreationActivity.mLocationDatabase.child("recreation-resort");
                FirebaseRecyclerOptions<Simple> options =
                        new FirebaseRecyclerOptions.Builder<Simple>()
                                .setQuery(locationItems, Simple.class)
                                .build();
                sAdapter = new SimpleAdapter(options);
                sAdapter.startListening();

                mRecyclerView.setAdapter(sAdapter);
            }

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Only the adapter this page created is non-null, so these checks stop just that one.
            if(cAdapter != null) {
                cAdapter.stopListening();
            }
            if(sAdapter != null) {
                sAdapter.stopListening();
            }
        }

        public void updateAdapter(){
            // Does nothing on the resort page or when the grid is already showing; otherwise it
            // shows the grid, hides the item list and marks the adapter as back in category view.
            if(cAdapter != null && !cAdapter.getCategoryView()) {
                categoryRecyclerView.setAdapter(cAdapter);
                categoryRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                cAdapter.setCategoryView(true);
            }
        }

        public Boolean isCategoryView(){
            // A page with no category adapter counts as category view, so a back press there
            // closes the activity.
            return  cAdapter == null || cAdapter.getCategoryView();
        }
    }
}
