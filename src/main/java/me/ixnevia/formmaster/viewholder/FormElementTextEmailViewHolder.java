/*
 * Sets up an e-mail row: the shared text row finds its views and attaches the listener first, then
 * the field's keyboard is switched to e-mail address input.
 */
package me.ixnevia.formmaster.viewholder;

import android.text.InputType;
import android.view.View;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;

/**
 * Row of an e-mail address field.
 */
public class FormElementTextEmailViewHolder extends FormElementTextViewHolder {

    public FormElementTextEmailViewHolder(View v, FormItemEditTextListener listener) {
        super(v, listener);
        mEditTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
}
