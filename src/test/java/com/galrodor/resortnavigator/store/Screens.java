package com.galrodor.resortnavigator.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * What the store, reservation and booking tests share: opening a menu item the way a tap on its
 * tile does, and finding the texts a screen shows.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * The screen a tap on the community's menu item (main-menu or staff-menu key) starts, as
     * GridMenuAdapter opens it.
     */
    public static Intent menuItemIntent(String menu, String key, CampgroundLocation location) {
        GridMenuItem item = TestSupport.read("location-data/" + location.getID() + "/" + menu + "/" + key)
                .getValue(GridMenuItem.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ResortNavigatorUtils.openMainMenuItem(host, item, location);
        TestSupport.idle();
        return started(host);
    }

    /**
     * The intent the activity started last, as the system hands it to the new screen: written to
     * a parcel and read back, so its Parcelable extras arrive as their CREATORs rebuild them.
     */
    public static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            delivered.setExtrasClassLoader(Screens.class.getClassLoader());
            return delivered;
        } finally {
            parcel.recycle();
        }
    }

    /** Lays out what is pending and gives every shown text below the view, in order. */
    public static List<String> texts(View root) {
        TestSupport.idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        TestSupport.idle();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The first shown view below root whose text is the given one. */
    public static TextView withText(View root, String text) {
        texts(root);
        TextView found = find(root, text);
        if (found == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts(root));
        }
        return found;
    }

    public static TextView withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** The list row (the RecyclerView's child) that shows the text. */
    public static View row(Activity activity, String text) {
        View view = withText(activity, text);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Drags the row across its list with a finger, to the right or to the left, as a swipe on the
     * screen does, and lets the swipe's animation finish.
     */
    public static void swipe(View row, boolean right) {
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) row.getParent();
        long start = android.os.SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        float step = (right ? 1 : -1) * list.getWidth() / 10f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + i * 10,
                    android.view.MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 90,
                android.view.MotionEvent.ACTION_UP, x + 8 * step, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        TestSupport.idle();
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
