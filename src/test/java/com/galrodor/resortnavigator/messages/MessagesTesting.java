package com.galrodor.resortnavigator.messages;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The message rows a user sees on a tab of MessagesActivity (hidden ones have no height).
 */
public final class MessagesTesting {

    private MessagesTesting() {
    }

    /** The list of a tab (0 messages, 1 private threads), laid out. */
    public static RecyclerView list(MessagesActivity activity, int tab) {
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /** Titles of the shown rows, in screen order. */
    public static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getLayoutParams().height != 0) {
                titles.add(((TextView) row.findViewById(R.id.list_title)).getText().toString().trim());
            }
        }
        return titles;
    }

    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.list_title);
            if (row.getLayoutParams().height != 0 && title.equals(text.getText().toString().trim())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + shownTitles(list));
    }
}
