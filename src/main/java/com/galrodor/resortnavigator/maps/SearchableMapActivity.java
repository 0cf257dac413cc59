/*
 * Shows one searchable map and highlights chosen locations on it as SVG outlines drawn over a
 * tinted image. onCreate takes the record key from the "gridMenuItem", "mapKey" or
 * "itemDetailPath" extra, checked in that order. A one-time read of "searchablemap-detail/<key>"
 * then fills sMap, the image and its scale type, and sorts the locations by title. It either wires
 * an autocomplete box whose picks call findOverlay, or calls findOverlay at once for locations
 * whose keys match the passed action parameters. findOverlay depends on photoDraweeView, sMap and
 * imageUri having been set by that read.
 */
package com.galrodor.resortnavigator.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.SearchLocations;
import com.galrodor.resortnavigator.model.SearchableMap;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchableMapActivity extends AppCompatActivity {

    /**
     * Static database reference, replaced on each onCreate before the map record is read.
     */
    private static DatabaseReference mLocationDatabase;
    private Context mContext;
    private Uri imageUri;
    private AutoCompleteTextView searchTextInput;
    /**
     * Assigned only when the intent has extras; a launch without extras keeps the value from an
     * earlier launch.
     */
    private static String searchableName;
    private ZoomableDraweeView photoDraweeView;
    /**
     * The map record from the database; findOverlay reads its androidScrim colour string.
     */
    private SearchableMap sMap;
    /**
     * Locations to highlight straight away. Null means the interactive autocomplete search is used
     * instead.
     */
    private ArrayList<DetailButton.DetailActionParams> actionParams;

    public SearchableMapActivity() {
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle b = getIntent().getExtras();
        String dbContext = null;

        if (b != null) {
            if (getIntent().hasExtra("menuName")) {
                getSupportActionBar().setTitle(b.getString("menuName"));
            }
            // Bundle.getString gives null when the key is absent, so a bundle without this entry
            // clears any earlier name.
            SearchableMapActivity.searchableName = b.getString("searchableName");
            if (getIntent().hasExtra("gridMenuItem")) {
                final GridMenuItem menuItem = b.getParcelable("gridMenuItem");
                dbContext = menuItem.getDbContext();
            } else if (getIntent().hasExtra("mapKey")) {
                dbContext = b.getString("mapKey");
                actionParams = b.getParcelableArrayList("actionParams");
                // A single parameter with a null value is taken as search text rather than a
                // location key. For example, text "Pool" with no value becomes the passed name and
                // actionParams is dropped, so the autocomplete path runs with "Pool" filled in.
                if (actionParams != null && actionParams.size() == 1 && actionParams.get(0).getValue() == null) {
                    SearchableMapActivity.searchableName = actionParams.get(0).getText();
                    actionParams = null;
                }
            } else if (getIntent().hasExtra("itemDetailPath")) {
                dbContext = b.getString("itemDetailPath");
            }
        }

        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);

        mContext = this;

        StyleUtils.debugText("dbContext", dbContext);

        SearchableMapActivity.mLocationDatabase =
                FirebaseUtils.getDatabaseLocationRef(this);
        // One-time read of the map record stored under the chosen key.
        SearchableMapActivity.mLocationDatabase.child("searchablemap-detail")
                .child(dbContext).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The whole record is mapped onto SearchableMap, while the image names are
                        // read straight from the snapshot below.
                        sMap = dataSnapshot.getValue(SearchableMap.class);
                        String drawableUrl = null;
                        if (sMap != null) {
                            if(sMap.getTitle() != null) {
                                getSupportActionBar().setTitle(sMap.getTitle());
                            }
                            // there are no post titles, so only those with drawables will be displayed
                            if (dataSnapshot.child("drawable").exists() &&
                                    dataSnapshot.child("drawable").getValue() != null) {
                                drawableUrl = dataSnapshot.child("drawable").getValue(String.class);

                                String localDrawable = "";
                                if (dataSnapshot.child("localDrawable").exists() &&
                                        dataSnapshot.child("localDrawable").getValue() != null) {
                                    localDrawable = dataSnapshot.child("localDrawable").getValue(String.class);
                                }

                                // A localDrawable naming a bundled drawable replaces the remote
                                // value; otherwise drawableUrl keeps the "drawable" entry.
                                if (getResources().getIdentifier(localDrawable, "drawable",
                                        getPackageName()) != 0) {
                                    drawableUrl = localDrawable;
                                }

                                try {
                                    URL url = new URL(drawableUrl);
                                    imageUri = Uri.parse(drawableUrl);
                                } catch (MalformedURLException e) {
                                    imageUri = Uri.parse("android.resource://" + getPackageName() + '/' +
                                            getResources().getIdentifier(drawableUrl, "drawable",
                                                    getPackageName()));
                                }

                                photoDraweeView = (ZoomableDraweeView) findViewById(R.id.photoDraweeView);
                                photoDraweeView.setImageURI(imageUri);

                                if (drawableUrl != null) {
                                    // Measures the bundled map image itself, as the view holds
                                    // only its placeholder until the image has loaded. A remote
                                    // image is not at hand yet, so its ratio of 1 keeps FIT_START.
                                    int drawableId = getResources().getIdentifier(drawableUrl, "drawable", getPackageName());
                                    Drawable mapDrawable = drawableId != 0 ? ContextCompat.getDrawable(mContext, drawableId) : null;
                                    float imageWidth = mapDrawable != null ? mapDrawable.getIntrinsicWidth() : 1f;
                                    float imageHeight = mapDrawable != null ? mapDrawable.getIntrinsicHeight() : 1f;
                                    // Example: an 800×1400 bundled map gives about 0.571, which is
                                    // below 0.667 and so is centred.
                                    float mapProportion = imageWidth / imageHeight;
                                    if(sMap.getLocations() != null) {
                                        // Sorts the record's list in place, so both the
                                        // autocomplete adapter and the key matching below see
                                        // locations in title order. Every location needs a
                                        // non-null title here.
                                        Collections.sort(sMap.getLocations(), new Comparator<SearchLocations>() {
                                            public int compare(SearchLocations l1, SearchLocations l2) {
                                                return (l1.getTitle().compareTo(l2.getTitle()));
                                            }
                                        });
                                    }

                                    ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_START;
                                    if (mapProportion < 0.667) {
                                        scaleType = ScalingUtils.ScaleType.FIT_CENTER;
                                    }
                                    GenericDraweeHierarchy hierarchy = photoDraweeView.getHierarchy();
                                    hierarchy.setActualImageScaleType(scaleType);
                                    // The search box is wired only when there are locations and no
                                    // action parameters were passed.
                                    if (sMap.getLocations() != null && sMap.getLocations().size() > 0 && actionParams == null) {
                                        searchTextInput = findViewById(R.id.search_map);
                                        SearchableMapAutoCompleteAdapter adapter = new SearchableMapAutoCompleteAdapter(mContext,
                                                android.R.layout.select_dialog_item,
                                                sMap.getLocations(), sMap);
                                        // AutoCompleteTextView applies a threshold of 1 for any
                                        // value of 0 or below, so suggestions appear from the
                                        // first typed character.
                                        searchTextInput.setThreshold(0);
                                        searchTextInput.setAdapter(adapter);
                                        searchTextInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                List<SearchLocations> sLocations = new ArrayList<SearchLocations>();
                                                // The clicked row is looked up by position in the
                                                // adapter's current suggestions, and only that one
                                                // location is highlighted.
                                                sLocations.add(adapter.getSuggestions().get(position));
                                                findOverlay(sLocations);
                                            }
                                        });
                                        // A passed name fills the box without changing its
                                        // visibility; with no name the box is made visible for
                                        // typing.
                                        if (!TextUtils.isEmpty(SearchableMapActivity.searchableName)) {
                                            searchTextInput.setText(SearchableMapActivity.searchableName);
                                        } else {
                                            searchTextInput.setVisibility(View.VISIBLE);
                                        }
                                        searchTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                            @Override
                                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                // Search, Done or an Enter key-down closes the
                                                // suggestion list. Both branches return false, so
                                                // the editor's default handling of the action still
                                                // runs.
                                                if (actionId == EditorInfo.IME_ACTION_SEARCH
                                                        || actionId == EditorInfo.IME_ACTION_DONE
                                                        || event != null
                                                        && event.getAction() == KeyEvent.ACTION_DOWN
                                                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                                    searchTextInput.dismissDropDown();
                                                    return false;
                                                }
                                                return false;
                                            }
                                        });
                                    } else if (actionParams != null) {
                                        // For each parameter, the first location whose key equals
                                        // its value is added, in parameter order; values with no
                                        // matching key add nothing. Values "b", "a" give the
                                        // locations keyed b then a.
                                        List<SearchLocations> sLocations = new ArrayList<SearchLocations>();
                                        for (DetailButton.DetailActionParams actionParam : actionParams) {
                                            for (SearchLocations searchLocation : sMap.getLocations()) {
                                                if (actionParam.getValue().equals(searchLocation.getKey())) {
                                                    sLocations.add(searchLocation);
                                                    break;
                                                }
                                            }
                                        }
                                        findOverlay(sLocations);
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

        /**
         * Parses each location's SVG text, renders it to a Picture and wraps it with the current
         * scale type so it lines up with the map. SRC_ATOP with black keeps the shape's
         * transparency and paints its visible pixels black. An SVG that fails to parse is only
         * logged and skipped.
         */
        protected void findOverlay(List<SearchLocations> sLocations) {
            List<Drawable> overlays = new ArrayList<Drawable>();
            for(SearchLocations sLocation : sLocations) {
                try {
                    SVG svg = SVG.getFromString(sLocation.getSvg());
                    Drawable drawable = new PictureDrawable(svg.renderToPicture());
                    ScaleTypeDrawable scaleTypeDrawable = new ScaleTypeDrawable(drawable, photoDraweeView.getHierarchy().getActualImageScaleType());
                    scaleTypeDrawable.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
                    overlays.add(scaleTypeDrawable);
                } catch (SVGParseException e) {
                    e.printStackTrace();
                }
            }
            // Software layer so the Picture-based overlays are drawn even where a
            // hardware-accelerated canvas cannot replay pictures.
            photoDraweeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            if (!overlays.isEmpty()) {
                // Any overlay turns on a view-wide tint in the record's androidScrim colour, read
                // by Color.parseColor (for example "#80000000"). An empty list clears the tint, so
                // no shading is left from an earlier pick.
                photoDraweeView.setColorFilter(Color.parseColor(sMap.getAndroidScrim()), android.graphics.PorterDuff.Mode.SRC_OVER);
            } else {
                photoDraweeView.clearColorFilter();
            }

            // A new hierarchy holding only the current overlays replaces the old one, with the
            // existing scale type carried over, and the map URI is requested again so it shows
            // beneath them.
            GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(getResources())
                    .setOverlays(overlays).setActualImageScaleType(photoDraweeView.getHierarchy().getActualImageScaleType())
                    .build();
            photoDraweeView.setHierarchy(hierarchy);
            photoDraweeView.setImageURI(imageUri);
        }

        /**
         * Finds the drawable named prefix_<text> and wraps it with the view's current scale type.
         * It returns null when no such resource exists.
         */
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setDropdownSize(List<SearchLocations> searchLocations) {
    }
}
