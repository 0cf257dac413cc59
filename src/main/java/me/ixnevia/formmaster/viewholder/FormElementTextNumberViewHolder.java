/*
 * Sets up a number row whose keyboard takes signed decimal numbers. On each bind, the shared bind
 * first sets the title, hint and value, then the element's own keyboard action is applied.
 */
package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementTextNumber;

/**
 * Row of a number field, with the element's keyboard action when it has one.
 */
public class FormElementTextNumberViewHolder extends FormElementTextViewHolder {

    public FormElementTextNumberViewHolder(View v, FormItemEditTextListener listener) {
        super(v, listener);
        mEditTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        super.bind(position, formElement, context);
        // The cast assumes only FormElementTextNumber elements are bound to this row; any other
        // element type throws ClassCastException here, after the title, hint and value are already
        // set.
        mEditTextValue.setImeOptions(((FormElementTextNumber) formElement).getImeOptions());
    }
}
