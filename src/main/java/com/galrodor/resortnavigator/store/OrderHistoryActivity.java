/*
 * Shows the order history for the current campground location in one of two modes, chosen by
 * whether a grid menu item arrives in the intent or the saved state. Without it, the guest's own
 * orders feed a live FirebaseUI adapter. With it, the activity runs in admin mode. It listens to
 * the shared orders node for orders not yet completed and flattens each order into one header row
 * plus one row per cart item. On every change it rebuilds both the completion adapter and the
 * swipe controller's data. Listeners are started in onCreate and released in onDestroy.
 */
package com.galrodor.resortnavigator.store;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderHistoryActivity extends AppCompatActivity implements
        SwipeOrderHistoryController.SwipeOrderHistoryControllerListener {

    /**
     * Flattened admin rows, rebuilt from scratch on each data change: "key|count" for an order
     * header and "key|index|count" for each cart item.
     */
    List<String> mOrderCartArray;
    OrderHistoryCompletionAdapter mAdapter;
    StyleUtils su;

    /**
     * Set only when a grid menu item is found; it decides both the query and whether rows can be
     * swiped.
     */
    private boolean isAdmin = false;
    private GridMenuItem gridMenuItem;
    /**
     * Kept so onDestroy can detach the same listener from the same query; both stay null outside
     * admin mode.
     */
    private Query mOrdersQuery;
    private ValueEventListener mOrdersListener;
    private OrderHistoryAdapter mUserAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DatabaseReference databaseLocationRef = FirebaseUtils.getDatabaseLocationRef(this);
        super.onCreate(savedInstanceState);

        String campgroundLocation = FirebaseUtils.getCampgroundLocationId(this);

        // Default guest query: the signed-in user's own copy of their orders at this location.
        Query query =
                FirebaseUtils
                        .getUserRef(this)
                        .child("campground-locations")
                        .child(campgroundLocation)
                        .child("orders");

        // The intent is checked first, so a grid menu item in the intent wins over one in saved
        // state.
        if (getIntent().getExtras() != null && getIntent().hasExtra("gridMenuItem")) {
            gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
        } else if (savedInstanceState != null) {
            gridMenuItem = savedInstanceState.getParcelable("gridMenuItem");
        }

        if (gridMenuItem != null) {
            isAdmin = true;
            // With orderByChild and endAt(0), Firebase returns children whose completed value
            // sorts at or below 0; children with no completed value sort first, so they are
            // included too.
            query =
                    FirebaseUtils
                            .getDatabaseRef(this)
                            .child("user-written")
                            .child(campgroundLocation)
                            .child("orders")
                            .orderByChild("completed")
                            .endAt(0);
        }

        setContentView(R.layout.activity_simple_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.orders);
        }

        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        final RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        final DatabaseReference dbRef =
                FirebaseUtils
                        .getDatabaseRef(this)
                        .child("user-written")
                        .child(campgroundLocation)
                        .child("orders");

        // Captured because inside the anonymous listener below, this refers to the listener, not
        // the activity.
        final OrderHistoryActivity mContext = this;
        final SwipeOrderHistoryController mSwipeController =
                new SwipeOrderHistoryController(this, dbRef, this, su);

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mSwipeController);
        // Swiping is wired up only in admin mode; guest rows cannot be swiped.
        if (isAdmin) mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        if (isAdmin) {
            mOrdersQuery = query;
            mOrdersListener = query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String key;
                    StoreOrder storeOrder;
                    Map<String, StoreOrder> storeOrderMap = new HashMap<>();
                    mOrderCartArray = new ArrayList<>();

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        key = postSnapshot.getKey();

                        storeOrder = postSnapshot.getValue(StoreOrder.class);

                        // Children with no key, or that cannot be mapped to a StoreOrder, are
                        // skipped and add no rows.
                        if (key != null && storeOrder != null) {
                            storeOrderMap.put(key, storeOrder);

                            // storeOrder header
                            mOrderCartArray.add(key + "|" + storeOrder.getCartItems().size());

                            // storeOrder cartItems
                            for (int i = 0; i < storeOrder.getCartItems().size(); i++) {
                                // For an order with key A1 and two cart items, the list gains
                                // A1|2, A1|0|2 and A1|1|2; the completion adapter tells headers
                                // from items by how many parts a row has.
                                mOrderCartArray.add(key + "|" + i + "|" + storeOrder.getCartItems().size());
                            }
                        }
                    }

                    StyleUtils.debugText("orderCartArray", String.valueOf(mOrderCartArray.size()));

                    // Gives the swipe controller the same list and map that the new adapter is
                    // built from.
                    mSwipeController.updateCartData(mOrderCartArray, storeOrderMap);

                    // A new adapter is built on each change, so the current time it captures also
                    // refreshes with every update.
                    mAdapter =
                            new OrderHistoryCompletionAdapter(
                                    mContext,
                                    storeOrderMap,
                                    mOrderCartArray,
                                    su,
                                    dbRef);

                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.setAdapter(mAdapter);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else {
            // FirebaseUI maps each child of the guest query to a StoreOrder and keeps the rows in
            // step once startListening is called.
            FirebaseRecyclerOptions<StoreOrder> options =
                    new FirebaseRecyclerOptions.Builder<StoreOrder>()
                            .setQuery(query, StoreOrder.class)
                            .build();

            OrderHistoryAdapter adapter = new OrderHistoryAdapter(options, su, this);
            adapter.startListening();
            mUserAdapter = adapter;
            mRecyclerView.setAdapter(adapter);
        }

        ResortNavigatorUtils.displayAd(null, "orders", databaseLocationRef, this);

    }

    @Override
    protected void onDestroy() {
        // A non-null listener means admin mode, where mOrdersQuery was set at the same time.
        if (mOrdersListener != null)
            mOrdersQuery.removeEventListener(mOrdersListener);
        if (mUserAdapter != null)
            mUserAdapter.stopListening();
        // Recycling the rows releases the name listeners of the admin list's header rows
        ((RecyclerView) findViewById(R.id.recycler_view)).setAdapter(null);
        super.onDestroy();
    }

    /**
     * Only admin mode attaches the list that mAdapter is set from, and only admin rows can be
     * swiped, so mAdapter is set whenever this is called.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
        mAdapter.notifyDataSetChanged();
    }
}
