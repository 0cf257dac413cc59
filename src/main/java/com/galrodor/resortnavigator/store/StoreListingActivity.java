/*
 * Shows the store for a resort location, either as a list of store items or by jumping straight to
 * one item's detail screen. The mode comes from the intent extras, or from the saved state if
 * there are none. When a store item key is known, a one-time query on the "store" node finds the
 * item and opens its detail screen. The activity then closes itself when that screen returns.
 * Otherwise a persistent listener on "store" feeds the whole snapshot into a new list adapter on
 * every change, and onDestroy tears both down.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Base;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class StoreListingActivity extends AppCompatActivity {
    String storeItemKey;
    GridMenuItem gridMenuItem;
    private DatabaseReference mStoreRef;
    private ValueEventListener mStoreListener;
    private StoreListingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept only for the ad call at the end of the list branch.
        final DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRef(this);
        super.onCreate(savedInstanceState);

        // A menu item extra takes precedence over a store item key extra; the saved state is read
        // only when the intent has neither.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem"))
            gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
        else if (getIntent().getExtras() != null && getIntent().hasExtra("storeItemKey"))
            storeItemKey = getIntent().getExtras().getString("storeItemKey");
        else if (savedInstanceState != null) {
            storeItemKey = savedInstanceState.getString("storeItemKey");
            gridMenuItem = savedInstanceState.getParcelable("gridMenuItem");
        }

        // A store-detail menu item opens its item directly; the key is not kept in the saved state
        String storeItemKey = this.storeItemKey;
        // Without a key, a menu item must be present here; only one of type "store-detail" turns
        // into a direct item lookup.
        if(storeItemKey==null)
            if(gridMenuItem.getType().equals("store-detail"))
                storeItemKey = gridMenuItem.getUniqueId();

        final DatabaseReference storeRef = FirebaseUtils.getDatabaseLocationRef(this).child("store");
        // An empty or null key selects the list mode below.
        if(!TextUtils.isEmpty(storeItemKey)){
            final Activity context = this;

            // Matches children of "store" whose "key" field equals the key; only the first match
            // opens a detail screen, because the loop breaks after it.
            storeRef.orderByChild("key").equalTo(storeItemKey)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            for (DataSnapshot curDataSnapshot : dataSnapshot.getChildren()) {
                                StoreItem storeItem= curDataSnapshot.getValue(StoreItem.class);

                                Intent intent = new Intent(context, StoreDetailActivity.class);
                                intent.putExtra("itemDetailParcelable", storeItem);
                                intent.putExtra("itemType", "store_detail");

                                // The quantity extra is passed on unchanged when present.
                                if (getIntent().hasExtra("quantity"))
                                    intent.putExtra("quantity", getIntent().getStringExtra("quantity"));

                                // No layout is set in this branch, so request code 5014 lets
                                // onActivityResult close this activity once the detail screen
                                // returns.
                                context.startActivityForResult(intent, 5014);

                                break;
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {}
                    });
        }
        else {
            setContentView(R.layout.activity_simple_item);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(gridMenuItem.getName());
            }

            StyleUtils su = new StyleUtils(this);
            su.setToolbarAndBackground(toolbar);

            final RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            final Activity context = this;

            // This listener is persistent, so every change under "store" builds a new adapter.
            // Each new adapter is started once the earlier one is stopped; onDestroy stops the
            // last one and removes this listener.
            mStoreRef = storeRef;
            mStoreListener = storeRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The adapter reads the child of the location named by the menu item's unique
                    // id; each entry there only carries an id that the adapter looks up in the
                    // "store" snapshot.
                    DatabaseReference curRef = FirebaseUtils.getDatabaseLocationRef(context).child(gridMenuItem.getUniqueId());
                    final DataSnapshot allStoreItems = dataSnapshot;

                    FirebaseRecyclerOptions<Base> options = new FirebaseRecyclerOptions.Builder<Base>()
                            .setQuery(curRef, Base.class)
                            .build();

                    // The previous adapter is stopped before it is replaced, so only the newest
                    // adapter keeps listening.
                    if (mAdapter != null)
                        mAdapter.stopListening();
                    StoreListingAdapter firebaseAdapter =  new StoreListingAdapter(options, allStoreItems);
                    mAdapter = firebaseAdapter;
                    firebaseAdapter.startListening();
                    mRecyclerView.setAdapter(firebaseAdapter);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });

            ResortNavigatorUtils.displayAd(null, "store", dbRef, this);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is only registered in list mode; in detail mode both references stay null
        // and nothing is removed.
        if (mStoreListener != null)
            mStoreRef.removeEventListener(mStoreListener);
        if (mAdapter != null)
            mAdapter.stopListening();
        super.onDestroy();
    }

    /**
     * Only the fields are saved, so on restore the store-detail lookup runs again from the menu
     * item.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("gridMenuItem", gridMenuItem);
        outState.putString("storeItemKey", storeItemKey);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for 5014, including a cancel, backs out of this activity; other request
        // codes, such as 1 from the list rows, leave it open.
        if(requestCode==5014)
            onBackPressed();
    }
}
