/*
 * Shows a guest's reward history from a Firebase query as expandable rows, each headed by its
 * signed points and title. The constructor fixes the campground time zone for the row dates. Each
 * row's description is built as HTML from the date, the optional description and, when enabled,
 * the campground name. onAttachedToRecyclerView keeps the RecyclerView and gives it a reversed
 * layout manager. Tapping a header toggles the description and scrolls an opened row into view.
 */
package com.galrodor.resortnavigator.rewards;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.RewardHistoryItem;
import com.galrodor.resortnavigator.simple.SimpleAdapter;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RewardHistoryAdapter extends FirebaseRecyclerAdapter<RewardHistoryItem, SimpleAdapter.MyHolder> {

    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
    private RecyclerView mRecyclerView;
    private StyleUtils su;
    /**
     * Used for the shared preferences lookup and to build the layout manager.
     */
    private Activity mContext;
    /**
     * The zone is read once, so later changes to the stored time zone do not affect an adapter
     * that already exists.
     */
    private DateTimeFormatter dfRow;

    RewardHistoryAdapter(FirebaseRecyclerOptions<RewardHistoryItem> options, Activity context) {
        super(options);
        mContext = context;
        // The campground time zone comes from shared preferences, so dates are shown in the
        // campground's local time and not the device's (the device's while none is stored).
        DateTimeZone dtz = DateTimeZone.forID(mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).getString("campgroundTimeZone", null));

        dfRow = DateTimeFormat.forPattern("M/d/YYYY").withZone(dtz);
    }

    @Override
    protected void onBindViewHolder(final SimpleAdapter.MyHolder holder, int position, final RewardHistoryItem model) {
        Context viewContext = mRecyclerView.getContext();
        // Redemptions are stored as negative points, so they show with a minus sign, for example
        // "-300".
        String numberPts = numberFormat.format(model.getPoints());
        String title = viewContext.getString(R.string.number_points, numberPts) + " - " + model.getTitle();

        holder.titleTextView.setText(title);

        // The date always leads the description, and each optional part below is added after a
        // blank line made with two HTML breaks.
        String description = dfRow.print(model.getRegisteredTime());
        if(model.getDescription() != null) {
            description += "<br/><br/>" + model.getDescription();
        }
        if(model.getCampgroundName() != null) {
            String campenabled = viewContext.getString(R.string.campground_selector_enable);
            // The campground name is shown only when the campground_selector_enable resource text
            // parses as true (case-insensitive "true"); any other text hides it.
            if (Boolean.parseBoolean(campenabled)) {
                description += "<br/><br/>" + model.getCampgroundName();
            }
        }

        // Rendered as HTML, which turns the break tags into the line breaks between parts.
        su.htmlToTextView(holder.descriptionTextView, description);

        // The arrow uses the accent color, unlike the highlighted-text color used by the config
        // list.
        holder.expandImageView.setColorFilter(su.getColorAccent());

        holder.headerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of the content wrapper is the only expanded state, so each tap
                // flips it and swaps the arrow icon.
                if(holder.contentWrapperRelativeLayout.getVisibility() == View.GONE) {
                    holder.contentWrapperRelativeLayout.setVisibility(View.VISIBLE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
                    ResortNavigatorUtils.scrollToItem(holder.descriptionTextView, mRecyclerView, holder.getAdapterPosition());
                } else {
                    holder.contentWrapperRelativeLayout.setVisibility(View.GONE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
                }
            }
        });
    }

    @Override
    public SimpleAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Created here because RecyclerView creates a holder before binding it, and
        // onBindViewHolder uses su.
        su = new StyleUtils(parent.getContext());
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_simple, parent, false);
        return new SimpleAdapter.MyHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        // Reverse layout places the last item of the query at the top of the list, and
        // stackFromEnd anchors the list's content to the end of the reversed layout.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        // Replaces any layout manager the RecyclerView already had, each time the adapter is
        // attached.
        mRecyclerView.setLayoutManager(llm);
    }

}
