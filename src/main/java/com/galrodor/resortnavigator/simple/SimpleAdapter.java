/*
 * Binds Simple items from a Firebase query into collapsible rows: a header with title and expand
 * icon, over a hidden area with the description and opening hours. Tapping the header expands the
 * row and scrolls it into view. If the item has hours, consecutive days with matching hours are
 * grouped into runs, and each run's label and hours go into TextViews already in the row's hours
 * layout. The static dateIndex is the write cursor shared by the click handler and createTextView,
 * reset at the start of every hours build. su is created in onCreateViewHolder and used in
 * onBindViewHolder, and mRecyclerView is captured on attach for scrolling.
 */
package com.galrodor.resortnavigator.simple;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Simple;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleAdapter extends FirebaseRecyclerAdapter<Simple, SimpleAdapter.MyHolder> {
    /**
     * Set in onAttachedToRecyclerView and used as the scroll target when a row expands.
     */
    private RecyclerView mRecyclerView;
    /**
     * Static, so one cursor serves every holder and every instance of this adapter. Expands run
     * one at a time on the UI thread, and each one resets it before writing.
     */
    private static int dateIndex;
    /**
     * Replaced on each onCreateViewHolder using the parent's context. onBindViewHolder needs it,
     * and a holder is always created before it is bound.
     */
    private StyleUtils su;

    public SimpleAdapter(FirebaseRecyclerOptions<Simple> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(final MyHolder holder, int position, final Simple model) {
        holder.titleTextView.setText(model.getTitle());
        su.setDescriptionFromModel(holder.descriptionTextView, model);
        holder.expandImageView.setColorFilter(su.getColorAccent());
        // A recycled holder starts collapsed, with no hours, whatever item it showed before.
        holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
        holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
        holder.hoursLayout.setVisibility(View.GONE);

        // The listener is replaced on every bind, so the final model it captures is always the
        // item currently shown by this holder.
        holder.headerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Toggles list items to show content
                if (holder.contentWrapperRelativeLayout.getVisibility() == View.GONE) {
                    holder.contentWrapperRelativeLayout.setVisibility(View.VISIBLE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
                    // Uses the holder's position at click time rather than the bind-time position,
                    // so it stays correct after items shift.
                    ResortNavigatorUtils.scrollToItem(holder.descriptionTextView, mRecyclerView, holder.getAdapterPosition());

                    if (model.getHours() != null) {    //To build out opening hours
                        // The keys fix the day order from Monday to Sunday, because LinkedHashMap
                        // iterates in insertion order.
                        final Map<String, String> dayMap = new LinkedHashMap<>();
                        dayMap.put("Mon", "Monday");
                        dayMap.put("Tue", "Tuesday");
                        dayMap.put("Wed", "Wednesday");
                        dayMap.put("Thu", "Thursday");
                        dayMap.put("Fri", "Friday");
                        dayMap.put("Sat", "Saturday");
                        dayMap.put("Sun", "Sunday");

                        // This reset must happen before any createTextView call, or rows would be
                        // written past the views already in this item's layout. Rows left from an
                        // earlier item are hidden until they are written again.
                        dateIndex = 0;
                        for (int i = 0; i < holder.hoursLayout.getChildCount(); i++) {
                            holder.hoursLayout.getChildAt(i).setVisibility(View.GONE);
                        }
                        holder.hoursLayout.setVisibility(View.VISIBLE); //Make sure everything is showing for hours

                        // startDay and endDay bound the current run of days, and prevHoursList
                        // holds that run's hours. endDay stays empty for a one-day run.
                        StringBuilder hoursStringBuilder = null;
                        List<Hours> prevHoursList = null;
                        String startDay = "";
                        String endDay = "";

                        for (String day : dayMap.keySet()) {
                            // startDay is empty only on the first day, since every later branch
                            // leaves it set.
                            if (startDay.equals("")) { //First item
                                prevHoursList = model.getHours().get(day);
                                startDay = day;
                            }
                            else if (Hours.hoursListEqual(prevHoursList, model.getHours().get(day))) { //Still in same set
                                endDay = day;
                            }
                            else { //Outside of previous range
                                // Writes the finished run, label first and then hours. For
                                // example, take Monday to Friday at 09:00 to 17:00 and the weekend
                                // at 10:00 to 14:00, where hoursListEqual matches each group.
                                // Reaching Sat writes "Mon - Fri" and "09:00 - 17:00". After the
                                // loop, "Sat - Sun" and "10:00 - 14:00" are written, leaving
                                // dateIndex at 4.
                                if (!endDay.equals("")) {
                                    startDay = startDay + " - " + endDay;
                                    endDay = "";
                                }
                                createTextView(holder.hoursLayout, startDay);
                                // A day whose hours map entry is null shows "Closed".
                                if (prevHoursList == null) {
                                    createTextView(holder.hoursLayout, "Closed");
                                }
                                else {
                                    // Each Hours entry becomes one "open - close" line in a single
                                    // TextView. For example, 08:00 to 12:00 and 14:00 to 18:00
                                    // give "08:00 - 12:00\n14:00 - 18:00". An empty list writes
                                    // only the label.
                                    for (Hours listItem : prevHoursList) {
                                        if (hoursStringBuilder == null)
                                            hoursStringBuilder = new StringBuilder();
                                        else
                                            hoursStringBuilder.append("\n");

                                        hoursStringBuilder.append(listItem.getOpen());
                                        hoursStringBuilder.append(" - ");
                                        hoursStringBuilder.append(listItem.getClose());
                                    }
                                    if (hoursStringBuilder != null) {
                                        createTextView(holder.hoursLayout, hoursStringBuilder.toString());
                                        // Cleared so the next run builds a new string.
                                        hoursStringBuilder = null;
                                    }
                                }
                                // The day that broke the run starts the next run.
                                startDay = day;
                                prevHoursList = model.getHours().get(day);

                            }
                        }

                        // The loop writes a run only when a later day differs, so the run ending
                        // on Sunday is written here using the same label and hours rules.
                        String lastRange = (!endDay.equals("")) ? startDay + " - " + endDay : startDay;
                        createTextView(holder.hoursLayout, lastRange);
                        if (prevHoursList == null) {
                            createTextView(holder.hoursLayout, "Closed");
                        }
                        else {
                            for (Hours listItem : prevHoursList) {
                                if (hoursStringBuilder == null)
                                    hoursStringBuilder = new StringBuilder();
                                else
                                    hoursStringBuilder.append("\n");

                                hoursStringBuilder.append(listItem.getOpen());
                                hoursStringBuilder.append(" - ");
                                hoursStringBuilder.append(listItem.getClose());
                            }
                            if (hoursStringBuilder != null) {
                                createTextView(holder.hoursLayout, hoursStringBuilder.toString());
                                hoursStringBuilder = null;
                            }
                        }

                    }
                    su.wrapHours(holder.contentWrapperRelativeLayout);
                }
                else {
                    // Collapsing only hides the content. The hours views keep their text until the
                    // next expand rewrites them.
                    holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
                }
            }
        });
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        su = new StyleUtils(parent.getContext());
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_simple, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Reuses TextViews already in the layout by position instead of adding new ones, so
     * hoursLayout must contain at least 14 children: a day label and hours for each of up to seven
     * runs. Views past dateIndex stay as the expand left them, hidden.
     */
    private static void createTextView(ViewGroup parent, String text) {
        // Relies on the cursor being within the child count, which holds for at most seven runs of
        // two views each.
        TextView v = (TextView) parent.getChildAt(dateIndex);
        v.setText(text);
        v.setVisibility(View.VISIBLE);
        dateIndex++;
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView descriptionTextView;
        public ImageView expandImageView;
        public RelativeLayout headerRelativeLayout;
        public RelativeLayout contentWrapperRelativeLayout;
        public ViewGroup hoursLayout;

        /**
         * Looks up the row's views once per holder, so binding only sets values.
         */
        public MyHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            descriptionTextView = v.findViewById(R.id.description);
            expandImageView = v.findViewById(R.id.list_expand_image);
            headerRelativeLayout = v.findViewById(R.id.list_header);
            contentWrapperRelativeLayout = v.findViewById(R.id.content);
            hoursLayout = v.findViewById(R.id.hours);
        }
    }
}
