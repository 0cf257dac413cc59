/*
 * Shows the signed-in user's cart. It reads every store item once into a map keyed by store item
 * key, then attaches a CartAdapter to the user's cart node for the current campground location. A
 * change listener on the cart snapshots recomputes, from scratch, the item total, the largest
 * delivery fee and three checkout flags (empty, missing form, past delivery buffer) each time the
 * cart data settles, and rewrites the stored cart count. The checkout button reads those flags and
 * opens CheckoutActivity only when none blocks it. Results from the form and detail screens return
 * through onActivityResult, which can store a form entry key on a cart entry.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.model.StoreItemSelection;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class is responsible for displaying the current cart items for a user that has signed in.
 * The cart adapter here displays the items purchased thus far. The cart total
 * and delivery fee are displayed as well.
 */
public class CartListingActivity extends BaseAppCompatActivity {

    Activity mContext;
    /**
     * Sum of unit price times quantity, without the delivery fee; between recomputes the adapter's
     * deltas adjust it too.
     */
    private double mCartTotal = 0;
    /**
     * The largest delivery fee of any item in the cart, not a sum.
     */
    private double mDeliveryFee = 0;
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    private Button mCheckoutButton;
    /**
     * The flags are reset and recomputed in onDataChanged. mCartEmpty starts true, so checkout is
     * refused until cart data has loaded.
     */
    private boolean mMissingForm = false;
    private boolean mPastDeliveryBuffer = false;
    private boolean mCartEmpty = true;
    private CartAdapter mCartAdapter;
    /**
     * Kept so onDestroy can detach it from the snapshot list.
     */
    private ChangeEventListener mCartChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Used only for the ad display at the end of onCreate.
        final DatabaseReference mDatabaseLocationRef = FirebaseUtils.getDatabaseLocationRef(CartListingActivity.this);
        setContentView(R.layout.activity_cart_listing);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setTitle(getString(R.string.shopping_cart));
        }

        mContext = this;

        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);

        mCheckoutButton = findViewById(R.id.checkout_button);
        mCheckoutButton.setBackgroundColor(styleUtils.getColorAccent());
        mCheckoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in a fixed order (empty, then missing form, then past buffer), and
                // only the first failing one shows a toast.
                if(mCartEmpty) {
                    Toast.makeText(mContext, "Please add items to your cart before you checkout", Toast.LENGTH_LONG).show();
                } else {
                    if(mMissingForm) {
                        Toast.makeText(mContext, "Please complete all forms prior to checking out", Toast.LENGTH_LONG).show();
                    } else {
                        if(mPastDeliveryBuffer) {
                            Toast.makeText(mContext, "You have passed the delivery buffer for an item, please update", Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(mContext, CheckoutActivity.class);
                            // The total passed excludes the delivery fee, which travels as its own
                            // extra.
                            intent.putExtra("cartTotal", mCartTotal);
                            intent.putExtra("cartDeliveryFee", mDeliveryFee);
                            mContext.startActivity(intent);
                        }
                    }
                }

            }
        });

        Button continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        continueButton.setBackgroundColor(styleUtils.getColorAccent());

        final RelativeLayout deliveryFeeLayout = findViewById(R.id.delivery_fee_layout);
        final TextView deliveryFeeTextView = findViewById(R.id.delivery_fee);

        // A single read of the whole store node; later store changes do not reach the map while
        // this activity lives.
        DatabaseReference storeItemLocation = FirebaseUtils.getDatabaseLocationRef(this).child("store");
        storeItemLocation.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot storeItemData) {
                // Without a signed-in user no adapter is attached, and mCartEmpty stays true, so
                // checkout only shows the empty-cart toast.
                if(FirebaseAuth.getInstance().getUid() != null) {
                    // Points to user-written/<location id>/cart/<uid>; onActivityResult builds the
                    // same path to reach one entry.
                    DatabaseReference mCartFirebase = FirebaseUtils.getDatabaseRef(mContext).child("user-written").
                            child(FirebaseUtils.getCampgroundLocationId(mContext)).child("cart").child(FirebaseAuth.getInstance().getUid());

                    RecyclerView recyclerView = mContext.findViewById(R.id.recycler_view);
                    recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

                    final TextView total = findViewById(R.id.cart_total);
                    // Applies the adapter's deltas and shows mCartTotal alone; the next
                    // onDataChanged resets the total and shows it with the delivery fee.
                    final CartAdapter.TotalObserver observer = new CartAdapter.TotalObserver() {
                        @Override
                        public void onTotalUpdate(double rateAmount) {
                            mCartTotal += rateAmount;
                            total.setText(decFormatter.format(mCartTotal));
                        }
                    };

                    FirebaseRecyclerOptions<CartItem> cartOptions =
                            new FirebaseRecyclerOptions.Builder<CartItem>()
                                    .setQuery(mCartFirebase, CartItem.class)
                                    .build();

                    Map<String, StoreItem> mapStoreItems = new HashMap<>();

                    for(DataSnapshot ds : storeItemData.getChildren()) {
                        mapStoreItems.put(ds.getKey(), ds.getValue(StoreItem.class));
                    }

                    final CartAdapter cartAdapter = new CartAdapter(cartOptions, mapStoreItems,
                            styleUtils.getColorAccent(), mContext, observer);

                    // Recompute the totals and checkout state whenever the cart changes
                    mCartChangeListener = cartOptions.getSnapshots().addChangeEventListener(new ChangeEventListener() {
                        @Override
                        public void onChildChanged(ChangeEventType type, @NonNull DataSnapshot snapshot, int newIndex, int oldIndex) { }

                        @Override
                        public void onDataChanged() {

                            int errorCount = 0;
                            String errorItemTitle = null;

                            mCartTotal = 0;
                            mDeliveryFee = 0;
                            mCartEmpty = true;
                            mMissingForm = false;
                            mPastDeliveryBuffer = false;

                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                            // The count is the raw snapshot size, including entries with no store
                            // item; the adapter removes those on bind and lowers the count again.
                            sharedPreferences.edit().putInt("numberCartItems", cartOptions.getSnapshots().size()).apply();

                            for(CartItem cartItem : cartOptions.getSnapshots()) {

                                StoreItem storeItem = mapStoreItems.get(cartItem.getStoreItemKey());

                                // Entries with no store item add no price and no fee; they only
                                // count as errors for the toast.
                                if(storeItem != null) {

                                    if(storeItem.getFormKey() != null) {
                                        if(cartItem.getFormEntryKey() == null) {
                                            mMissingForm = true;
                                        }
                                    }

                                    // Uses the same static check as the adapter's rows, so the
                                    // flag agrees with the rows showing the delivery button.
                                    if(CartAdapter.getPastDeliveryBuffer(storeItem, cartItem.getDeliveryTime())) {
                                        mPastDeliveryBuffer = true;
                                    }

                                    mCartEmpty = false;

                                    double rateAmount = 0;

                                    // The last rate matching the primary option wins; no match
                                    // leaves the unit price at 0.
                                    for (Rate rate : storeItem.getRates()) {
                                        if (rate.getRateKey().equals(cartItem.getPrimaryOption())) {
                                            rateAmount = rate.getRate();
                                        }
                                    }

                                    // Every selection is scanned and secondaryOptionEnabled is not
                                    // read, so each rate whose key equals the secondary option
                                    // adds to the unit price; a null secondary option matches
                                    // nothing.
                                    if (storeItem.getSelections() != null) { // items may have no selections

                                        for (StoreItemSelection selection : storeItem.getSelections()) {
                                            for (Rate rate : selection.getRates()) {
                                                if (rate.getRateKey().equals(cartItem.getSecondaryOption())) {
                                                    StyleUtils.debugText("rate.getRateKey()", rate.getRateKey());
                                                    StyleUtils.debugText("rate.getRate()", String.valueOf(rate.getRate()));
                                                    rateAmount = rateAmount + rate.getRate();
                                                }
                                            }
                                        }

                                    }

                                    // For example, a unit price of 25 at quantity 2 adds 50.
                                    mCartTotal += rateAmount * (double) cartItem.getQuantity();

                                    // Fees of 5 and 8 across two items leave 8.
                                    mDeliveryFee = storeItem.getDeliveryFee() > mDeliveryFee ? storeItem.getDeliveryFee() : mDeliveryFee;

                                } else {
                                    errorCount++;
                                    errorItemTitle = cartItem.getStoreItemTitle();
                                }

                            }

                            if(mDeliveryFee > 0) {
                                deliveryFeeLayout.setVisibility(View.VISIBLE);
                                deliveryFeeTextView.setText(decFormatter.format(mDeliveryFee));
                            } else {
                                deliveryFeeLayout.setVisibility(View.GONE);
                            }

                            // Hides the checkout button and total area once the recomputed cart
                            // has no bound store items.
                            if(mCartEmpty) {
                                mCheckoutButton.setVisibility(View.GONE);
                                mContext.findViewById(R.id.cart_total_layout).setVisibility(View.GONE);
                            }

                            if(errorCount > 0) {
                                String errorString;
                                // One error with a known title names the item; any other count
                                // gets the generic message.
                                if(errorCount == 1 && errorItemTitle != null) {
                                    errorString = errorItemTitle + " no longer exist in the store and has been removed from your cart";
                                } else {
                                    errorString = "Multiple cart items no longer exist in the store and has been removed from your cart";
                                }
                                Toast.makeText(mContext, errorString , Toast.LENGTH_SHORT).show();
                            }

                            // The shown total includes the delivery fee: 50 plus a fee of 8 shows
                            // "$58.00".
                            total.setText(decFormatter.format(mCartTotal + mDeliveryFee));

                        }

                        @Override
                        public void onError(DatabaseError error) {
                        }
                    });

                    // Listening starts after the change listener is registered, so the first load
                    // also runs onDataChanged.
                    cartAdapter.startListening();
                    mCartAdapter = cartAdapter;
                    recyclerView.setAdapter(cartAdapter);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        ResortNavigatorUtils.displayAd(null, "store", mDatabaseLocationRef, CartListingActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Null when setup never ran, as when no user was signed in or the store read had not
        // returned.
        if (mCartAdapter != null) {
            // The adapter's snapshot list is the one the listener was added to through
            // cartOptions.
            mCartAdapter.getSnapshots().removeChangeEventListener(mCartChangeListener);
            mCartAdapter.stopListening();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Returns to the previous page after the item detail page, and stores the entry key of a
     * completed custom form on its cart item.
     *
     * @param requestCode specifies the activity needed
     * @param resultCode  gets passed back the result code
     * @param data        the returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5014 comes from the delivery-time button in CartAdapter, which has already removed that
        // cart entry.
        if (requestCode == 5014) {
            onBackPressed();
        } else {
            if(requestCode == 5017) { // 5017 is the custom form activity response

                String formEntryKey;
                String cartItemKey;

                // Either extra may be absent; a missing one is treated as null.
                if(data != null && data.hasExtra("formEntryKey")) {
                    formEntryKey = data.getStringExtra("formEntryKey");
                } else {
                    formEntryKey = null;
                }

                if(data != null && data.hasExtra("cartItemKey")) {
                    cartItemKey = data.getStringExtra("cartItemKey");
                } else {
                    cartItemKey = null;
                }

                // Only a successful result that carries both keys, each non-empty, is written.
                if(resultCode == Activity.RESULT_OK && formEntryKey != null &&
                        !formEntryKey.equals("") && cartItemKey != null && !cartItemKey.equals("")) {

                    // Writing formEntryKey onto the entry lets the next onDataChanged clear
                    // mMissingForm for it and makes the adapter show its quantity controls.
                    DatabaseReference cartEntryRef = FirebaseUtils.getDatabaseRef(this).child("user-written").
                            child(FirebaseUtils.getCampgroundLocationId(this)).child("cart").
                            child(FirebaseAuth.getInstance().getUid()).child(cartItemKey).child("formEntryKey");

                    cartEntryRef.setValue(formEntryKey);

                }


            }
        }

    }
}
