/*
 * Flattens a delivery's selection map into one list of rows, each either a heading or a rate. The
 * constructor builds that list once, in the map's iteration order, so later changes to the map are
 * not shown. Both row kinds use a single item layout. Binding picks a kind by whether the row has
 * a title, and shows only that kind's views.
 */
package com.galrodor.resortnavigator.delivery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Rate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A campsite delivery's selections as one list: a title row for each selection name, followed by
 * one row for each of its rates, in the map's order.
 */
class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.MyHolder> {

    /**
     * Row count and binding both read this list only; it is filled once in the constructor.
     */
    private ArrayList<SelectionRow> mSelectionRows = new ArrayList<>();
    /**
     * The pattern groups by thousands and keeps two decimals with a leading zero, e.g. 1234.5
     * prints "$1,234.50" and 0.5 prints "$0.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    SelectionAdapter(Map<String, List<Rate>> selections) {
        // A selection with a null list still gets its heading row, just with no rates under it; an
        // empty map leaves the list empty.
        for (Map.Entry<String, List<Rate>> selection : selections.entrySet()) {
            mSelectionRows.add(new SelectionRow(selection.getKey(), null));
            if (selection.getValue() != null) {
                for (Rate rate : selection.getValue()) {
                    mSelectionRows.add(new SelectionRow(null, rate));
                }
            }
        }
    }

    /**
     * A heading row carries a title and a null rate, while a rate row carries a null title.
     */
    private static class SelectionRow {
        String title;
        Rate rate;

        SelectionRow(String title, Rate rate) {
            this.title = title;
            this.rate = rate;
        }
    }

    /**
     * One layout holds the views of both row kinds, and binding hides whichever kind a row does
     * not use.
     */
    static class MyHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView rateTitleTextView;
        TextView rateTextView;
        TextView rateDescriptionTextView;

        MyHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            rateTitleTextView = v.findViewById(R.id.list_rate_title);
            rateTextView = v.findViewById(R.id.list_rate);
            rateDescriptionTextView = v.findViewById(R.id.list_rate_description);
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_delivery_selection, parent, false);
        return new MyHolder(v);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        SelectionRow row = mSelectionRows.get(position);

        // Rows are recycled between the two kinds, so each bind sets every view it shows or hides.
        if (row.title != null) {
            holder.titleTextView.setText(row.title);
            holder.titleTextView.setVisibility(View.VISIBLE);
            holder.rateTitleTextView.setVisibility(View.GONE);
            holder.rateTextView.setVisibility(View.GONE);
            holder.rateDescriptionTextView.setVisibility(View.GONE);
        } else {
            Rate rate = row.rate;
            holder.titleTextView.setVisibility(View.GONE);
            holder.rateTitleTextView.setText(rate.getTitle());
            holder.rateTitleTextView.setVisibility(View.VISIBLE);

            // An empty description is hidden in the same way as a missing one.
            if (rate.getDescription() != null && !rate.getDescription().equals("")) {
                holder.rateDescriptionTextView.setText(rate.getDescription());
                holder.rateDescriptionTextView.setVisibility(View.VISIBLE);
            } else {
                holder.rateDescriptionTextView.setVisibility(View.GONE);
            }

            // Only a charge above zero is shown, e.g. 2.5 with unit "each" reads "(+$2.50/each)".
            holder.rateTextView.setVisibility(View.GONE);
            // A null, zero or negative rate leaves the charge hidden, e.g. a free option shows
            // only its title.
            if (rate.getRate() != null && rate.getRate() > 0) {
                String showMessage = "(+" + decFormatter.format(rate.getRate());
                // Without a unit the charge reads "(+$2.50)".
                if (rate.getUnit() != null && !rate.getUnit().equals("")) {
                    showMessage += "/" + rate.getUnit();
                }
                showMessage += ")";
                holder.rateTextView.setText(showMessage);
                holder.rateTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mSelectionRows.size();
    }
}
