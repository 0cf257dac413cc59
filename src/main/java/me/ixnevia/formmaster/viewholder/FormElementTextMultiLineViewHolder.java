/*
 * Sets up a text row of several lines: once the shared text row has wired its views and listener,
 * the keyboard is set to allow line breaks and to capitalise sentences.
 */
package me.ixnevia.formmaster.viewholder;

import android.text.InputType;
import android.view.View;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;

/**
 * Row of a text field of several lines.
 */
public class FormElementTextMultiLineViewHolder extends FormElementTextViewHolder {

    public FormElementTextMultiLineViewHolder(View v, FormItemEditTextListener listener) {
        super(v, listener);
        mEditTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }
}
