package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Shared by the text rows: a title over a text field whose typing goes to the element through
 * the row's FormItemEditTextListener. Each row type sets its own keyboard in its constructor.
 */
public abstract class FormElementTextViewHolder extends BaseViewHolder {

    protected AppCompatTextView mTextViewTitle;
    protected AppCompatEditText mEditTextValue;
    private FormItemEditTextListener mFormItemEditTextListener;

    public FormElementTextViewHolder(View v, FormItemEditTextListener listener) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mEditTextValue = v.findViewById(R.id.formElementValue);
        mFormItemEditTextListener = listener;
        // Added once, in the constructor, not in bind, so rebinding never stacks watchers; this
        // one listener serves every element the row shows.
        mEditTextValue.addTextChangedListener(mFormItemEditTextListener);
    }

    @Override
    public FormItemEditTextListener getListener() {
        return mFormItemEditTextListener;
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mTextViewTitle.setText(formElement.getTitle());
        mEditTextValue.setHint(formElement.getHint());
        // Left alone when it already holds the value, so a redraw while typing keeps the cursor
        if (!formElement.getValue().equals(String.valueOf(mEditTextValue.getText()))) {
            mEditTextValue.setText(formElement.getValue());
        }
    }
}
