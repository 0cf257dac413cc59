/*
 * Shows a live list of campsite deliveries read from the "campsite-deliveries" child of the
 * location reference from FirebaseUtils, under a toolbar titled from the optional "menuName"
 * extra. Rows are bound by CampsiteDeliveryAdapter, which starts listening in onCreate and stops
 * in onDestroy, and an ad is requested last.
 */
package com.galrodor.resortnavigator.delivery;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampsiteDelivery;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;

public class CampsiteDeliveryActivity extends AppCompatActivity {
    private CampsiteDeliveryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRef(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_item);

        // Set the Toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Check the extras
        if (getIntent().getExtras() != null && getIntent().hasExtra("menuName")) {
            // Runs only when the launching intent carried a "menuName" extra; otherwise the
            // toolbar keeps its default title.
            getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
        }

        new StyleUtils(this).setToolbarAndBackground(toolbar);

        // The query has no filter or limit, so every child under this node becomes a row.
        DatabaseReference campsiteDeliveriesRef = dbRef.child("campsite-deliveries");

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Create the FirebaseRecyclerOptions
        FirebaseRecyclerOptions<CampsiteDelivery> options =
                new FirebaseRecyclerOptions.Builder<CampsiteDelivery>()
                        .setQuery(campsiteDeliveriesRef, CampsiteDelivery.class)
                        .build();

        // The adapter listens for changes until onDestroy, so the list keeps following live
        // changes under "campsite-deliveries".
        adapter = new CampsiteDeliveryAdapter(options);
        adapter.startListening();
        // Listening begins before the adapter is attached; rows appear once the first data
        // arrives.
        mRecyclerView.setAdapter(adapter);

        ResortNavigatorUtils.displayAd(null, "deliveries", dbRef, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the listener started in onCreate so no further changes reach the adapter after the
        // screen is gone.
        adapter.stopListening();
    }
}
