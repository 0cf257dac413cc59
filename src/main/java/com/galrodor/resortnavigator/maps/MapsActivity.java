/*
 * Shows a zoomable map image read from the database in a two-page pager of resort and local maps,
 * and can highlight overlay drawables picked by a search term. onCreate stores the passed name in
 * the static searchableName, keeps any passed tabs, stores a static database reference and then
 * attaches the pager adapter. Each page fragment reads that reference when its view is built,
 * loads the map once and, if overlays are enabled for the image's prefix, builds a term-to-ID
 * table from a string array. It then rebuilds the view's hierarchy with matching overlays, once
 * for a passed name or on each keystroke in a search box.
 */
package com.galrodor.resortnavigator.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.helpers.LockableViewPager;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends AppCompatActivity {

    /**
     * Static because PlaceholderFragment is a static nested class with no outer activity, so it
     * can only reach the reference through this field; each onCreate replaces it.
     */
    private static DatabaseReference mLocationDatabase;
    /**
     * Supplies page titles by index (0 resort, 1 local). It stays empty unless the intent carries
     * a non-null "itemTabs" list, and getPageTitle then falls back to string resources.
     */
    private ArrayList<Tab> tabs = new ArrayList<Tab>();
    /**
     * Static for the same reason as the database reference; a later launch without the extra, or
     * without any extras, leaves it null.
     */
    private static String searchableName;
    public MapsActivity() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Extras are null when the activity is started without any, which the checks below rely
        // on.
        Bundle b = getIntent().getExtras();
        // Set on every launch, so a value left from an earlier launch is cleared when this one
        // carries no searchableName.
        MapsActivity.searchableName = b != null ? b.getString("searchableName") : null;

        if (b != null) {
            if (getIntent().hasExtra("menuName")) {
                // A passed menu name replaces the toolbar's default title.
                getSupportActionBar().setTitle(b.getString("menuName"));
            }
            if (getIntent().hasExtra("itemTabs")) {
                ArrayList<Tab> tmpTabs = getIntent().getParcelableArrayListExtra("itemTabs");
                if (tmpTabs != null) {
                    tabs = tmpTabs;
                }
            }
        }

        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);

        // Assigned before the pager gets its adapter, because every page's onCreateView reads this
        // field to start its database read.
        MapsActivity.mLocationDatabase =
                FirebaseUtils.getDatabaseLocationRef(this);

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        LockableViewPager mViewPager = (LockableViewPager) findViewById(R.id.container);
        mViewPager.setSwipeable(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // With a passed name the tab strip is hidden, leaving the pager on its first page, the
        // resort map, where that name is highlighted without a search box.
        if (!TextUtils.isEmpty(MapsActivity.searchableName)) {
            tabLayout.setVisibility(View.GONE);
        }
        styleUtils.setTabLayout(tabLayout);
        tabLayout.setupWithViewPager(mViewPager);

        ResortNavigatorUtils.displayAd(mViewPager, "maps", FirebaseUtils.getDatabaseLocationRef(this), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * URI of the map image last chosen in onDataChange; findOverlay requests it again after
         * replacing the view's hierarchy.
         */
        private Uri imageUri;
        /**
         * Parallel lists: searchTerms.get(i) is a search word and searchIDs.get(i) the overlay ID
         * it selects. An array entry "pool|swim|water" adds the pairs pool→pool, swim→pool and
         * water→pool.
         */
        private List<String> searchTerms = new ArrayList<String>();
        private List<String> searchIDs = new ArrayList<String>();

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number travels in the fragment arguments, so it is still there when the
            // framework recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_maps, container, false);
            // Defaults to 1, the resort map, if the fragment has no arguments.
            int sectionNumber = 1;
            if (getArguments() != null) {
                sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            }
            String mapsPath;

            // The adapter passes position + 1, so page 0 gives 1 and reads "maps-resort", page 1
            // gives 2 and reads "maps-local".
            if (sectionNumber == 2) {
                mapsPath = "maps-local";
            } else {
                mapsPath = "maps-resort";
            }

            // One-time asynchronous read; onCreateView returns the empty view at once and the
            // listener fills it when the data arrives.
            mLocationDatabase.child(mapsPath).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            final Context context = rootView.getContext();
                            // Every qualifying child writes into the same photoDraweeView, so the
                            // last child with a drawable decides the image shown.
                            for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                                // there are no post titles, so only those with drawables will be displayed
                                if (postSnapshot.child("drawable").exists() &&
                                        postSnapshot.child("drawable").getValue() != null) {
                                    final String drawable = postSnapshot.child("drawable").getValue(String.class);
                                    String drawableUrl;
                                    String localDrawable = "";
                                    if (postSnapshot.child("localDrawable").exists() &&
                                            postSnapshot.child("localDrawable").getValue() != null) {
                                        localDrawable = postSnapshot.child("localDrawable").getValue(String.class);
                                    }
                                    // A localDrawable that names a bundled drawable wins over the
                                    // remote value; if it is missing or names no resource, the
                                    // "drawable" value is used.
                                    if (context.getResources().getIdentifier(localDrawable, "drawable",
                                            context.getPackageName()) != 0) {
                                        drawableUrl = localDrawable;
                                    } else {
                                        drawableUrl = drawable;
                                    }

                                    try {
                                        URL url = new URL(drawableUrl);
                                        imageUri = Uri.parse(drawableUrl);
                                    } catch (MalformedURLException e) {
                                        imageUri = Uri.parse("android.resource://" + context.getPackageName() + '/' +
                                                context.getResources().getIdentifier(drawableUrl, "drawable",
                                                        context.getPackageName()));
                                    }

                                    final ZoomableDraweeView photoDraweeView = (ZoomableDraweeView) rootView.findViewById(R.id.photoDraweeView);
                                    photoDraweeView.setImageURI(imageUri);

                                    String resortMapOverlayPrefix = context.getString(R.string.resort_map_overlay_prefix);
                                    // Overlays are set up only when the chosen image name starts
                                    // with the configured prefix and the resort_map_overlay string
                                    // parses as true; Boolean.parseBoolean ignores case and treats
                                    // any other text as false.
                                    if (drawableUrl == null || !drawableUrl.startsWith(resortMapOverlayPrefix) ||
                                            !Boolean.parseBoolean(context.getString(R.string.resort_map_overlay))) {
                                        // nothing more needed to control overlays, the sliding image is already set above
                                    } else {
                                        // A ratio of 1 keeps FIT_START when no bundled local
                                        // drawable is available to measure.
                                        float mapProportion = 1f;
                                        int localDrawableId = context.getResources().getIdentifier(localDrawable, "drawable", context.getPackageName());
                                        if (localDrawableId != 0) {
                                            Drawable localDrawableObject = context.getResources().getDrawable(localDrawableId);
                                            float imageWidth = localDrawableObject.getIntrinsicWidth();
                                            float imageHeight = localDrawableObject.getIntrinsicHeight();
                                            // Width over height of the bundled image; for example
                                            // 600×1000 gives 0.6.
                                            mapProportion = imageWidth/imageHeight;
                                        }
                                        String[] rawSearchIDs = context.getResources().getStringArray(R.array.map_overlays);
                                        for(String rawSearchID : rawSearchIDs) {
                                            // The split pattern is escaped because String.split
                                            // takes a regex, where a bare "|" would split between
                                            // every character.
                                            String[] tmpSearchIds = rawSearchID.split("\\|");
                                            String ID = tmpSearchIds[0];
                                            // The loop starts at index 0, so the ID itself is also
                                            // a search term for its own overlay.
                                            for(String searchID : tmpSearchIds) {
                                                searchIDs.add(ID);
                                                searchTerms.add(searchID);
                                            }
                                        }
                                        // Ratios below 0.667, tall portrait maps such as 0.6, are
                                        // centred. Wider ones, such as 1000×800 = 1.25, are fitted
                                        // to the top-left corner.
                                        ScalingUtils.ScaleType scaleType = mapProportion < 0.667
                                                ? ScalingUtils.ScaleType.FIT_CENTER
                                                : ScalingUtils.ScaleType.FIT_START;
                                        photoDraweeView.getHierarchy().setActualImageScaleType(scaleType);

                                        if (MapsActivity.searchableName != null && !MapsActivity.searchableName.equals("")) {
                                            findOverlay(searchableName, context, photoDraweeView, scaleType, resortMapOverlayPrefix);
                                        } else {
                                            // With no passed name, the search box is revealed, and
                                            // each edit rebuilds the overlays for the full current
                                            // text.
                                            final TextInputEditText searchMap = (TextInputEditText) rootView.findViewById(R.id.search_map);
                                            searchMap.setVisibility(View.VISIBLE);

                                            searchMap.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                    findOverlay(s, context, photoDraweeView, scaleType, resortMapOverlayPrefix);
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {

                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }

                        // Builds the overlay list in order. First comes prefix_<text> if that
                        // drawable exists; then, for texts of three or more characters,
                        // prefix_<ID> for every ID whose term contains the text. If anything was
                        // found, prefix_scrim is inserted at the bottom. A fresh hierarchy with
                        // these overlays replaces the old one, so an empty list removes any
                        // earlier highlight. Example: prefix map, text "poo" matches term "pool"
                        // and adds drawable map_pool.
                        private void findOverlay(CharSequence s, Context context, ZoomableDraweeView photoDraweeView, ScalingUtils.ScaleType scaleType, String prefix) {
                            List<Drawable> overlays = new ArrayList<Drawable>();
                            ScaleTypeDrawable scrimOverlay = displayOverlay(s, context, photoDraweeView, prefix);
                            if (scrimOverlay != null) {
                                overlays.add(scrimOverlay);
                            }
                            // One or two characters would match many terms, so such short texts
                            // only try the exact-name overlay above.
                            if (s.length() > 2) {
                                List<String> overlayIDs = getFilteredId(s);
                                if (overlayIDs.size() > 0) {
                                    for(String ID : overlayIDs) {
                                        String resourceName = prefix + "_" + ID;
                                        int resID = context.getResources().getIdentifier(
                                                resourceName,
                                                "drawable", context.getPackageName());
                                        // getIdentifier returns 0 when no drawable of that name
                                        // exists, so unknown IDs are skipped.
                                        if (resID > 0) {
                                            Drawable d = ContextCompat.getDrawable(context, resID);
                                            if (d != null) {
                                                // Each overlay gets the map's own scale type so it
                                                // is scaled and placed like the map beneath it.
                                                ScaleTypeDrawable scaleTypeDrawable = new ScaleTypeDrawable(d, photoDraweeView.getHierarchy().getActualImageScaleType());
                                                overlays.add(scaleTypeDrawable);
                                            }
                                        }
                                    }
                                }
                            }
                            if (!overlays.isEmpty()) {
                                ScaleTypeDrawable transparent = displayOverlay("scrim", context, photoDraweeView, prefix);
                                if (transparent != null) {
                                    // Index 0 puts the scrim first in the overlay list, so it is
                                    // drawn beneath the highlighted overlays and over the map.
                                    overlays.add(0,transparent);
                                }
                            }
                            GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                                    .setOverlays(overlays).setActualImageScaleType(scaleType)
                                    .build();
                            photoDraweeView.setHierarchy(hierarchy);
                            // The image is requested again so the newly built hierarchy shows the
                            // map under its overlays.
                            photoDraweeView.setImageURI(imageUri);
                        }
                        // Walks searchTerms with a running index into the parallel searchIDs and
                        // keeps each ID whose term contains the text, ignoring case. Order follows
                        // the array, and an ID appears once per matching alias, e.g. "wat"
                        // matching both "water" and "waterpark".
                        private List<String> getFilteredId(CharSequence s) {
                            List<String> overlayIDs = new ArrayList<String>();
                            int position = 0;
                            for(String term : searchTerms) {
                                if(term.toLowerCase().contains(s.toString().toLowerCase())) {
                                    overlayIDs.add(searchIDs.get(position));
                                }
                                position++;
                            }
                            return overlayIDs;
                        }
                        // Looks up the drawable named prefix_<text> and wraps it with the view's
                        // current scale type, or returns null when no such resource exists. The
                        // text is used exactly as given, with no lowercasing or trimming.
                        private ScaleTypeDrawable displayOverlay(CharSequence s, Context context, ZoomableDraweeView photoDraweeView, String prefix) {
                            String resourceName = prefix + "_" + s;
                            int resID = context.getResources().getIdentifier(
                                    resourceName,
                                    "drawable", context.getPackageName());
                            if (resID > 0) {
                                Drawable d = ContextCompat.getDrawable(context, resID);
                                if (d != null) {
                                    return new ScaleTypeDrawable(d, photoDraweeView.getHierarchy().getActualImageScaleType());
                                }
                            }
                            return null;
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
            return rootView;
        }
    }

    /**
     * Inner rather than static so it can read the activity's tabs and reach the activity's views.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Always two pages, whatever the size of tabs.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String resortTitle = getString(R.string.title_section_maps_resort);
            String localTitle = getString(R.string.title_section_maps_local);
            // Passed tab titles replace the resource titles by index only; any tabs beyond the
            // second are ignored.
            if (tabs.size() > 0) {
                resortTitle = tabs.get(0).getTitle();
            }
            if (tabs.size() > 1) {
                localTitle = tabs.get(1).getTitle();
            }
            // An empty local title hides the whole tab strip. This check runs again each time the
            // pager asks for a title.
            if (localTitle.isEmpty()) {
                MapsActivity.this.findViewById(R.id.tabs).setVisibility(View.GONE);
            }
            switch (position) {
                case 0:
                    return resortTitle;
                case 1:
                    return localTitle;
            }
            // Positions other than 0 and 1 have no title.
            return null;
        }
    }
}
