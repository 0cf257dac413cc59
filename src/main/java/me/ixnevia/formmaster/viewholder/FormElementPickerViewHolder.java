package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Parent of the picker rows (date, time, single and multiple choice): a title and a value that
 * only the row's picker writes. Tapping the row or its value opens the picker.
 */
public abstract class FormElementPickerViewHolder extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;
    private AppCompatEditText mEditTextValue;
    private ReloadListener mReloadListener;

    public FormElementPickerViewHolder(View v, ReloadListener reloadListener) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mEditTextValue = v.findViewById(R.id.formElementValue);
        // Kept for updateValue, which subclasses call from their picker callbacks.
        mReloadListener = reloadListener;
        // Only the picker writes the value
        mEditTextValue.setFocusableInTouchMode(false);
        // Without this, a tap would focus the field and raise the keyboard instead of reaching the
        // click listener.
        mEditTextValue.setFocusable(false);
        View.OnClickListener openPicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker();
            }
        };
        mEditTextValue.setOnClickListener(openPicker);
        // The field and the rest of the row both open the picker, because the field takes taps on
        // its own area.
        itemView.setOnClickListener(openPicker);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mTextViewTitle.setText(formElement.getTitle());
        mEditTextValue.setHint(formElement.getHint());
        // Hint and value are set on every bind, so a recycled row never shows another element's
        // text.
        mEditTextValue.setText(formElement.getValue());
    }

    /**
     * Opens the picker on the element last bound.
     */
    protected abstract void showPicker();

    /**
     * Hands what the picker set to the adapter as this row's value.
     */
    protected void updateValue(String value) {
        // The position is read when the picker sets a value, not at bind, so it follows rows that
        // moved. It is NO_POSITION (-1) if the row is gone.
        mReloadListener.updateValue(getAdapterPosition(), value);
    }
}
