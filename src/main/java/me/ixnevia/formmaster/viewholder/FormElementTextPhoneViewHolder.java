/*
 * Sets up a phone row: the shared text row wires its views and listener, then the field's keyboard
 * is switched to phone number input.
 */
package me.ixnevia.formmaster.viewholder;

import android.text.InputType;
import android.view.View;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;

/**
 * Row of a phone number field.
 */
public class FormElementTextPhoneViewHolder extends FormElementTextViewHolder {

    public FormElementTextPhoneViewHolder(View v, FormItemEditTextListener listener) {
        super(v, listener);
        mEditTextValue.setInputType(InputType.TYPE_CLASS_PHONE);
    }
}
