/*
 * Binds each cart entry from a Firebase query to a row, using a map of store items keyed by store
 * item key for the title and prices. A row shows either quantity controls with a line price, or
 * one button that opens a custom form or sends the user back to the item detail to choose a new
 * delivery time. Each click reports a signed price change to a TotalObserver, then writes the
 * changed entry back or removes it through getRef at the holder's current adapter position.
 * Removing an entry also lowers a cart count kept in shared preferences and updates the badge on
 * the host CartListingActivity.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.model.StoreItemSelection;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.text.DecimalFormat;
import java.util.Map;

/**
 *
 * This class is the recycler view adapter for the user cart. The layout is inflated {@link R.layout#list_item_cart}.
 * Click actions increment, decrement or remove items in the cart, or open the form
 * or the delivery time update for an item.
 */
class CartAdapter extends FirebaseRecyclerAdapter<CartItem, CartAdapter.MyHolder> {

    /**
     * Set in the constructor, then replaced in onCreateViewHolder by the parent's context cast to
     * Activity; it starts the form and detail screens for a result.
     */
    private Activity mContext;
    /**
     * Formats amounts with a dollar sign, grouping and two decimals, so 1234.5 becomes
     * "$1,234.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    /**
     * Receives price deltas rather than totals: one unit's price on add, its negative on
     * decrement, and the whole entry's negative on delete.
     */
    private TotalObserver totalObserver;
    private int colorAccent;
    /**
     * Holds the "numberCartItems" count that removeItem lowers; the editor below is created once
     * and reused for each write.
     */
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Entries whose store item key is absent from this map are deleted from the database when they
     * are bound.
     */
    private Map<String, StoreItem> mapStoreItems;

    CartAdapter(@NonNull FirebaseRecyclerOptions<CartItem> options, Map<String, StoreItem> mapStoreItems,
                int colorAccent, Activity context, TotalObserver totalObserver) {
        super(options);
        mContext = context;
        this.mSharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        this.mapStoreItems = mapStoreItems;
        this.colorAccent = colorAccent;
        this.totalObserver = totalObserver;
    }

    /**
     * The amount is signed and is meant to be added to a running total.
     */
    public interface TotalObserver {
        void onTotalUpdate(double cartTotal);
    }

    /**
     * Unit price is the rate whose key equals the primary option (the last match wins, 0 if none),
     * plus the matching secondary rate. For example, primary rate 20 plus secondary rate 5 gives
     * 25.
     */
    private double getCartItemPrice(StoreItem storeItem, CartItem cartItem) {
        double itemPrice = 0;

        for(Rate rate : storeItem.getRates()) {
            if(rate.getRateKey().equals(cartItem.getPrimaryOption())) {
                itemPrice = rate.getRate();
            }
        }

        // With secondary options enabled, getSelections() must hold at least one selection,
        // because get(0) is read.
        if(cartItem.getSecondaryOption() != null && !cartItem.getSecondaryOption().equals("") && storeItem.getSecondaryOptionEnabled()) {
            // The secondary option is priced from the first selection only
            for (Rate rate : storeItem.getSelections().get(0).getRates()) {
                if(rate.getRateKey().equals(cartItem.getSecondaryOption())) {
                    itemPrice = itemPrice + rate.getRate();
                }
            }
        }

        return itemPrice;
    }

    /**
     * Used when the delivery time is past the buffer; it relabels the shared form button so it
     * leads back to the item detail.
     */
    private void setupDeliveryButton(final MyHolder holder, final StoreItem storeItem) {
        holder.cartFormButton.setText("Update Delivery Time");
        holder.cartFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove from cart and launch the item detail
                removeItem(holder);
                // Request code 5014 makes CartListingActivity.onActivityResult call onBackPressed
                // when the detail screen returns.
                Intent intent = new Intent(mContext, StoreDetailActivity.class);
                intent.putExtra("itemDetailParcelable", storeItem);
                intent.putExtra("itemType", "store_detail");
                mContext.startActivityForResult(intent, 5014);
            }
        });
    }

    /**
     * The cart key is read at click time from holder.getAdapterPosition, so it follows the row
     * even if entries shift after binding.
     */
    private void setupFormButton(final MyHolder holder, final int position, final String formKey) {
        holder.cartFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent formIntent = new Intent(mContext, CustomFormActivity.class);
                formIntent.putExtra("formId", formKey);
                // CartListingActivity's handler for request 5017 reads this key back and stores
                // the returned formEntryKey under that cart entry.
                formIntent.putExtra("cartItemKey", getRef(holder.getAdapterPosition()).getKey());
                mContext.startActivityForResult(formIntent, 5017);

            }
        });
    }

    /**
     * price is one unit's price; cartItem is the bound object, which the buttons change in place
     * and write back whole.
     */
    private void setupQuantityButtons(final MyHolder holder, final double price, final CartItem cartItem) {
        holder.quantityTextView.setText(String.valueOf(cartItem.getQuantity()));
        holder.lowerQuantityButton.setBackgroundColor(colorAccent);

        holder.lowerQuantityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The total is adjusted before the database write, so the displayed sum moves even
                // if the write has not finished.
                totalObserver.onTotalUpdate(price * -1);

                // A decrement at quantity 1 deletes the entry instead of storing a zero quantity.
                if(cartItem.getQuantity() == 1) {
                    removeItem(holder);
                } else {
                    cartItem.setQuantity(cartItem.getQuantity() - 1);
                    // setValue replaces the stored entry; the adapter's listener then rebinds the
                    // row with the new quantity and line price.
                    getRef(holder.getAdapterPosition()).setValue(cartItem);
                }
            }
        });

        holder.addQuantityButton.setBackgroundColor(colorAccent);
        holder.addQuantityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                totalObserver.onTotalUpdate(price);

                cartItem.setQuantity(cartItem.getQuantity() + 1);
                getRef(holder.getAdapterPosition()).setValue(cartItem);

            }
        });
    }

    /**
     * price here is the entry's full price, so deleting three units at 10 reports -30.
     */
    private void setupDeleteButton(final MyHolder holder, final double price) {
        holder.deleteButton.setBackgroundColor(colorAccent);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracts the whole entry's price: its quantity times one unit's price.
                totalObserver.onTotalUpdate(price * -1);
                removeItem(holder);
            }
        });
    }

    /**
     * Static so that CartListingActivity applies the same check when it sets its checkout flag. It
     * returns false unless requestedInfo marks the delivery date as requested.
     */
    static boolean getPastDeliveryBuffer(StoreItem storeItem, long deliveryTime) {
        long currentTime = System.currentTimeMillis();
        boolean itemPastBuffer = false;

        // An item without requested info, or without a flag in it, does not ask for that field.
        if(storeItem.getRequestedInfo() != null && Boolean.TRUE.equals(storeItem.getRequestedInfo().get(CartItem.Tags.DELIVERY_DATE.getDbField()))) {

            // Only items with a delivery time, or delivered more than a day from now, are checked
            itemPastBuffer = !(!Boolean.TRUE.equals(storeItem.getRequestedInfo().get(CartItem.Tags.DELIVERY_TIME.getDbField())) &&
                    (deliveryTime - (1000 * 60 * 60 * 24)) < currentTime);


            // Past the buffer when now plus the buffer time is more than five minutes after delivery
            if(itemPastBuffer) {
                // The buffer time is in minutes and non-positive values count as none. With a
                // 30-minute buffer and delivery at 12:00, at 11:40 the sum 12:10 is after 12:05,
                // so the item is past the buffer; at 11:30 the sum 12:00 is not.
                long bufferTimeMillis = storeItem.getBufferTime() > 0 ? storeItem.getBufferTime() * 60 * 1000 : 0;
                itemPastBuffer = (currentTime + bufferTimeMillis) > (deliveryTime + (1000 * 60 * 5));
            }
        }
        return itemPastBuffer;
    }

    @Override
    protected void onBindViewHolder(@NonNull final MyHolder holder, final int position, @NonNull final CartItem cartItem) {

        // A missing store item sends the row to removeItem below instead of binding it.
        StoreItem storeItem = mapStoreItems.get(cartItem.getStoreItemKey());

        if(storeItem != null) {

            holder.titleTextView.setText(storeItem.getTitle());

            double cartItemPrice = getCartItemPrice(storeItem, cartItem);

            boolean itemPastBuffer = getPastDeliveryBuffer(storeItem, cartItem.getDeliveryTime());

            // Being past the buffer takes priority: such a row shows the delivery button even when
            // a form is also missing.
            if((storeItem.getFormKey() != null && cartItem.getFormEntryKey() == null) || itemPastBuffer) {
                if(itemPastBuffer) {
                    setupDeliveryButton(holder, storeItem);
                } else {
                    setupFormButton(holder, position, storeItem.getFormKey());
                }
                holder.quantityLayout.setVisibility(View.GONE);
                holder.cartFormButton.setVisibility(View.VISIBLE);
                holder.rateTextView.setVisibility(View.GONE);

            } else {
                holder.quantityLayout.setVisibility(View.VISIBLE);
                holder.cartFormButton.setVisibility(View.GONE);
                holder.rateTextView.setVisibility(View.VISIBLE);

                // Line price is quantity times unit price, for example 3 × 12.5 = "$37.50".
                holder.rateTextView.setText(decFormatter.format((double) cartItem.getQuantity() * cartItemPrice));

                setupQuantityButtons(holder, cartItemPrice, cartItem);

            }

            // The delete button is wired in both branches, so rows showing the form or delivery
            // button can still be removed.
            setupDeleteButton(holder, cartItemPrice * cartItem.getQuantity());
            holder.deleteButton.setVisibility(View.VISIBLE);

        } else {
            // Deletes the orphaned entry from the database during binding; CartListingActivity
            // shows the matching toast.
            removeItem(holder);
        }
    }

    /**
     * Acts on the holder's current adapter position. The stored count is only lowered while
     * positive, so it never goes below zero. The cast requires the host activity to be a
     * CartListingActivity.
     */
    private void removeItem(MyHolder holder) {
        getRef(holder.getAdapterPosition()).removeValue();

        int currentCartNumber = this.mSharedPreferences.getInt("numberCartItems", 0);
        if (currentCartNumber > 0) {
            currentCartNumber--;
            this.mEditor.putInt("numberCartItems", currentCartNumber).apply();
            ((CartListingActivity) mContext).updateCartBadge(currentCartNumber);
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = (Activity) parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_cart, parent, false);

        return new MyHolder(v);
    }

    /**
     * Caches the list_item_cart views once per holder, so binding does no view lookups.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView quantityTextView;
        LinearLayout quantityLayout;
        TextView rateTextView;
        Button cartFormButton;
        Button lowerQuantityButton;
        Button addQuantityButton;
        Button deleteButton;

        MyHolder(@NonNull View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.list_title);
            quantityTextView = itemView.findViewById(R.id.list_quantity_value);
            quantityLayout = itemView.findViewById(R.id.cart_quantity);
            rateTextView = itemView.findViewById(R.id.list_rate);
            cartFormButton = itemView.findViewById(R.id.cart_form_button);
            lowerQuantityButton = itemView.findViewById(R.id.lower_quantity);
            addQuantityButton = itemView.findViewById(R.id.add_quantity);
            deleteButton = itemView.findViewById(R.id.delete);
        }
    }
}
