package com.galrodor.resortnavigator.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the events tests: events written relative to now (the sample data's times are
 * fixed), the screen opened from its main-menu item, and the rows a user sees.
 */
public final class EventsTesting {
    public static final long HOUR = 3600000L;
    public static final long DAY = 24 * HOUR;

    private EventsTesting() {
    }

    /** Sample community, signed in, with the given events in place of the sample ones. */
    public static CampgroundLocation community() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        TestSupport.signIn("guest@example.com", "Guest");
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("events-resort").removeValue();
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("events-local").removeValue();
        TestSupport.idle();
        return location;
    }

    /**
     * An event as the server keeps it, under events-&lt;tab&gt;/&lt;start millis&gt;; more fields
     * as name, value pairs.
     */
    public static void event(String tab, long start, long duration, String title, String type, String audience,
                      Object... fields) {
        Map<String, Object> event = new HashMap<>();
        event.put("title", title);
        event.put("type", type);
        event.put("audience", audience);
        event.put("description", title + " for everyone.");
        event.put("endDateDuration", duration);
        for (int i = 0; i < fields.length; i += 2) {
            event.put((String) fields[i], fields[i + 1]);
        }
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("events-" + tab)
                .child(String.valueOf(start)).setValue(event);
        TestSupport.idle();
    }

    /** The intent a main-menu item of the community starts. */
    public static Intent menuIntent(String menuId, CampgroundLocation location) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ResortNavigatorUtils.openMainMenuItem(host, menuId, location);
        TestSupport.idle();
        return shadowOf(host).getNextStartedActivity();
    }

    public static EventsActivity openEvents(CampgroundLocation location) {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class, menuIntent("events", location))
                .setup().get();
        TestSupport.idle();
        return activity;
    }

    /** The list of a tab (0 resort, 1 local), laid out. */
    public static RecyclerView list(EventsActivity activity, int tab) {
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The rows a user sees (past ones are collapsed to no height), as "header|title". */
    public static List<String> shownRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getLayoutParams().height == 0) {
                continue;
            }
            TextView header = row.findViewById(R.id.list_start_date);
            TextView title = row.findViewById(R.id.list_title);
            rows.add((header.getVisibility() == View.VISIBLE ? header.getText() : "") + "|" + title.getText());
        }
        return rows;
    }

    /** The shown row with this title. */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.list_title);
            if (row.getLayoutParams().height != 0 && title.contentEquals(text.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + shownRows(list));
    }
}
