/*
 * Shows the submit element as a button labelled with its title and reports each tap to the
 * SubmitListener with the row's adapter position. bind only changes the label, and it dims the
 * button to half opacity when the element is disabled.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.SubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementSubmit;

/**
 * Row of the submit button, labelled with the element's title. A disabled submit is dimmed but
 * its taps are still reported.
 */
public class FormElementSubmitViewHolder extends BaseViewHolder {

    private TextView mButton;

    public FormElementSubmitViewHolder(View v, final SubmitListener submitListener) {
        super(v);
        mButton = v.findViewById(R.id.formElementTitle);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, so it matches the row's current place
                // in the adapter.
                submitListener.submitForm(getAdapterPosition());
            }
        });
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mButton.setText(formElement.getTitle());
        mButton.setAlpha(((FormElementSubmit) formElement).isDisabled() ? 0.5f : 1f);
    }
}
