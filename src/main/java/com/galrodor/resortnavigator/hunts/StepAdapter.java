/*
 * Shows a hunt's steps as rows, pairing each step with the submission stored under the step's key
 * to show its type icon, photo, given answer and grading mark. The same adapter serves players and
 * graders. For players, an ordered hunt shows completed steps plus the first incomplete one and
 * collapses later rows to zero height. For graders, every step is shown with the correct answer
 * beside the given one. Player rows open their step through StepList.openActivity, while grading
 * rows get no click handler.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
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
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.TreeMap;

public class StepAdapter extends RecyclerView.Adapter<StepAdapter.MyHolder> {
    private Activity mContext;
    /**
     * Flag that lets exactly one incomplete step show in an ordered hunt: set at each bind, true
     * for players while every step before the bound one is completed.
     */
    private Boolean nextStep;
    /**
     * Applied to every row's item layout at each bind.
     */
    private int backgroundColor;
    private List<Step> steps;
    /**
     * Submission per step key; when null, every step is treated as not submitted.
     */
    private TreeMap<String, HuntSubmission> submissionMap;
    /**
     * True when a grader views a user's work: no rows are hidden, correct answers show, and rows
     * get no click handler.
     */
    private Boolean isGrading;
    private Hunt hunt;

    StepAdapter(Activity context, Hunt hunt, TreeMap<String, HuntSubmission> submissionMap, int backgroundColor, boolean isGrading) {
        this.steps = hunt.getSteps();
        this.hunt = hunt;
        this.mContext = context;
        this.submissionMap = submissionMap;
        // Starting value only; onBindViewHolder recomputes it for each row.
        this.nextStep = !isGrading;
        this.backgroundColor = backgroundColor;
        this.isGrading = isGrading;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_hunt, parent, false);
        return new MyHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull final MyHolder holder, final int position) {
        final Step currentStep = steps.get(position);

        HuntSubmission huntSubmission = null;
        if (submissionMap != null) {
            // A missing entry means the step has no submission yet.
            huntSubmission = submissionMap.get(currentStep.getKey());
        }

        holder.huntItemRelativeLayout.setBackgroundColor(backgroundColor);

        // Rows bind in any order while scrolling, so the earlier steps are looked at each time.
        nextStep = !isGrading;
        // For steps A, B and C with only A completed, A and B find every earlier step done and
        // keep nextStep true, while C finds B incomplete and gets false; for graders it starts
        // false and stays so.
        for (Step earlierStep : steps.subList(0, position)) {
            HuntSubmission earlier = submissionMap != null ? submissionMap.get(earlierStep.getKey()) : null;
            if (earlier == null || !earlier.getCompleted()) {
                nextStep = false;
            }
        }

        // In an unordered hunt every step is viewable, and in an ordered one only completed steps
        // are; continuing the A, B, C example in an ordered hunt, A shows as done, B shows as the
        // next step and C is collapsed.
        boolean viewable = true;
        if (hunt.getOrdered() && (huntSubmission == null || !huntSubmission.getCompleted()))
        {
            viewable = false;
        }

        // View size of 0 if not allowed to be seen
        if (!viewable && !nextStep && !isGrading) {
            // Zeroes the row height to hide the step; the other branch restores it for a
            // recycled holder.
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
        } else {
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Fields that an earlier bind of this holder may have shown are reset here, and the
            // branches below turn them back on when this step needs them.
            holder.titleTextView.setText(currentStep.getTitle());
            holder.categoryTimeTextView.setVisibility(View.GONE);
            holder.photoDraweeView.setVisibility(View.GONE);
            holder.loaderLayout.setVisibility(View.GONE);

            // A type string other than these three leaves whatever icon the holder showed before.
            switch (currentStep.getType()) {
                case "photo":
                    holder.leftImageView.setImageResource(R.drawable.baseline_photo_camera_white_36);
                    break;
                case "answer":
                    holder.leftImageView.setImageResource(R.drawable.baseline_question_answer_white_36);
                    break;
                case "qrscan":
                    holder.leftImageView.setImageResource(R.drawable.ic_qrcode_scan_white_36dp);
                    break;
            }
            // MULTIPLY with white leaves the white icon as drawn and replaces a green or red
            // filter left from an earlier bind.
            holder.leftImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

            if (huntSubmission != null && huntSubmission.getCompleted()) {
                if (huntSubmission.getDrawable() != null) {
                    holder.loaderLayout.setVisibility(View.VISIBLE);
                    holder.photoDraweeView.setVisibility(View.VISIBLE);
                    ResortNavigatorUtils.insertDrawable(huntSubmission.getDrawable(), holder.photoDraweeView);
                }
                // A negative score means ungraded and keeps the type icon; exactly 1 shows a green
                // check, and any other non-negative score a red cross.
                if (huntSubmission.getScored() >= 0) {
                    holder.leftImageView.setVisibility(View.VISIBLE);
                    if (huntSubmission.getScored()==1) {
                        holder.leftImageView.setImageResource(R.drawable.baseline_check_white_36);
                        holder.leftImageView.setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    } else {
                        holder.leftImageView.setImageResource(R.drawable.baseline_close_white_36);
                        holder.leftImageView.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                    }
                }

                // Null or empty answers add nothing; for graders the step's expected answer also
                // appears and the title drops vertical centering so both lines fit, with
                // removeRule only available from API 17, hence the version check.
                if (huntSubmission.getAnswer() != null && !huntSubmission.getAnswer().equals("")) {
                    holder.listingRightTextView.setText("Answer:\n" + huntSubmission.getAnswer());
                    holder.listingRightTextView.setVisibility(View.VISIBLE);
                    if (isGrading) {
                        holder.categoryTimeTextView.setText("Correct Answer: " + currentStep.getAnswer());
                        holder.categoryTimeTextView.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleTextView.getLayoutParams();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            params.removeRule(RelativeLayout.CENTER_VERTICAL);
                        }
                    }
                }
            }

            // Players open the step with the holder's position read at click time and its
            // submission, if any.
            if (!isGrading) {
                holder.huntBackgroundRelativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StepList.openActivity(holder.getAdapterPosition(), hunt, mContext,
                                submissionMap != null ? submissionMap.get(currentStep.getKey()) : null);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts every step, including rows collapsed to zero height.
        return steps.size();
    }

    public static class MyHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        TextView categoryTimeTextView;
        RelativeLayout huntBackgroundRelativeLayout;
        public View view;
        RelativeLayout huntItemRelativeLayout;
        ImageView leftImageView;
        TextView listingRightTextView;
        SimpleDraweeView photoDraweeView;
        RelativeLayout loaderLayout;

        public MyHolder(View v) {
            super(v);
            this.view = v;
            titleTextView = v.findViewById(R.id.list_title);
            categoryTimeTextView = v.findViewById(R.id.list_category);
            huntBackgroundRelativeLayout = v.findViewById(R.id.hunt_background);
            huntItemRelativeLayout = v.findViewById(R.id.hunt_item);
            leftImageView = v.findViewById(R.id.left_image);
            listingRightTextView = v.findViewById(R.id.listing_right_text);
            photoDraweeView = v.findViewById(R.id.photo);
            loaderLayout = v.findViewById(R.id.loadingPanel);
        }
    }
}
