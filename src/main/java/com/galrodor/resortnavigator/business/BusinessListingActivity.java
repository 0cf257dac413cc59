package com.galrodor.resortnavigator.business;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Lists the businesses under the node named by the grid menu item, once the list icon config has
 * loaded.
 */
public class BusinessListingActivity extends BaseAppCompatActivity {

    GridMenuItem gridMenuItem;
    private DatabaseReference mListIconsRef;
    private ValueEventListener mListIconsListener;
    private BusinessAdapter mAdapter;

    /**
     * Inflates the activity layout and configures the tool bar and main {@link RecyclerView}.
     *
     * @param savedInstanceState May hold the gridMenuItem saved by {@link #onSaveInstanceState(Bundle)}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, which may rely on views already being inflated.
        setContentView(R.layout.activity_simple_item);
        super.onCreate(savedInstanceState);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);


        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Intent extras take precedence over saved state.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
        } else if (savedInstanceState != null) {
            gridMenuItem = savedInstanceState.getParcelable("gridMenuItem");
        }

        if (gridMenuItem == null) {
            // we can't function without an item
            finish();
            return;
        }

        // Reached only with a non-null gridMenuItem. It still assumes the toolbar was installed as
        // the action bar.
        getSupportActionBar().setTitle(gridMenuItem.getName());

        // If this is a sub context version leverage the alternative db
        final String dbContext = gridMenuItem.getDbContext() != null ? gridMenuItem.getDbContext() : gridMenuItem.getId();

        new StyleUtils(this).setToolbarAndBackground(myToolbar);

        // Reference to the location's database
        final DatabaseReference mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(BusinessListingActivity.this);

        // Load the list icon config, then set up the business list
        final Activity mContext = this;
        // This is a persistent listener. Every change to the icon config builds a new adapter and
        // replaces the old one, which is stopped first; onDestroy releases the listener and the
        // last adapter.
        mListIconsRef = mLocationDatabase.child("config/business/listIcons");
        mListIconsListener = mListIconsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                final DatabaseReference itemsRef = mLocationDatabase.child(dbContext);

                // Find our RecyclerView and assign its layout to be vertical
                RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

                // Use a FirebaseRecyclerAdapter to back the RecyclerView and give it our Query
                FirebaseRecyclerOptions<Business> options = new FirebaseRecyclerOptions.Builder<Business>()
                        .setQuery(itemsRef, Business.class)
                        .build();


                // The snapshot is passed in so the adapter can check icons without reading them
                // again.
                if (mAdapter != null) {
                    mAdapter.stopListening();
                }
                mAdapter = new BusinessAdapter(options, dbContext, snapshot);
                mAdapter.startListening();
                mRecyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Failed to read value
            }
        });

        // Runs straight away, without waiting for the icon config.
        ResortNavigatorUtils.displayAd(null, gridMenuItem.getUniqueId(), mLocationDatabase, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListIconsRef != null) {
            mListIconsRef.removeEventListener(mListIconsListener);
        }
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("gridMenuItem", gridMenuItem);
        super.onSaveInstanceState(outState);
    }
}
