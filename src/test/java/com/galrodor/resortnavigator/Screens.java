package com.galrodor.resortnavigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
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
        // whatever the menu itself started on opening (e.g. the sign-in check) is not the tile's
        while (shadowOf(menu).getNextStartedActivity() != null) {
            TestSupport.idle();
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

    /** The image address a drawee was last given (Fresco keeps it in its image request). */
    public static String imageUri(SimpleDraweeView view) {
        String controller = String.valueOf(view.getController());
        int start = controller.indexOf("uri=") + 4;
        return controller.substring(start, controller.indexOf(',', start));
    }

    /** The overlays drawn over a drawee's image, in order (the hierarchy's layers after the image's own). */
    public static List<Drawable> overlays(SimpleDraweeView view) {
        ArrayDrawable layers = (ArrayDrawable) ((ForwardingDrawable) view.getHierarchy().getTopLevelDrawable()).getDrawable();
        List<Drawable> overlays = new ArrayList<>();
        // Fresco's layers: background, placeholder, image, progress, failure, retry, then overlays
        for (int i = 6; i < layers.getNumberOfLayers(); i++) {
            if (layers.getDrawable(i) != null) {
                overlays.add(((ForwardingDrawable) layers.getDrawable(i)).getDrawable());
            }
        }
        return overlays;
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back here), for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            TestSupport.idle();
        }
    }
}
