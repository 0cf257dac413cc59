/*
 * Binds the location's list of item ids to rows showing each store item's title and lowest rate.
 * Each row's full item is read from a snapshot of the "store" node, not from the adapter's own
 * query. Ids with no matching item produce a hidden, zero-sized row. Tapping a row opens the
 * item's detail screen.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Base;
import com.galrodor.resortnavigator.model.StoreItem;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;

import java.text.DecimalFormat;

class StoreListingAdapter extends FirebaseRecyclerAdapter<Base, StoreListingAdapter.MyHolder> {
    private Context mContext;
    /**
     * Snapshot of the "store" node, keyed by item id; it is fixed for this adapter's lifetime, and
     * the activity builds a new adapter when "store" changes.
     */
    private DataSnapshot mAllStoreItems;
    /**
     * Formats, for example, 1234.5 as "$1,234.50" and 0.5 as "$0.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView rateTextView;
        TextView sleepsTextView;
        TextView sleepsLabelTextView;
        RelativeLayout relativeLayout;

        public MyHolder(View v){
            super(v);
            titleTextView = v.findViewById(R.id.list_title);
            sleepsTextView = v.findViewById(R.id.list_sleeps_value);
            sleepsLabelTextView = v.findViewById(R.id.list_sleeps);
            rateTextView = v.findViewById(R.id.list_rate);
            relativeLayout = v.findViewById(R.id.item_lodging);
        }
    }

    StoreListingAdapter(@NonNull FirebaseRecyclerOptions<Base> options, DataSnapshot allStoreItems) {
        super(options);

        mAllStoreItems = allStoreItems;
    }

    @Override
    protected void onBindViewHolder(@NonNull MyHolder holder, final int position, final Base simpleModel) {
        // The listed entry only supplies the id; the full item comes from the store snapshot and
        // is null when no child has that id.
        final StoreItem model = mAllStoreItems.child(simpleModel.getId()).getValue(StoreItem.class);

        if(model!=null) {
            // The key is set from the id so that the item passed to the detail screen carries it.
            model.setKey(simpleModel.getId());

            holder.titleTextView.setText(model.getTitle());

            holder.sleepsTextView.setVisibility(View.GONE);
            holder.sleepsLabelTextView.setVisibility(View.GONE);

            // The sleeps fields are hidden, so the title is centred vertically in the row instead.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            holder.titleTextView.setLayoutParams(layoutParams);
            
            // -1 marks "no rate seen yet"; for rates 12.5, 8 and 20 the loop ends at 8, and with
            // no rates it stays -1.
            double lowestRate = -1;
            for(int i=0;i<model.getRates().size();i++){
                if(model.getRates().get(i).getRate() < lowestRate || lowestRate==-1){
                    lowestRate = model.getRates().get(i).getRate();
                }
            }

            // Anything below one cent, including the -1 left by an empty rate list, shows the
            // no-charge text.
            if (lowestRate<.01) {
                holder.rateTextView.setText(mContext.getString(R.string.no_charge));
            } else {
                holder.rateTextView.setText(decFormatter.format(lowestRate));
            }

            // Request code 1 keeps the listing open, because the activity only closes itself for
            // 5014.
            holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), StoreDetailActivity.class);
                    intent.putExtra("itemDetailParcelable", model);

                    ((Activity) v.getContext()).startActivityForResult(intent, 1);
                }
            });

            // Rows are recycled, so a holder that was hidden earlier has its visibility and size
            // restored here.
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        }
        else{
            holder.itemView.setVisibility(View.GONE);
            // Zero width and height keep a hidden row from taking space in the list.
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0)) ;
        }
    }

    @NonNull
    @Override
    public StoreListingAdapter.MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Captured here for the no-charge string in onBindViewHolder; binding always follows the
        // creation of a holder.
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lodging, parent, false);
        return new MyHolder(v);
    }
}
