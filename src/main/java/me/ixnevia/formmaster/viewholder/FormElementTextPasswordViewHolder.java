/*
 * Sets up a password row: once the shared text row has wired its views and listener, the keyboard
 * is switched to text input whose typed characters are hidden.
 */
package me.ixnevia.formmaster.viewholder;

import android.text.InputType;
import android.view.View;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;

/**
 * Row of a text field whose characters are hidden.
 */
public class FormElementTextPasswordViewHolder extends FormElementTextViewHolder {

    public FormElementTextPasswordViewHolder(View v, FormItemEditTextListener listener) {
        super(v, listener);
        mEditTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
