package me.ixnevia.formmaster.viewholder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerSingle;

/**
 * Row of a single choice: tapping it lists the options in a dialog, and the option picked becomes
 * the value.
 */
public class FormElementPickerSingleViewHolder extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;
    private AppCompatEditText mEditTextValue;
    private ReloadListener mReloadListener;
    private FormElementPickerSingle mFormElement;

    public FormElementPickerSingleViewHolder(View v, ReloadListener reloadListener) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mEditTextValue = v.findViewById(R.id.formElementValue);
        mReloadListener = reloadListener;
        // Only the dialog writes the value
        mEditTextValue.setFocusableInTouchMode(false);
        mEditTextValue.setFocusable(false);
        View.OnClickListener openPicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker();
            }
        };
        mEditTextValue.setOnClickListener(openPicker);
        itemView.setOnClickListener(openPicker);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mFormElement = (FormElementPickerSingle) formElement;
        mTextViewTitle.setText(formElement.getTitle());
        mEditTextValue.setHint(formElement.getHint());
        mEditTextValue.setText(formElement.getValue());
    }

    private void showPicker() {
        final String[] options = mFormElement.getOptions().toArray(new String[0]);
        int checked = mFormElement.getOptions().indexOf(mFormElement.getValue());
        new AlertDialog.Builder(itemView.getContext())
                .setTitle(mFormElement.getPickerTitle())
                .setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mReloadListener.updateValue(getAdapterPosition(), options[which]);
                    }
                })
                .show();
    }
}
