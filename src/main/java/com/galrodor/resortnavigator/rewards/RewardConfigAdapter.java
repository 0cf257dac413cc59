/*
 * Shows the redeemable reward items from a Firebase query as expandable rows, each headed by its
 * formatted point value and title. onCreateViewHolder inflates the shared simple row layout and
 * creates the StyleUtils that binding uses. onAttachedToRecyclerView keeps the RecyclerView for
 * its context and for scrolling. Tapping a row header toggles its description open or closed and
 * scrolls an opened row into view.
 */
package com.galrodor.resortnavigator.rewards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.RewardItem;
import com.galrodor.resortnavigator.simple.SimpleAdapter;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.text.NumberFormat;
import java.util.Locale;

public class RewardConfigAdapter extends FirebaseRecyclerAdapter<RewardItem, SimpleAdapter.MyHolder> {

    /**
     * Uses the device locale, so 1500 points reads as "1,500" in US English.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
    private RecyclerView mRecyclerView;
    /**
     * Created in onCreateViewHolder, which RecyclerView calls for a holder before any bind, and
     * replaced with a new instance on each call.
     */
    private StyleUtils su;

    RewardConfigAdapter(FirebaseRecyclerOptions<RewardItem> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(final SimpleAdapter.MyHolder holder, int position, final RewardItem model) {

        String numberPts = numberFormat.format(model.getPoints());
        // Reads its context from the attached RecyclerView, so binding depends on
        // onAttachedToRecyclerView having already run.
        String title = mRecyclerView.getContext().getString(R.string.number_points, numberPts) + " - " + model.getTitle();

        holder.titleTextView.setText(title);

        // The description content comes from the model through StyleUtils.
        su.setDescriptionFromModel(holder.descriptionTextView, model);

        holder.expandImageView.setColorFilter(su.getColorHighlightedText());

        holder.headerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content wrapper's visibility is the only expanded-or-collapsed state, so
                // each tap flips it and swaps the arrow icon to match.
                if(holder.contentWrapperRelativeLayout.getVisibility() == View.GONE) {
                    holder.contentWrapperRelativeLayout.setVisibility(View.VISIBLE);
                    holder.expandImageView.setImageResource(R.drawable.ic_expand_less_white_24dp);
                    // The adapter position is looked up at tap time, not taken from the bound
                    // position, so it stays right after items move.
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
        su = new StyleUtils(parent.getContext());
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_simple, parent, false);
        return new SimpleAdapter.MyHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for its context in binding and as the list that scrollToItem scrolls.
        mRecyclerView = recyclerView;
    }

}
