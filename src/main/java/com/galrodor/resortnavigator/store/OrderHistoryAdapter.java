/*
 * Binds the guest's own orders to collapsible rows, shown in the reverse of the query's order.
 * Each header reads order number, price and order date. Each body lists every cart item with its
 * quantity and, for scheduled deliveries, whether the delivery is confirmed. When the intent names
 * an order number and cart item index, that order starts expanded. If that item is still
 * unconfirmed, a highlighted reminder with a tappable phone number is added under it. Tapping a
 * header toggles its body.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;

import java.text.DecimalFormat;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class OrderHistoryAdapter extends FirebaseRecyclerAdapter<StoreOrder,
        OrderHistoryAdapter.MyHolder> {

    /**
     * Formats prices, for example 1234.5 as "$1,234.50" and 0.5 as "$0.50".
     */
    private DecimalFormat decFormatter;
    private DateTimeFormatter dfItem;
    private DateTimeFormatter dfFormat;
    /**
     * Stays -1 when the intent has no cart item index, and List.indexOf never returns -1 for an
     * item that is in the list, so no reminder is added then.
     */
    private int mCartItemIndex;
    private StyleUtils su;
    private String mOrderNumber;
    private String mStoreItemConfirmationPhone;
    private String mStoreItemTitle;

    OrderHistoryAdapter(FirebaseRecyclerOptions<StoreOrder> options, StyleUtils su, Activity context) {
        super(options);
        decFormatter = new DecimalFormat("$#,###,###,##0.00");
        this.su = su;

        dfItem = DateTimeFormat.forPattern(context.getString(R.string.default_time_format));
        dfFormat = DateTimeFormat.forPattern(context.getString(R.string.form_date_format));

        // All four reminder values are read only when ORDER_NUMBER is present; otherwise
        // mOrderNumber stays null and no key matches it.
        if (context.getIntent().getExtras() != null && context.getIntent().hasExtra("ORDER_NUMBER")) {
            mOrderNumber = context.getIntent().getStringExtra("ORDER_NUMBER");
            mStoreItemTitle = context.getIntent().getStringExtra("STORE_ITEM_TITLE");
            mCartItemIndex = context.getIntent().getIntExtra("CART_ITEM_INDEX", -1);
            mStoreItemConfirmationPhone = context.getIntent().getStringExtra("STORE_ITEM_CONFIRMATION_PHONE");
        }

    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView descriptionTextView;
        RelativeLayout contentWrapperRelativeLayout;
        ImageView expandImageView;
        RelativeLayout headerRelativeLayout;

        MyHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            descriptionTextView = v.findViewById(R.id.description);
            expandImageView = v.findViewById(R.id.list_expand_image);
            headerRelativeLayout = v.findViewById(R.id.list_header);
            contentWrapperRelativeLayout = v.findViewById(R.id.content);
        }
    }

    @Override
    protected void onBindViewHolder(@NonNull final MyHolder holder, int position, final StoreOrder model) {
        // Reverses the position to match getItem, which FirebaseUI uses to supply model. With 3
        // orders, position 0 binds index 2, so the ref and key below belong to the same order as
        // model.
        final int itemPosition = getItemCount() - 1 - position;
        final DatabaseReference ref = getRef(itemPosition);
        final String key = ref.getKey();

        // The row named by the intent is bound expanded, with the collapse icon.
        if (key.equals(mOrderNumber)) {
            holder.contentWrapperRelativeLayout.setVisibility(View.VISIBLE);
            holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
        }

        // With key K1 and price 12.5, the title reads "Order #K1 - $12.50 - " followed by the
        // order time in the form date format.
        String s = "Order #" + key + " - ";
        s += decFormatter.format(model.getPrice()) + " - ";
        s += dfFormat.print(model.getOrderTime());

        holder.titleTextView.setText(s);
        holder.expandImageView.setColorFilter(su.getColorHighlightedText());

        StringBuilder storeDescriptionBuffer = new StringBuilder();
        // Start of the reminder text within the description, or -1 when no reminder is added.
        int i = -1;
        String deliveryConfirmation;
        for (CartItem cartItem: model.getCartItems()) {
            storeDescriptionBuffer.append("Qty. ");
            storeDescriptionBuffer.append(cartItem.getQuantity());
            storeDescriptionBuffer.append(" - ");
            storeDescriptionBuffer.append(cartItem.getStoreItemTitle());
            storeDescriptionBuffer.append("\n");

            // Items with a delivery time of 0 get only their quantity and title line, with no
            // confirmation status.
            if (cartItem.getDeliveryTime() != 0) {
                if (cartItem.isConfirmed()) {
                    deliveryConfirmation = "Item Order Confirmed";
                } else {
                    deliveryConfirmation = "*Item Order Not Confirmed";
                }

                storeDescriptionBuffer.append("   ");
                storeDescriptionBuffer.append(deliveryConfirmation);
                storeDescriptionBuffer.append("\n");

                // The reminder uses the title and phone from the intent, not from the cart item.
                // It is added only to the item the reminder named (ORDER_NUMBER, CART_ITEM_INDEX),
                // while that item is still unconfirmed.
                if (key.equals(mOrderNumber) && model.getCartItems().indexOf(cartItem) == mCartItemIndex
                        && !cartItem.isConfirmed()) {
                    // Recorded before appending, so the highlight starts at the reminder's first
                    // character.
                    i = storeDescriptionBuffer.length();
                    storeDescriptionBuffer.append(mStoreItemTitle).append(" delivery scheduled for ")
                            .append(dfItem.print(cartItem.getDeliveryTime()))
                            .append(" has not been confirmed.")
                            .append("\n").append("Please call ");
                    if (mStoreItemConfirmationPhone != null) {
                        storeDescriptionBuffer.append(mStoreItemConfirmationPhone).append(" ");
                    }
                    storeDescriptionBuffer.append("to confirm your order has been picked up");
                }
            }

        }

        Spannable storeDescriptionText = new SpannableString(storeDescriptionBuffer);

        int highlightColor = su.getColorHighlightedText();

        // The span runs from the reminder's start to the end of the whole description, including
        // any item lines appended after it.
        if (i > -1) {
            storeDescriptionText.setSpan(new ForegroundColorSpan(highlightColor), i, storeDescriptionBuffer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.descriptionTextView.setText(storeDescriptionText, TextView.BufferType.SPANNABLE);
        // Turns phone numbers anywhere in the description into tappable links, including the
        // confirmation phone in the reminder.
        Linkify.addLinks(holder.descriptionTextView, Linkify.PHONE_NUMBERS);
        holder.descriptionTextView.setLinkTextColor(highlightColor);

        holder.headerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expand state lives only in the holder's views, toggled between GONE and VISIBLE
                // along with the matching icon.
                if (holder.contentWrapperRelativeLayout.getVisibility() == View.GONE) {
                    holder.contentWrapperRelativeLayout.setVisibility(View.VISIBLE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
                } else {
                    holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
                }
            }
        });

    }

    @Override
    public StoreOrder getItem(int position) {
        // Reads items in reverse, so the last child of the query is shown first; onBindViewHolder
        // applies the same mapping for getRef.
        return super.getItem(getItemCount() - 1 - position);
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new instance of the ViewHolder using the
        // R.layout.list_item_simple layout for each item
        View viewDescription =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_simple, parent, false);

        return new MyHolder(viewDescription);
    }
}
