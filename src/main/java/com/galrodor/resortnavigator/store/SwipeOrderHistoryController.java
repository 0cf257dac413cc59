/*
 * Turns horizontal swipes on order-history rows into order status changes: left cancels (level 1)
 * and right completes (level 2). updateCartData must supply the row entries and orders before a
 * swipe, because a row position is resolved through them. A swipe on a whole order with several
 * items asks for confirmation first. Any other swipe writes the item's completed level, marks it
 * confirmed, mirrors the confirmation into the guest's own copy, and may complete the order. Each
 * write offers a snackbar undo that removes the completed values.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeOrderHistoryController extends ItemTouchHelper.Callback{
    /**
     * Called only when the user dismisses the confirm-all dialog, with the row's current adapter
     * position.
     */
    public interface SwipeOrderHistoryControllerListener{
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

    private ColorDrawable background;
    private Drawable icon;
    private boolean swipeBack;
    private SwipeOrderHistoryControllerListener listener;
    private DatabaseReference dbRef;
    private Activity mContext;
    /**
     * One entry per adapter position, in the "orderKey|..." form that onSwiped splits.
     */
    private List<String> orderCartArray = new ArrayList<>();
    private Map<String, StoreOrder> storeOrderMap = new HashMap<>();
    private StyleUtils su;

    SwipeOrderHistoryController(Activity context, DatabaseReference dbRef, SwipeOrderHistoryControllerListener listener, StyleUtils su){
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        StyleUtils.debugText("Cont orderCartArray", String.valueOf(orderCartArray.size()));
        // Both drawables are replaced in onChildDraw by the pair matching the swipe direction.
        background = new ColorDrawable(Color.RED);
        this.listener = listener;
        this.dbRef = dbRef;
        this.mContext = context;
        this.su = su;

        icon = ContextCompat.getDrawable(context, R.drawable.baseline_check_white_36);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag flags, so rows cannot be reordered; only left and right swipes are allowed.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // A one-shot switch: when set, the next direction check returns 0, so that gesture is not
        // treated as a swipe, and the flag resets.
        if(swipeBack) {
            swipeBack = false;
            return 0;
        }
        else
            return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // The icon's vertical margin is reused as its horizontal inset; for a 120px row and a 36px
        // icon it is 42px on each side.
        int iconMarginV = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) { // Swiping to the right
            icon = ContextCompat.getDrawable(mContext, R.drawable.baseline_check_white_36);
            background = new ColorDrawable(Color.GREEN);

            int iconLeft = itemView.getLeft() + iconMarginV;
            int iconRight = itemView.getLeft() + iconMarginV + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The coloured area follows the swipe offset and reaches 20px past it, so no gap shows
            // behind the row's edge.
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20,
                    itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            icon = ContextCompat.getDrawable(mContext, R.drawable.baseline_cancel_white_36);
            background = new ColorDrawable(Color.RED);

            int iconLeft = itemView.getRight() - iconMarginV - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMarginV;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            background.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Zero bounds draw no background while the row is at rest.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Stores the given list and map themselves, so later changes the caller makes to them are seen
     * by onSwiped.
     */
    void updateCartData(List<String> cartData, Map<String, StoreOrder> storeOrderMap){
        orderCartArray = cartData;
        this.storeOrderMap = storeOrderMap;
    }

    /**
     * A cartItemIndex of -1 means the whole order and labels the message "Order"; otherwise the
     * item's title is used.
     */
    private void createSnackbar(final DatabaseReference dbRef, final StoreOrder storeOrder, final String orderKey, final int cartItemIndex){
        String itemReference = "Order";
        if(cartItemIndex>=0)
            itemReference = storeOrder.getCartItems().get(cartItemIndex).getStoreItemTitle();

        Snackbar snackbar = Snackbar.make(mContext.findViewById(R.id.coordinator_layout), itemReference + " removed from cart!",Snackbar.LENGTH_LONG);
        snackbar.setAction("UNDO", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo clears only the completed values; confirmed flags written by the swipe stay
                // set.
                if(cartItemIndex>=0)
                    dbRef.child(orderKey).child("cartItems").child(String.valueOf(cartItemIndex)).child("completed").removeValue();
                else
                    for(int i=0;i<storeOrder.getCartItems().size();i++)
                        dbRef.child(orderKey).child("cartItems").child(String.valueOf(i)).child("completed").removeValue();
                // The order-level completed value is cleared in both cases.
                dbRef.child(orderKey).child("completed").removeValue();
            }
        });
        snackbar.setActionTextColor(su.getColorHighlightedText());
        snackbar.show();
    }

    @Override
    public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int direction) {
        int position = viewHolder.getAdapterPosition();
        // Left gives 1 and the "Cancel" wording; right gives 2 and "Complete".
        int completedLevel = 1;
        if(direction==ItemTouchHelper.RIGHT)
            completedLevel = 2;

        // Entries are "orderKey|..." for whole orders, with the cart item index second for single items
        String[] indicies = orderCartArray.get(position).split("\\|");
        int cartItemIndex = 0;
        // Only entries with more than two parts carry an item index: "k1|3|x" gives index 3, while
        // "k1|x" keeps 0.
        if(indicies.length>2)
            cartItemIndex = Integer.parseInt(indicies[1]);

        final StoreOrder storeOrder = storeOrderMap.get(indicies[0]);
        final String storeOrderKey = indicies[0];

        if (storeOrder!=null) {
            // A whole-order entry with several items needs confirmation; a one-item order or a
            // single-item entry is written at once.
            if (indicies.length<=2 && storeOrder.getCartItems().size()>1) {
                String actionLabel = (completedLevel==2)?"Complete":"Cancel";
                String descriptionLabel = (completedLevel==2)?"completed":"cancelled";
                final int completed = completedLevel;

                new AlertDialog.Builder(mContext)
                        .setTitle(storeOrder.getOrderNumber())
                        .setMessage("Do you want to mark all " + storeOrder.getCartItems().size() + " items as " + descriptionLabel + "?")
                        .setPositiveButton(actionLabel + " All", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every item gets the chosen level, a confirmed flag and a
                                // guest-copy confirmation before the order itself gets the level.
                                for (int i = 0; i < storeOrder.getCartItems().size(); i++) {
                                    dbRef.child(storeOrderKey).child("cartItems").child(String.valueOf(i)).child("completed").setValue(completed);
                                    dbRef.child(storeOrderKey).child("cartItems").child(String.valueOf(i)).child("confirmed").setValue(true);
                                    confirmGuestCopy(mContext, storeOrder, storeOrderKey, String.valueOf(i));
                                }
                                dbRef.child(storeOrderKey).child("completed").setValue(completed);

                                createSnackbar(dbRef, storeOrder, storeOrderKey, -1);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
                                dialog.dismiss();
                            }
                        }).create().show();

            }
            else {
                // Counts the items already done plus the one being swiped; with 3 items, one of
                // them already done, swiping index 2 counts 2, so the order stays open.
                int numberCompleted = 0;
                for (int i = 0; i < storeOrder.getCartItems().size(); i++) {
                    if (storeOrder.getCartItems().get(i).getCompleted() > 0 || cartItemIndex == i) {
                        numberCompleted++;
                    }
                }

                dbRef.child(storeOrderKey).child("cartItems").child(String.valueOf(cartItemIndex)).child("completed").setValue(completedLevel);
                dbRef.child(storeOrderKey).child("cartItems").child(String.valueOf(cartItemIndex)).child("confirmed").setValue(true);
                confirmGuestCopy(mContext, storeOrder, storeOrderKey, String.valueOf(cartItemIndex));

                // The order takes this swipe's level only once every item is done, even if earlier
                // items used a different level.
                if (numberCompleted == storeOrder.getCartItems().size()) {
                    dbRef.child(storeOrderKey).child("completed").setValue(completedLevel);
                }

                createSnackbar(dbRef, storeOrder, storeOrderKey, cartItemIndex);
            }
        }
    }

    /**
     * Marks a cart item confirmed on the guest's own copy of the order, which their history reads.
     */
    static void confirmGuestCopy(Context context, StoreOrder order, String orderKey, String cartItemIndex) {
        // Writes to users/<creator>/campground-locations/<location id>/orders/<order
        // key>/cartItems/<index>/confirmed, so it depends on the order's creator and the context's
        // current location.
        FirebaseUtils.getDatabaseRef(context).child("users").child(order.getCreatedBy())
                .child("campground-locations").child(FirebaseUtils.getCampgroundLocationId(context))
                .child("orders").child(orderKey).child("cartItems").child(cartItemIndex).child("confirmed").setValue(true);
    }
}
