package com.galrodor.resortnavigator.events;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the events tests: events written relative to now (the sample data's times are
 * fixed), the screen opened from its main-menu item, and its rows as a user sees them.
 */
public final class EventsTesting {
    /**
     * Milliseconds, the unit of event keys and durations.
     */
    public static final long HOUR = 3600000L;
    public static final long DAY = 24 * HOUR;

    private EventsTesting() {
    }

    /** Sample community, signed in, with the given events in place of the sample ones. */
    public static CampgroundLocation community() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        TestSupport.signIn("guest@example.com", "Guest");
        // The sample events have fixed times. Removing both tabs leaves only events written
        // relative to now.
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
        // The description follows the title, e.g. "Bingo for everyone.".
        event.put("description", title + " for everyone.");
        event.put("endDateDuration", duration);
        // Extra fields come in pairs, and a pair may overwrite a default above. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            event.put((String) fields[i], fields[i + 1]);
        }
        // The key is the start millis as text, the same key used in favourite, RSVP and agenda
        // paths.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("events-" + tab)
                .child(String.valueOf(start)).setValue(event);
        TestSupport.idle();
    }

    public static EventsActivity openEvents(CampgroundLocation location) {
        return ScreenSupport.open(ScreenSupport.menuIntent("events", location));
    }

    /** The rows a user sees (past ones are collapsed to no height), as "header|title". */
    public static List<String> shownRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (View row : ScreenSupport.shownRows(list)) {
            TextView header = row.findViewById(R.id.list_start_date);
            TextView title = row.findViewById(R.id.list_title);
            // A hidden header reads as empty, giving "|Title".
            rows.add((header.getVisibility() == View.VISIBLE ? header.getText() : "") + "|" + title.getText());
        }
        return rows;
    }
}
