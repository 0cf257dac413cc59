/*
 * Shows a star-rating element. bind sets the bar from the element's value. A rating the guest taps
 * is turned back into text and passed, with the row's adapter position, to the ReloadListener.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Row of a star rating; the stars the guest sets become the value.
 */
public class FormElementStarRatingViewHolder extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;
    private AppCompatRatingBar mRatingBar;
    private ReloadListener mReloadListener;

    public FormElementStarRatingViewHolder(View v, ReloadListener reloadListener) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mRatingBar = v.findViewById(R.id.formElementStarRating);
        mReloadListener = reloadListener;
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only the guest's own taps count; binding sets the rating too
                if (fromUser) {
                    String value = "";
                    // A rating of 0 is written as an empty value. A whole rating drops its
                    // decimal, so 3.0 becomes "3" while 3.5 stays "3.5"; either form parses back
                    // in bind.
                    if (rating > 0) {
                        value = (rating == (int) rating) ? String.valueOf((int) rating)
                                : String.valueOf(rating);
                    }
                    // The position is read when the tap happens, not kept from bind, so it follows
                    // the row if rows have moved.
                    mReloadListener.updateValue(getAdapterPosition(), value);
                }
            }
        });
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mTextViewTitle.setText(formElement.getTitle());
        float rating = 0;
        // An empty value shows no stars. A value that is not a number makes parseFloat throw.
        if (!formElement.getValue().isEmpty()) {
            rating = Float.parseFloat(formElement.getValue());
        }
        mRatingBar.setRating(rating);
    }
}
