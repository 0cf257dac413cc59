/*
 * Turns the user-to-submissions map into one row per user. Each row shows the user's name fetched
 * from the database, or the ID if there is none, and correct answers over scored ones. An icon
 * marks users whose completed count equals the hunt's step count. Row positions index two lists
 * built from the same TreeMap, so rows follow sorted user IDs. Tapping a row opens StepList in
 * admin mode with that user's submissions.
 */
package com.galrodor.resortnavigator.hunts;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class HuntGradingAdapter extends RecyclerView.Adapter<HuntGradingAdapter.MyHolder> {
    private Context mContext;
    private Hunt hunt;
    private ArrayList<String> userIds;
    private ArrayList<TreeMap<String, HuntSubmission>> userSubmissionMaps;

    /**
     * Kept only for getItemCount; the two lists above hold its keys and values as copied when the
     * adapter is built.
     */
    private TreeMap<String, TreeMap<String, HuntSubmission>> userSubmissionMap;

    HuntGradingAdapter(Context context, Hunt hunt, TreeMap<String, TreeMap<String, HuntSubmission>> userSubmissionMap) {
        this.hunt = hunt;
        this.mContext = context;
        this.userSubmissionMap = userSubmissionMap;
        // A TreeMap's keySet and values iterate in the same ascending key order, so index i in
        // userIds and userSubmissionMaps refers to the same user.
        this.userIds = new ArrayList<>(userSubmissionMap.keySet());
        this.userSubmissionMaps = new ArrayList<>(userSubmissionMap.values());
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_business, parent, false);
        return new MyHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        final String currentUserId = userIds.get(position);
        // Recorded on the holder so the name lookup below, which completes later, can tell whether
        // this row still shows the same user.
        holder.userId = currentUserId;

        // One-time lookup of the user's display name. The callback can arrive after the holder has
        // been recycled for another row, which then keeps its own title.
        FirebaseUtils.getDatabase().getReference(mContext.getString(R.string.app_db)).child("users").child(currentUserId).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing name node leaves the raw user ID as the row title.
                String title = (dataSnapshot.getValue() != null) ? dataSnapshot.getValue(String.class) : currentUserId ;

                if (currentUserId.equals(holder.userId)) {
                    holder.titleTextView.setText(title);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        final TreeMap<String, HuntSubmission> huntSubmissions = userSubmissionMaps.get(position);

        // Counting rule: a negative score means not yet graded and is left out of both totals,
        // zero counts as scored but wrong, and any positive value counts as correct; for scores 1,
        // 0 and -1 the row reads "1/2".
        int totalScored = 0;
        int totalCorrect = 0;
        int totalComplete = 0;

        //noinspection ConstantConditions
        for (Map.Entry<String, HuntSubmission> entry : huntSubmissions.entrySet()) {
            HuntSubmission huntSub = entry.getValue();
            if (huntSub.getCompleted()) {
                totalComplete += 1;
            }
            if (huntSub.getScored() >= 0) {
                totalScored += 1;
                if (huntSub.getScored() > 0) {
                    totalCorrect += 1;
                }
            }
        }
        // The business list layout is reused: the category line is hidden and the distance fields
        // carry the score text instead.
        holder.categoryTimeTextView.setVisibility(View.GONE);
        holder.distanceTextView.setVisibility(View.VISIBLE);
        holder.distanceTextView.setText(totalCorrect + "/" + totalScored);
        holder.distanceUnitTextView.setVisibility(View.VISIBLE);
        holder.distanceUnitTextView.setText("scored");

        // For a three-step hunt the all-done icon appears only when three of the user's
        // submissions are completed; the else branch hides it again on a recycled holder.
        if (totalComplete == hunt.getSteps().size()) {
            holder.specialImageView.setImageResource(R.drawable.baseline_done_all_white_36);
            holder.specialImageView.setVisibility(View.VISIBLE);
        } else {
            holder.specialImageView.setVisibility(View.GONE);
        }

        holder.recreationRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, StepList.class);
                // Keys and values go as two lists in the same key order, so the receiver can pair
                // them by index; adminContext and currentUserId tell StepList whose work it is
                // showing for grading.
                intent.putStringArrayListExtra("submissionKeys",new ArrayList<>(huntSubmissions.keySet()));
                intent.putParcelableArrayListExtra("submissionValues",new ArrayList<>(huntSubmissions.values()));
                intent.putExtra("itemDetailParcelable", hunt);
                intent.putExtra("adminContext", true);
                intent.putExtra("currentUserId", currentUserId);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts users in the shared map, while the row lists are the copies taken in the
        // constructor.
        return userSubmissionMap.size();
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView distanceTextView;
        TextView distanceUnitTextView;
        TextView categoryTimeTextView;
        RelativeLayout recreationRelativeLayout;
        public View view;
        ImageView specialImageView;
        /** The user whose row this holder shows now. */
        String userId;

        /**
         * Views are looked up once per holder so each bind only sets their content.
         */
        public MyHolder(View v) {
            super(v);
            this.view = v;
            titleTextView = v.findViewById(R.id.list_title);
            distanceTextView = v.findViewById(R.id.list_distance);
            distanceUnitTextView = v.findViewById(R.id.list_distance_unit);
            categoryTimeTextView = v.findViewById(R.id.list_category);
            recreationRelativeLayout = v.findViewById(R.id.recreation);
            specialImageView = v.findViewById(R.id.special_image_view);
        }
    }
}
