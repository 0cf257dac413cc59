/*
 * Binds the admin's flattened order list against a map from order key to full order. Each list
 * entry is a bar-separated string that marks either a header row or a cart item row. Header rows
 * show order number, date and price, and keep a live listener on the customer's name under the
 * users node, falling back to names on the cart items. Cart item rows show title, quantity,
 * options, site, comments and either the delivery date or a confirm button. Both kinds share one
 * layout and holder, so each bind shows one section and hides the other. The name listener is
 * released when the holder is rebound or recycled.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class OrderHistoryCompletionAdapter extends RecyclerView.Adapter<OrderHistoryCompletionAdapter.MyHolder> {

    /**
     * Formats a price such as 1234.5 as "$1,234.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    /**
     * The same map and list the activity built; nothing in this adapter changes them.
     */
    private Map<String, StoreOrder> storeOrderMap;
    private List<String> orderCartArray;
    private StyleUtils su;
    private DateTimeFormatter dfItem;
    private DateTimeFormatter dfFormat;
    /**
     * Taken once when the adapter is built, and a delivery counts as still ahead only if its time
     * is after this moment. The activity builds a new adapter on each data change, which refreshes
     * it.
     */
    private long currentMillis;
    /**
     * Shared orders node that the confirm button writes to.
     */
    private DatabaseReference dbRef;
    Context mContext;

    OrderHistoryCompletionAdapter(Activity context, Map<String, StoreOrder> storeOrderMap, List<String> orderCartArray, StyleUtils su, DatabaseReference dbRef) {
        this.storeOrderMap = storeOrderMap;
        this.orderCartArray = orderCartArray;
        this.su = su;

        dfItem = DateTimeFormat.forPattern(context.getString(R.string.default_time_format_short));
        dfFormat = DateTimeFormat.forPattern(context.getString(R.string.form_date_format_short));

        currentMillis = System.currentTimeMillis();

        this.dbRef = dbRef;
        mContext = context;
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        TextView orderNumberView;
        TextView orderDateView;
        TextView orderPriceView;
        TextView orderUserNameView;

        TextView cartQuantityTextView;
        TextView cartTitleTextView;
        TextView primaryOptionTextView;
        TextView secondaryOptionTextView;
        TextView deliveryDateTextView;
        TextView siteNumberTextView;
        TextView additionalInfoTextView;
        Button confirmButton;

        RelativeLayout storeOrderRelativeLayout;
        RelativeLayout cartItemRelativeLayout;

        public TextView titleTextView;
        TextView descriptionTextView;
        LinearLayout contentLinearLayout;

        // The header row's listener on its customer's name, removed when the holder is bound again
        DatabaseReference userNameRef;
        ValueEventListener userNameListener;

        MyHolder(View v) {
            super(v);

            orderNumberView = v.findViewById(R.id.order_number);
            orderDateView = v.findViewById(R.id.order_date);
            orderPriceView = v.findViewById(R.id.order_price);
            orderUserNameView = v.findViewById(R.id.order_user_name);

            storeOrderRelativeLayout = v.findViewById(R.id.store_item);
            cartItemRelativeLayout = v.findViewById(R.id.cart_item);

            cartQuantityTextView = v.findViewById(R.id.cart_quantity);
            cartTitleTextView = v.findViewById(R.id.cart_title);
            primaryOptionTextView = v.findViewById(R.id.cart_primary_option);
            secondaryOptionTextView = v.findViewById(R.id.cart_secondary_option);
            deliveryDateTextView = v.findViewById(R.id.delivery_date);
            siteNumberTextView = v.findViewById(R.id.site_number);
            additionalInfoTextView = v.findViewById(R.id.additional_comments);
            confirmButton = v.findViewById(R.id.confirm_button);

            descriptionTextView = v.findViewById(R.id.description);
            contentLinearLayout = v.findViewById(R.id.content);
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new instance of the ViewHolder using the
        // R.layout.list_item_order layout for each item
        View viewDescription =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_order, parent, false);

        return new MyHolder(viewDescription);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyHolder holder, int position) {
        // split takes a regex, so the bar is escaped. "A1|2" gives two parts and is a header,
        // while "A1|0|2" gives three and is the cart item at index 0.
        String[] orderCartItem = orderCartArray.get(position).split("\\|");
        final String orderNumber = orderCartItem[0];
        final StoreOrder model = storeOrderMap.get(orderNumber);
        // Runs before any branch, so a holder that last showed a header drops its name listener
        // even when it now shows an item or an unknown order.
        releaseUserName(holder);

        // If the key is missing from the map, nothing is set and the holder keeps its previous
        // content.
        if (model != null) {
            if (orderCartItem.length == 2) {
                holder.orderNumberView.setText("Order: #" + orderNumber);
                holder.orderDateView.setText(dfFormat.print(model.getOrderTime()));
                holder.orderPriceView.setText(decFormatter.format(model.getPrice()));

                // The listener is kept on the holder and removed when the holder is bound again
                // or recycled, so a name only ever reaches the row of its own order.
                holder.userNameRef = FirebaseUtils
                        .getDatabaseRef(mContext)
                        .child("users")
                        .child(model.getCreatedBy())
                        .child("name");
                holder.userNameListener = holder.userNameRef
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                String value = dataSnapshot.getValue(String.class);

                                StyleUtils.debugText("name", value);

                                // When the user record has no name, the loop keeps the last
                                // non-empty cart item name. With names "", "Ann" and "Bo" the row
                                // shows "Bo"; with none it stays empty.
                                if (TextUtils.isEmpty(value)) {
                                    for (CartItem cartItem : model.getCartItems()) {
                                        if (!TextUtils.isEmpty(cartItem.getName())) {
                                            value = cartItem.getName();
                                        }
                                    }
                                }

                                holder.orderUserNameView.setText(value);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });

                // Header rows show only the order section; cart item rows do the reverse below.
                holder.storeOrderRelativeLayout.setBackgroundColor(su.getColorBackground());
                holder.storeOrderRelativeLayout.setVisibility(View.VISIBLE);
                holder.cartItemRelativeLayout.setVisibility(View.GONE);
            } else {
                // The middle part is the cart item index; the trailing count is not read here.
                final int cartItemIndex = Integer.parseInt(orderCartItem[1]);

                holder.cartItemRelativeLayout.setBackgroundColor(su.getColorPrimary());
                holder.storeOrderRelativeLayout.setVisibility(View.GONE);
                holder.cartItemRelativeLayout.setVisibility(View.VISIBLE);

                final CartItem cartItem = model.getCartItems().get(cartItemIndex);

                holder.cartTitleTextView.setText(cartItem.getStoreItemTitle());
                holder.cartQuantityTextView.setText("Quantity: " + cartItem.getQuantity());
                holder.primaryOptionTextView.setText(cartItem.getPrimaryOptionTitle());

                // Visibility depends on the secondary option value, while the text shown is its
                // title.
                if (!TextUtils.isEmpty(cartItem.getSecondaryOption())) {
                    holder.secondaryOptionTextView.setVisibility(View.VISIBLE);
                    holder.secondaryOptionTextView.setText(cartItem.getSecondaryOptionTitle());
                } else {
                    holder.secondaryOptionTextView.setVisibility(View.GONE);
                }

                if (cartItem.getDeliveryTime() > 0) {
                    String deliveryDate = dfFormat.print(cartItem.getDeliveryTime());
                    String deliveryTime = dfItem.print(cartItem.getDeliveryTime());
                    // A delivery whose short time prints exactly "12:00 am" is shown as a date
                    // only, with no time.
                    if (!deliveryTime.equals("12:00 am")) {
                        deliveryDate += " " + deliveryTime;
                    }
                    holder.deliveryDateTextView.setText(deliveryDate);

                    // Only an unconfirmed delivery later than currentMillis gets the button in
                    // place of the date; past or confirmed deliveries show the date. A delivery
                    // one hour after the last rebuild shows the button.
                    if (!cartItem.isConfirmed() && cartItem.getDeliveryTime() > currentMillis) {
                        holder.deliveryDateTextView.setVisibility(View.GONE);
                        holder.confirmButton.setVisibility(View.VISIBLE);

                        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Sets confirmed on the shared orders node and on the guest's own
                                // copy, which their history reads. The activity's listener then
                                // rebuilds the list, and the row redraws with the date.
                                dbRef.child(orderNumber).child("cartItems").child(orderCartItem[1]).child("confirmed").setValue(true);
                                SwipeOrderHistoryController.confirmGuestCopy(mContext, model, orderNumber, orderCartItem[1]);
                            }
                        });
                    } else {
                        holder.deliveryDateTextView.setVisibility(View.VISIBLE);
                        holder.confirmButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.deliveryDateTextView.setVisibility(View.GONE);
                    holder.confirmButton.setVisibility(View.GONE);
                }

                // Optional fields are hidden when empty, so a recycled holder never shows the
                // previous item's value.
                if (!TextUtils.isEmpty(cartItem.getAdditionalInfo())) {
                    holder.additionalInfoTextView.setVisibility(View.VISIBLE);
                    holder.additionalInfoTextView.setText(cartItem.getAdditionalInfo());
                } else {
                    holder.additionalInfoTextView.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(cartItem.getSite())) {
                    holder.siteNumberTextView.setVisibility(View.VISIBLE);
                    holder.siteNumberTextView.setText(cartItem.getSite());
                } else {
                    holder.siteNumberTextView.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onViewRecycled(@NonNull MyHolder holder) {
        // Drops the name listener when the row leaves the screen, so a recycled holder stops
        // receiving name updates.
        releaseUserName(holder);
    }

    private static void releaseUserName(MyHolder holder) {
        // userNameRef and userNameListener are set together in onBindViewHolder, so a non-null
        // listener always has its ref. Clearing the listener makes a second call do nothing.
        if (holder.userNameListener != null) {
            holder.userNameRef.removeEventListener(holder.userNameListener);
            holder.userNameListener = null;
        }
    }

    @Override
    public int getItemCount() {
        // One row per entry, counting headers and cart items together.
        return orderCartArray.size();
    }
}
