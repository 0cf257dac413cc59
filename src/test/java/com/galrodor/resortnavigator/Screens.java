package com.galrodor.resortnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.menu.GridMenuActivity;

import org.robolectric.Robolectric;

/**
 * Helpers for the screen tests: open a main-menu tile as a guest does, lay out a list, and find
 * a view by the text it shows.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Shows the chosen community's main menu, taps the tile with this name and returns the
     * intent the menu starts.
     */
    public static Intent tapMenu(String name) {
        GridMenuActivity menu = Robolectric.buildActivity(GridMenuActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView grid = menu.findViewById(R.id.gridview);
        View tile = withText(layout(grid), name);
        if (tile == null) {
            throw new AssertionError("no menu tile " + name);
        }
        tile.performClick();
        TestSupport.idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Binds and lays out a list's rows (Robolectric draws nothing by itself). */
    public static RecyclerView layout(RecyclerView list) {
        TestSupport.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The visible view below root showing exactly this text; inside a list, the row holding it. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return root instanceof RecyclerView ? group.getChildAt(i) : found;
                }
            }
        }
        return null;
    }
}
