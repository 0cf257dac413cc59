/*
 * Lets a tour step row be swiped right to write 1 or left to write 0 into the "scored" child of
 * that step's node, while the row always springs back instead of leaving the list. The steps list
 * is read by adapter position, so it must stay in the adapter's order. onChildDraw installs a
 * touch listener that raises swipeBack when the finger lifts, and convertToAbsoluteDirection
 * consumes that flag to cancel the swipe.
 */
package com.galrodor.resortnavigator.controller;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Step;
import com.google.firebase.database.DatabaseReference;

import java.util.List;

/*  This class is used to capture swipe events for marking steps in tours as 'complete/true' or 'incorrect/false'
*/
public class SwipeController extends ItemTouchHelper.Callback {

    /**
     * Half the screen width in pixels, read once at construction; a swipe must travel farther than
     * this to score, e.g. more than 540 on a 1080-pixel-wide display.
     */
    private int MIN_DISTANCE;
    private List<Step> steps;
    /**
     * Raised by the touch listener on release or cancel, and cleared by the next
     * convertToAbsoluteDirection call.
     */
    private boolean swipeBack;
    private DatabaseReference dbRef;

    public SwipeController( Activity context, DatabaseReference dbRef, List<Step> steps) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        MIN_DISTANCE = displayMetrics.widthPixels/2;
        this.dbRef = dbRef;
        this.steps = steps;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Steps of type "qrscan" get no directions at all; every other step may be swiped either
        // way but never dragged.
        if (steps.get(viewHolder.getAdapterPosition()).getType().equals("qrscan")) {
            //Cannot swipe a qrscan step
            return makeMovementFlags(0, 0);
        } else {
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Returning no direction once after release makes ItemTouchHelper treat the swipe as not
        // allowed, so the row animates back and onSwiped has nothing to do.
        if (swipeBack) {
            swipeBack = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // The listener is replaced on each swipe frame; it only records the release and
            // returns false so the touch still reaches ItemTouchHelper.
            setTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            View itemView = viewHolder.itemView;
            ImageView image = itemView.findViewById(R.id.left_image);
            float width = 0.0f;
            float left = itemView.getLeft();
            float right = itemView.getRight();
            // Stays -1 when dX is 0; the background color then stays 0, which is transparent, and
            // the width check below cannot pass.
            float scored = -1.0f;
            int drawableId = R.drawable.baseline_check_white_36;
            int backgroundColor = 0;

            if(dX > 0) {
                scored = 1.0f;
                width = dX;
                backgroundColor = Color.GREEN;
                // A right swipe paints from the row's left edge to dX; a left swipe paints from
                // right edge plus dX to the right edge, e.g. right 1080 and dX -300 paints 780 to
                // 1080.
                right = dX;
                left = itemView.getLeft();
            } else if (dX < 0) {
                scored = 0.0f;
                width = dX;
                backgroundColor = Color.RED;
                drawableId = R.drawable.baseline_close_white_36;
                right = itemView.getRight();
                left = itemView.getRight() + dX;
            }

            // set the background with the appropriate color based on the side swiped
            Paint p = new Paint();
            p.setColor(backgroundColor);
            c.drawRect(left, itemView.getTop(), right, itemView.getBottom(), p);

            // Past the threshold the icon becomes a check or cross tinted with the side's color,
            // and the score is cast to 1 or 0; each frame drawn past it writes the value again.
            if(Math.abs(width) > MIN_DISTANCE) {
                // Swiped far enough to trigger either color. The float scored is set accordingly; 1.0f or 0.0f
                image.setImageResource(drawableId);
                image.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                updateDatabase(viewHolder.getAdapterPosition(), (int)scored);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void setTouchListener(Canvas c, RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                  float dX, float dY, int actionState, boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                    return false;
                }
            });
        }

    private void updateDatabase(int position, int scored) {
        // Writes under the step's key, so the node is found by key rather than by list position.
        dbRef.child(steps.get(position).getKey()).child("scored").setValue(scored);
    }
}
