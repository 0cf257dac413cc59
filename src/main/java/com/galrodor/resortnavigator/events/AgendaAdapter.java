/*
 * Binds agenda items from a Firebase query into list rows grouped under date headers, using the
 * campground's time zone. The constructor captures "now" and the start of today once, so every
 * later bind compares against those instants. onBindViewHolder shrinks items whose end has passed
 * to zero height. It records the key of the first bound row for each date header in shared sets,
 * so only that row shows the header, and it wires the click target according to item type.
 * onDataChanged re-arms the first-row flag and switches between the list and the empty view.
 */
package com.galrodor.resortnavigator.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class AgendaAdapter extends FirebaseRecyclerAdapter<AgendaItem, AgendaAdapter.MyHolder> {
    /**
     * Kept as an Activity rather than a Context because rows call startActivityForResult and
     * onDataChanged calls findViewById.
     */
    private Activity mContext;
    private int mColorAccent;
    private DateTimeFormatter dfEventStartTime;
    private DateTimeFormatter dfDateHeader;
    /**
     * Captured at construction and never refreshed; decides which items count as ended.
     */
    private Long currentTimeInMillis;
    /**
     * Midnight today in the campground zone; items starting before it get the "Ongoing Event"
     * header.
     */
    private Long startOfDay;
    /**
     * Keys of the rows that display a date header; entries are only added, so a row keeps its
     * header when it is rebound.
     */
    private Set<String> firstEvents = new HashSet<>();
    /**
     * Date headers that already have a row assigned, so later items with the same header stay
     * headerless.
     */
    private Set<String> firstEventsFound = new HashSet<>();
    /**
     * When true, the next non-ended item bound takes a header even if its header text was already
     * assigned.
     */
    private Boolean setFirstEvent = true;
    private Boolean sentOldEventCall = false;

    AgendaAdapter(FirebaseRecyclerOptions<AgendaItem> options, Activity context) {
        super(options);
        mContext = context;

        SharedPreferences sharedPref = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // An unset preference yields the device zone. Otherwise every header and time below is
        // printed in the campground's zone, not the device zone.
        DateTimeZone campgroundTimeZone = DateTimeZone.forID(sharedPref.getString("campgroundTimeZone", null));

        dfEventStartTime = DateTimeFormat.forPattern(mContext.getString(R.string.default_time_format));
        dfDateHeader = DateTimeFormat.forPattern(mContext.getString(R.string.written_date_format));

        dfEventStartTime = dfEventStartTime.withZone(campgroundTimeZone);
        dfDateHeader = dfDateHeader.withZone(campgroundTimeZone);

        // For example, if the campground zone is several hours behind the device, this is the
        // campground's midnight, not the device's.
        startOfDay = new DateTime().withZone(campgroundTimeZone).withTimeAtStartOfDay().getMillis();
        StyleUtils styleUtils = new StyleUtils(mContext);
        mColorAccent = styleUtils.getColorAccent();
        currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
    }


    @Override
    protected void onBindViewHolder(final MyHolder holder, int position, final AgendaItem model) {
        // getType() must be non-null here. For a type other than these two, the icon and click
        // listener stay as the recycled holder last had them.
        if (model.getType().equals("acuityBooking")) {
            holder.imageViewFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            holder.imageViewFavorite.setVisibility(View.VISIBLE);
            holder.imageViewFavorite.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_schedule_white_36dp));
            holder.eventRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bookings build their intent from type and key and pass the detail path as an
                    // extra. Request code 1 is shared with the event branch.
                    Intent goToDetail = ResortNavigatorUtils.getActionIntent(
                            model.getType(),
                            model.getKey(),
                            mContext);
                    goToDetail.putExtra("itemDetailPath", model.getItemDetailPath());
                    mContext.startActivityForResult(goToDetail, 1);
                }
            });
        } else if (model.getType().equals("event")) {
            holder.eventRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Events use the overload that takes the detail path directly instead of the
                    // key.
                    Intent goToDetail = ResortNavigatorUtils.getActionIntent(
                            model.getType(),
                            mContext,
                            model.getItemDetailPath());
                    mContext.startActivityForResult(goToDetail, 1);
                }
            });
            holder.imageViewFavorite.setVisibility(View.VISIBLE);
            holder.imageViewFavorite.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_star_white_24dp));
            holder.imageViewFavorite.setColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP);
        }
        // Example: a 10:00 start with a two-hour duration ends at 12:00, so with "now" captured at
        // 13:00 the row is collapsed. It stays in the adapter, so it still counts toward
        // getItemCount.
        if (model.getStartDate() + model.getEndDateDuration() < currentTimeInMillis) {
            //Remove events that have already ended
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
            if (!sentOldEventCall) {
                sentOldEventCall = true;
            }
        } else {
            model.setStartDate(model.getStartDate());
            final String dateHeader = getDateHeader (model.getStartDate());

            // Bind order decides which row gets the header: the first non-ended item bound for a
            // given header text claims it by key.
            if (setFirstEvent || !firstEventsFound.contains(dateHeader)) {
                firstEvents.add(this.getRef(position).getKey());
                firstEventsFound.add (dateHeader);
            }
            setFirstEvent = false;

            holder.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final String resortNavigatorId = this.getRef(position).getKey();
            // The header is set or hidden on every bind because holders are recycled between rows.
            if (firstEvents.contains(resortNavigatorId)) {
                // Set the date header
                holder.startDateTextView.setText(dateHeader);
                holder.startDateTextView.setVisibility(View.VISIBLE);
            } else {
                holder.startDateTextView.setVisibility(View.GONE);
            }

            holder.titleTextView.setText(model.getTitle());
            holder.locationTextView.setText(model.getLocationName());
            holder.startTimeTextView.setText(dfEventStartTime.print(model.getStartDate()));

            // The hosted icon is always hidden on this screen.
            holder.imageViewHosted.setVisibility (View.GONE);
        }
    }

    @Override
    public void onDataChanged() {
        // If there are no items, show the empty view instead of the list.
        setFirstEvent = true;

        // Ended items remain as zero-height rows, so the count is zero only when the query itself
        // returned nothing.
        if (getItemCount() == 0) {
            TextView view = mContext.findViewById(R.id.empty_view);
            view.setText("You currently do not have any upcoming items in your agenda.");
            view.setVisibility(View.VISIBLE);
            mContext.findViewById(R.id.recycler_view).setVisibility(View.GONE);
        } else {
            mContext.findViewById(R.id.empty_view).setVisibility(View.GONE);
            mContext.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Items starting before today's midnight reach this point only if they have not ended, so they
     * share one "Ongoing Event" header. All later items are labelled with their formatted start
     * date.
     */
    private String getDateHeader(long time) {
        String dateHeader;
        if (time < startOfDay) {
            dateHeader = "Ongoing Event";
        } else {
            dateHeader = dfDateHeader.print(time);
        }
        return dateHeader;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new instance of the ViewHolder using the R.layout.list_item_event layout
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_event, parent, false);

        return new MyHolder(view);
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public View view;
        RelativeLayout eventRelativeLayout;
        TextView startDateTextView;
        TextView titleTextView;
        TextView locationTextView;
        TextView startTimeTextView;
        ImageView imageViewFavorite;
        ImageView imageViewScan;
        ImageView imageViewCost;
        ImageView imageViewCharacter;
        ImageView imageViewHosted;

        /**
         * Each child view is looked up once here so that binding does not repeat the findViewById
         * calls.
         */
        MyHolder(View v) {
            super(v);
            view = v;
            eventRelativeLayout = v.findViewById(R.id.event);
            startDateTextView = v.findViewById(R.id.list_start_date);
            titleTextView = v.findViewById(R.id.list_title);
            locationTextView = v.findViewById(R.id.list_location);
            startTimeTextView = v.findViewById(R.id.list_start_time);
            imageViewFavorite = v.findViewById(R.id.imageview_favorite);
            imageViewScan = v.findViewById(R.id.imageview_scan);
            imageViewCost = v.findViewById(R.id.imageview_cost);
            imageViewCharacter = v.findViewById(R.id.imageview_character);
            imageViewHosted = v.findViewById(R.id.imageview_hosted);
        }
    }
}
