package com.galrodor.resortnavigator.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    /** Lays out what is pending and gives every text the screen shows, in order. */
    public static List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        TestSupport.idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        TestSupport.idle();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Fails unless each of the expected texts is among those shown. */
    public static void assertShows(List<String> texts, String... expected) {
        for (String text : expected) {
            if (!texts.contains(text)) {
                throw new AssertionError("\"" + text + "\" is not shown in " + texts);
            }
        }
    }

    /** The first shown view whose text is the given one. */
    public static TextView withText(Activity activity, String text) {
        List<String> texts = texts(activity);
        TextView found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts);
        }
        return found;
    }

    /** The form library's row (a title over its value) with the title. */
    public static View field(Activity activity, String title) {
        return (View) withText(activity, title).getParent();
    }

    public static void type(Activity activity, String title, String text) {
        ((EditText) field(activity, title).findViewById(R.id.formElementValue)).setText(text);
    }

    public static void choose(Activity activity, String title, String option) {
        field(activity, title).findViewById(R.id.formElementValue).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter options = dialog.getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            if (option.equals(String.valueOf(options.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** Fills in a name and agrees on the form screen started with the intent, and sends it. */
    public static CustomFormActivity signForm(Intent formIntent) {
        CustomFormActivity form = Robolectric.buildActivity(CustomFormActivity.class, formIntent).setup().get();
        type(form, "Name", "Kim Lee");
        ((SwitchCompat) form.findViewById(R.id.formElementSwitch)).setChecked(true);
        withText(form, form.getString(R.string.form_custom_submit)).performClick();
        TestSupport.idle();
        return form;
    }

    /** The list row (the RecyclerView's child) that shows the text. */
    public static View row(Activity activity, String text) {
        View view = withText(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Drags the row across its list with a finger, to the right or to the left, as a swipe on the
     * screen does, and lets the swipe's animation finish.
     */
    public static void swipe(View row, boolean right) {
        RecyclerView list = (RecyclerView) row.getParent();
        long start = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        float step = (right ? 1 : -1) * list.getWidth() / 10f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10,
                    MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 90,
                MotionEvent.ACTION_UP, x + 8 * step, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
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
