/*
 * Populates a spinner with Rate entries, drawing both the closed spinner and each drop-down row
 * through one shared builder that shows the title and, when a non-zero rate exists, a formatted
 * surcharge. Rows read by position from the same list that was handed to the constructor.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Rate;

import java.text.DecimalFormat;
import java.util.List;

class SelectionSpinnerAdapter extends ArrayAdapter<Rate> {

    private List<Rate> rates;
    private Activity mContext;
    private DecimalFormat decFormatter;

    SelectionSpinnerAdapter(Context context, int resource, List<Rate> objects) {
        super(context, resource, objects);
        // Formats amounts with a dollar sign, thousands grouping and exactly two decimals, so
        // 1234.5 becomes $1,234.50.
        decFormatter = new DecimalFormat("$#,###,###,##0.00");
        // The cast requires the context to be an Activity, since its layout inflater builds each
        // row; any other Context throws ClassCastException here.
        mContext = (Activity) context;
        rates = objects;

    }

    private View getCustomView(int position, ViewGroup parent) {

        Rate rate = rates.get(position);

        LayoutInflater inflater = mContext.getLayoutInflater();
        // A fresh row is inflated on every call, so the convertView given to both callers is not
        // used.
        View view = inflater.inflate(R.layout.spinner_selection_item, parent, false);

        TextView titleTextView = view.findViewById(R.id.list_rate_title);
        TextView rateTextView = view.findViewById(R.id.list_rate);

        titleTextView.setText(rate.getTitle());
        if (rate.getRate() != null) {
            double currentRate = rate.getRate();
            // A null or zero rate leaves the rate view as the layout defines it; otherwise 12.5
            // with unit night gives (+$12.50/night), and a null or empty unit drops the slash
            // part.
            if (currentRate != 0) {
                String rateText = "(+" + decFormatter.format(currentRate);
                if (rate.getUnit() != null && !rate.getUnit().equals("")) {
                    rateText += "/" + rate.getUnit();
                }
                rateText += ")";
                rateTextView.setText(rateText);
            }
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuse method.
        return getCustomView(position, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, parent);
    }
}
