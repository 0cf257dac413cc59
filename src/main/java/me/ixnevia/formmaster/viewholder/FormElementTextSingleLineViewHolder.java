package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.text.InputType;
import android.view.View;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;

/**
 * Row of a one-line text field. A disabled one is read only and shows its hint.
 */
public class FormElementTextSingleLineViewHolder extends FormElementTextViewHolder {

    public FormElementTextSingleLineViewHolder(View v, FormItemEditTextListener listener) {
        super(v, listener);
        // Without the multi-line flag the field stays on one line; the first letter of each
        // sentence is capitalised.
        mEditTextValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        super.bind(position, formElement, context);
        // The row may have shown another element before
        boolean disabled = (formElement instanceof FormElementTextSingleLine)
                && ((FormElementTextSingleLine) formElement).isDisabled();
        // Set in both directions, so an enabled element clears a disabled state left on the row.
        // An element of another type counts as enabled.
        mEditTextValue.setEnabled(!disabled);
    }
}
