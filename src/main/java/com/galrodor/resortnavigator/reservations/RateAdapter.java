/*
 * Binds a list of Rate objects into list_item_rates rows in a RecyclerView, with one row per
 * entry. Each row shows the rate's title and the price formatted with its unit, or a stock string
 * when the rate is free or not available. A pet line shows the fee and its description, or a
 * no-pets string, or is hidden, depending on the pet fee. The adapter stores the list it is given,
 * so getItemCount follows that list's current size.
 */
package com.galrodor.resortnavigator.reservations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Rate;

import java.text.DecimalFormat;
import java.util.List;

public class RateAdapter extends RecyclerView.Adapter<RateAdapter.MyHolder> {
    /**
     * The context is used only to look up strings while binding rows.
     */
    private Context mContext;
    private List<Rate> rates;
    /**
     * Produces a dollar sign, grouping commas and exactly two decimals: 1234.5 becomes "$1,234.50"
     * and 0.5 becomes "$0.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    public RateAdapter(Context context, List<Rate> rates) {
        this.mContext = context;
        this.rates = rates;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rates, parent, false);
        MyHolder holder = new MyHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {

        final Rate model = rates.get(position);
        holder.titleTextView.setText(model.getTitle());

        // The two description views are hidden on every bind and are never filled here.
        holder.rateDescriptionTextView.setVisibility(View.GONE);
        holder.petsDescriptionTextView.setVisibility(View.GONE);

        //Check for No Rate or NA
        if(model.getRate() != null && model.getRate() != -1){
            //Check for possible free rates
            if(model.getRate() > 0){
                // The unit is appended with no space: a rate of 89 with unit "/night" gives
                // "$89.00/night".
                String amount = decFormatter.format(model.getRate()) + model.getUnit();
                holder.rateTextView.setText(amount);
            }else{
                // Reached for a rate of 0 or for any negative value other than -1.
                holder.rateTextView.setText(mContext.getString(R.string.no_charge));
            }
        }else{
            // Reached when the rate is null or exactly -1.
            holder.rateTextView.setText(mContext.getString(R.string.not_available));
        }

        //Check for pet fees
        //A pet fee of -1 means pets are not allowed
        holder.petsTextView.setVisibility(View.VISIBLE);
        // Both pet views are made visible first, because a recycled holder may still carry GONE
        // from the last branch below.
        holder.petsLabelTextView.setVisibility(View.VISIBLE);
        if(model.getPetFee() > 0){
            // A fee of 25 with description " per pet" gives "$25.00 per pet".
            String pet_fee = decFormatter.format(model.getPetFee()) + model.getPetFeeDescription();
            holder.petsTextView.setText(pet_fee);
        }else if(model.getPetFee() == -1){
            holder.petsTextView.setText(mContext.getString(R.string.no_pets));
        }else{
            // A pet fee of zero, or a negative other than -1, hides the pet row until the next bind.
            holder.petsTextView.setVisibility(View.GONE);
            holder.petsLabelTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return rates.size();
    }

    /**
     * Holds a row's views, looked up once per inflated row so that binding does not search the
     * view tree again.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView petsTextView;
        TextView petsLabelTextView;
        TextView petsDescriptionTextView;
        TextView rateTextView;
        TextView rateDescriptionTextView;

        public MyHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            petsLabelTextView = v.findViewById(R.id.list_pets);
            petsTextView = v.findViewById(R.id.list_pets_value);
            petsDescriptionTextView = v.findViewById(R.id.list_pets_description);
            rateTextView = v.findViewById(R.id.list_rate);
            rateDescriptionTextView = v.findViewById(R.id.list_rate_description);
        }
    }

}
