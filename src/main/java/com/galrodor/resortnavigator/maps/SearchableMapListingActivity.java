/*
 * Lists the searchable maps stored under one Firebase database node and opens the chosen map in
 * SearchableMapActivity. onCreate takes the GridMenuItem from the intent, or from saved state
 * after recreation, and finishes if neither has one. That item's dbContext, or its id when
 * dbContext is null, names the child node that the adapter queries. Each row shows only the map's
 * title, and a tap passes the map's key on as "itemDetailPath". The adapter listens to the
 * database from onCreate until onDestroy.
 */
package com.galrodor.resortnavigator.maps;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.SearchableMapList;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;

public class SearchableMapListingActivity extends AppCompatActivity {

    GridMenuItem gridMenuItem;
    private SearchableMapListingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_simple_item);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The intent extra is checked first, so the saved copy is used only when the intent no
        // longer carries one.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
        }
        else if (savedInstanceState != null) {
            gridMenuItem = savedInstanceState.getParcelable("gridMenuItem");
        }
        // Finishing here returns before the adapter is built, so nothing below runs without a menu
        // item.
        if (gridMenuItem == null) {
            finish();
            return;
        }
        else {
            getSupportActionBar().setTitle(gridMenuItem.getName());
        }

        // Example: an item with no dbContext and id "maps" reads its list from the "maps" child of
        // the location reference.
        String dbContext = gridMenuItem.getDbContext();
        if (dbContext == null) {
            dbContext = gridMenuItem.getId();
        }

        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);

        DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRef(this);

        DatabaseReference ref = dbRef.child(dbContext);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        FirebaseRecyclerOptions<SearchableMapList> options = new
                FirebaseRecyclerOptions.Builder<SearchableMapList>()
                .setQuery(ref, SearchableMapList.class)
                .build();

        mAdapter = new SearchableMapListingAdapter(options, dbContext);
        // Listening starts here and stops in onDestroy, so the adapter keeps its database listener
        // for the life of the activity.
        mAdapter.startListening();
        recyclerView.setAdapter(mAdapter);

        // The ad lookup uses the item's unique id and the same location reference that the list
        // reads from.
        ResortNavigatorUtils.displayAd(null, gridMenuItem.getUniqueId(),
                dbRef, this);
    }

    @Override
    protected void onDestroy() {
        // mAdapter stays null when onCreate finished early, and the check keeps this path from
        // failing.
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing the item here is what lets the savedInstanceState branch in onCreate recover it.
        outState.putParcelable("gridMenuItem", gridMenuItem);
        super.onSaveInstanceState(outState);
    }

    // Adapter to display the list of searchable maps
    class SearchableMapListingAdapter extends FirebaseRecyclerAdapter<SearchableMapList, MyHolder> {

        public SearchableMapListingAdapter(FirebaseRecyclerOptions<SearchableMapList> options, String dbContext) {
            super(options);
        }

        /**
         * Rows reuse the business list layout. Each bind hides the distance, category and image
         * views, so a recycled row never shows them.
         */
        @Override
        protected void onBindViewHolder(MyHolder holder, int position,
                                        final SearchableMapList model) {
            holder.titleTextView.setText(model.getTitle());
            holder.distanceTextView.setVisibility(View.GONE);
            holder.distanceUnitTextView.setVisibility(View.GONE);
            holder.categoryTimeTextView.setVisibility(View.GONE);
            holder.specialImageView.setVisibility(View.GONE);

            // The listener is set again on every bind so that it captures this position's model,
            // and a recycled row opens the item it now shows.
            holder.recreationRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent =  new Intent(view.getContext(), SearchableMapActivity.class);
                    myIntent.putExtra("itemDetailPath", model.getKey());
                    // The new activity is started from the outer activity with request code 1.
                    startActivityForResult(myIntent, 1);
                }
            });
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating against the parent without attaching it gives the row its layout
            // parameters and leaves attaching to the RecyclerView.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_business, viewGroup, false);

            return new MyHolder(view);
        }
    }

    // Holds the views of one list row
    public static class MyHolder extends RecyclerView.ViewHolder {

        public TextView titleTextView;
        TextView distanceTextView, distanceUnitTextView, categoryTimeTextView;
        RelativeLayout recreationRelativeLayout;
        ImageView specialImageView;

        /**
         * Each view is looked up once per holder, so binding only sets text, visibility and
         * listeners.
         */
        public MyHolder(View v) {
            super(v);
            titleTextView = (TextView) v.findViewById(R.id.list_title);
            distanceTextView = (TextView) v.findViewById(R.id.list_distance);
            distanceUnitTextView = (TextView) v.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = (TextView) v.findViewById(R.id.list_category);
            recreationRelativeLayout = (RelativeLayout) v.findViewById(R.id.recreation);
            specialImageView = (ImageView) v.findViewById(R.id.special_image_view);
        }
    }

}
