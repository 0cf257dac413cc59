package com.galrodor.resortnavigator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * What the screen tests and the start share: laying a screen out once the database has answered,
 * reading the texts it shows, the drawer's entries, and opening the screen an activity started.
 */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /**
     * Runs the queued callbacks and lays the window out on a tall screen, so every list row is
     * bound.
     */
    public static void layout(Activity activity) {
        for (int i = 0; i < 3; i++) {
            TestSupport.idle();
            View decor = activity.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 3000);
        }
    }

    /**
     * The texts shown below the view, in screen order (top to bottom, then left to right):
     * collapsing toolbar titles as "# title", empty fields as "[hint ...]".
     */
    public static List<String> texts(View view) {
        List<Object[]> found = new ArrayList<>();
        collect(view, found);
        found.sort((a, b) -> {
            int[] pa = (int[]) a[0];
            int[] pb = (int[]) b[0];
            return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
        });
        List<String> texts = new ArrayList<>();
        for (Object[] text : found) {
            texts.add((String) text[1]);
        }
        return texts;
    }

    private static void collect(View view, List<Object[]> found) {
        if (!view.isShown()) {
            return;
        }
        int[] place = new int[2];
        view.getLocationOnScreen(place);
        if (view instanceof CollapsingToolbarLayout) {
            CharSequence title = ((CollapsingToolbarLayout) view).getTitle();
            if (title != null && title.toString().trim().length() > 0) {
                found.add(new Object[]{place, "# " + title});
            }
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            found.add(new Object[]{place, edit.getText().length() > 0
                    ? "[" + edit.getText() + "]" : "[" + edit.getHint() + " ...]"});
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                found.add(new Object[]{place, text.toString()});
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    /** The screen comes back to the front (the one started over it has finished): paused, resumed. */
    public static void backTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        layout(activity);
    }

    /** The shown texts of the rows of a list (RecyclerView or ListView), one string per row. */
    public static List<String> rows(ViewGroup list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** The titles of the navigation drawer's entries, in order. */
    public static List<String> drawerEntries(Activity activity) {
        ListView list = activity.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textview_menu_item)).getText().toString());
        }
        return titles;
    }

    /** Taps the drawer entry with this title, as a user opening the drawer would. */
    public static void clickDrawerEntry(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.drawer_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.textview_menu_item)).getText().toString())) {
                row.performClick();
                TestSupport.idle();
                return;
            }
        }
        fail("no drawer entry " + title + " in " + drawerEntries(activity));
    }

    /** The intent the activity started last (none: fails). */
    public static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    /** Builds, starts and lays out the activity the intent names, as the system would. */
    public static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            layout(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view whose shown text equals text, below root (none: fails). */
    public static View withText(View root, String text) {
        View found = find(root, text);
        assertNotNull("no \"" + text + "\" in " + texts(root), found);
        return found;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
