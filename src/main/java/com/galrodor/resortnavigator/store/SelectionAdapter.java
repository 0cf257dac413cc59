/*
 * Flattens a list of store item selections into one scrolling list, where each selection adds a
 * title row followed by one row per rate. Each row holds either a title or a rate, and binding
 * shows the views for that kind and hides the rest. Rate rows show the rate title, an optional
 * description, and a positive price as an added charge with an optional unit.
 */
package com.galrodor.resortnavigator.store;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.StoreItemSelection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.MyHolder> {

    private ArrayList<SelectionList> mSelectionList = new ArrayList<>();
    /**
     * Incremented for every entry the constructor adds, so it always equals mSelectionList's size.
     * Selections with two rates and one rate give 5 rows: title, rate, rate, title, rate.
     */
    private int totalCount = 0;
    private DecimalFormat decFormatter;

    SelectionAdapter (List<StoreItemSelection> storeItemSelections) {
        decFormatter = new DecimalFormat("$#,###,###,##0.00");
        for (StoreItemSelection selection : storeItemSelections) {
            mSelectionList.add(new SelectionList(selection.getTitle(), null));
            totalCount++;
            for (Rate rate : selection.getRates()) {
                mSelectionList.add(new SelectionList(null, rate));
                totalCount++;
            }
        }
    }

    /**
     * The constructor passes null for either title or rate, and binding tells the two kinds apart
     * by which one is set.
     */
    private static class SelectionList {
        String title;
        Rate rate;

        SelectionList(String title, Rate rate) {
            this.title = title;
            this.rate = rate;
        }

        public String getTitle() {
            return title;
        }

        Rate getRate() {
            return rate;
        }
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView rateTitleTextView;
        TextView rateTextView;
        TextView rateDescriptionTextView;

        public MyHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            rateTitleTextView = v.findViewById(R.id.list_rate_title);
            rateTextView = v.findViewById(R.id.list_rate);
            rateDescriptionTextView = v.findViewById(R.id.list_rate_description);
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new instance of the ViewHolder using the
        // R.layout.list_item_delivery_selection layout for each item
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_delivery_selection, parent, false);
        return new MyHolder(v);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {

        final SelectionList selectionList = mSelectionList.get(position);
        // Title rows carry only a title and rate rows only a rate. Holders are recycled between
        // the two kinds, so each bind sets every view it shows or hides.
        if (selectionList.getTitle() != null) {
            holder.titleTextView.setText(selectionList.getTitle());
            holder.titleTextView.setVisibility(View.VISIBLE);
            holder.rateTitleTextView.setVisibility(View.GONE);
            holder.rateTextView.setVisibility(View.GONE);
            holder.rateDescriptionTextView.setVisibility(View.GONE);
        } else if (selectionList.getRate() != null) {
            holder.titleTextView.setVisibility(View.GONE);
            holder.rateTitleTextView.setText(selectionList.getRate().getTitle());
            holder.rateTitleTextView.setVisibility(View.VISIBLE);
            if (selectionList.getRate().getDescription() != null && !selectionList.getRate().getDescription().equals("")) {
                holder.rateDescriptionTextView.setText(selectionList.getRate().getDescription());
                holder.rateDescriptionTextView.setVisibility(View.VISIBLE);
            } else {
                holder.rateDescriptionTextView.setVisibility(View.GONE);
            }

            // Hidden first, so rates that are null, zero or negative show no price.
            holder.rateTextView.setVisibility(View.GONE);
            if (selectionList.getRate().getRate() != null) {
                double rate = selectionList.getRate().getRate();
                if (rate > 0) {
                    // For a rate of 2.5 with unit "hr" the text is "(+$2.50/hr)"; with no unit it
                    // is "(+$2.50)".
                    String showMessage = "(+" + decFormatter.format(rate);
                    if (selectionList.getRate().getUnit() != null && !selectionList.getRate().getUnit().equals("")) {
                        showMessage += "/" + selectionList.getRate().getUnit();
                    }
                    showMessage += ")";
                    holder.rateTextView.setText(showMessage);
                    holder.rateTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return totalCount;
    }

}
