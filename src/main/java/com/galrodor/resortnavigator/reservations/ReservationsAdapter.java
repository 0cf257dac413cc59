/*
 * Binds Reservation records from a FirebaseUI database query into list_item_lodging rows. Each row
 * shows the type and title joined together, an optional sleeps count, and the lowest of the
 * reservation's rates when the display_reservation_rates boolean resource is true. Tapping a row
 * opens the detail activity named in a string resource and passes it the reservation, the item
 * type and the tab given to the constructor. mContext is set in onCreateViewHolder and then used
 * in onBindViewHolder, which the RecyclerView calls only on holders it has already created.
 */
package com.galrodor.resortnavigator.reservations;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Reservation;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;

import java.text.DecimalFormat;

class ReservationsAdapter extends FirebaseRecyclerAdapter<Reservation, ReservationsAdapter.MyHolder> {
    private Context mContext;
    /**
     * Uses the same pattern as RateAdapter, so 1234.5 becomes "$1,234.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    /**
     * The tab name is fixed at construction and is forwarded unchanged to each detail screen
     * opened from this list.
     */
    private String tab;

    ReservationsAdapter(FirebaseRecyclerOptions<Reservation> options, String tab) {
        super(options);
        this.tab = tab;
    }

    @Override
    protected void onBindViewHolder(MyHolder holder, int position, final Reservation model) {

        // Joins type and title with " - " only when both are non-empty, the same way as the detail
        // activity's getReservationTitle.
        String title = model.getType();

        if(model.getTitle() != null && !model.getTitle().equals("") && model.getType() != null && !model.getType().equals("")){
            title += " - ";
        }
        title += model.getTitle();
        holder.titleTextView.setText(title);
        // When sleeps is not positive, the sleeps views are hidden and the title is centred;
        // otherwise both are shown and the title is not centred, as a recycled holder may differ.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
        if (model.getSleeps() > 0){
            holder.sleepsTextView.setText(String.valueOf(model.getSleeps()));
            holder.sleepsTextView.setVisibility(View.VISIBLE);
            holder.sleepsLabelTextView.setVisibility(View.VISIBLE);
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            holder.titleTextView.setLayoutParams(params);
        }else{
            holder.sleepsTextView.setVisibility(View.GONE);
            holder.sleepsLabelTextView.setVisibility(View.GONE);

            //Make Title Centered
            params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            holder.titleTextView .setLayoutParams(params);
        }

        //Find the Lowest Rate in model.getRates and that will be the display on the item
        double lowestRate = -1;
        // The rate column is shown only when the reservation has a rates list and the resource
        // flag is true; if either is missing, both rate views are hidden.
        if(model.getRates() != null && mContext.getResources().getBoolean(R.bool.display_reservation_rates)) {
            // Linear scan for the minimum: for rates 120, null and 95, lowestRate goes from -1 to
            // 120, skips the null, and ends at 95.
            for(int i = 0; i < model.getRates().size(); i++) {
                // A null rate is skipped; the first other rate is taken while lowestRate is -1.
                if(model.getRates().get(i).getRate() != null && (model.getRates().get(i).getRate() < lowestRate || lowestRate == -1)) {
                    lowestRate = model.getRates().get(i).getRate();
                }
            }
            // Any value under one cent shows as no charge, including a zero rate and the -1
            // starting value left when the list is empty or holds only null rates.
            if(lowestRate < .01){
                holder.rateTextView.setText(mContext.getString(R.string.no_charge));
            }else {
                // Only the amount is shown here, with no unit appended, unlike the rows in
                // RateAdapter.
                holder.rateTextView.setText(decFormatter.format(lowestRate));
            }
            // The rate and the starting label are always shown or hidden together.
            holder.rateTextView.setVisibility(View.VISIBLE);
            holder.startingTextView.setVisibility(View.VISIBLE);
        }else{
            holder.rateTextView.setVisibility(View.GONE);
            holder.startingTextView.setVisibility(View.GONE);
        }



        ///////////////////////////////
        //SET CLICK LISTENERS        //
        ///////////////////////////////
        holder.relativeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    //START AN ACTIVITY TO DISPLAY A DETAILSVIEW
                    Intent intent = new Intent(mContext, Class.forName(mContext.getString(R.string.activity_reservation_detail)));
                    // The "itemDetailParcelable" and "ReservationTab" keys match the extras that
                    // ReservationDetailActivity.getModel reads.
                    intent.putExtra("itemDetailParcelable", model); //pass selected reservation to detailsview activity
                    intent.putExtra("itemType", "reservation"); //pass what kind of item is being passed
                    intent.putExtra("ReservationTab", tab);
                    mContext.startActivity(intent);

                } catch(ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Saves the parent's context for onBindViewHolder, which uses it to read resources, look
        // up strings and start the activity.
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lodging, parent, false);
        return new MyHolder(v);
    }


    /**
     * Holds a row's views; relativeLayout is the whole row and receives the tap that opens the
     * detail screen.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView sleepsTextView;
        TextView sleepsLabelTextView;
        TextView rateTextView;
        TextView startingTextView;
        RelativeLayout relativeLayout;

        public MyHolder(View v) {
            super(v);

            titleTextView = v.findViewById(R.id.list_title);
            sleepsTextView = v.findViewById(R.id.list_sleeps_value);
            sleepsLabelTextView = v.findViewById(R.id.list_sleeps);
            rateTextView = v.findViewById(R.id.list_rate);
            startingTextView = v.findViewById(R.id.starting);
            relativeLayout = v.findViewById(R.id.item_lodging);
        }
    }
}
