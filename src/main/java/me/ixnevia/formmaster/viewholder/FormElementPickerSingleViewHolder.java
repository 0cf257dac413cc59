/*
 * Shows a single-choice element as a picker row. Tapping opens a dialog of the element's options
 * with the current value marked. Picking one closes the dialog and passes that option to
 * updateValue.
 */
package me.ixnevia.formmaster.viewholder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerSingle;

/**
 * Row of a single choice: tapping it lists the options in a dialog, and the option picked becomes
 * the value.
 */
public class FormElementPickerSingleViewHolder extends FormElementPickerViewHolder {

    private FormElementPickerSingle mFormElement;

    public FormElementPickerSingleViewHolder(View v, ReloadListener reloadListener) {
        super(v, reloadListener);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mFormElement = (FormElementPickerSingle) formElement;
        super.bind(position, formElement, context);
    }

    @Override
    protected void showPicker() {
        final String[] options = mFormElement.getOptions().toArray(new String[0]);
        // indexOf gives -1 when the value is empty or is not among the options, and a checked item
        // of -1 leaves every option unmarked.
        int checked = mFormElement.getOptions().indexOf(mFormElement.getValue());
        new AlertDialog.Builder(itemView.getContext())
                .setTitle(mFormElement.getPickerTitle())
                .setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking is final, as the dialog has no OK button; leaving it any other
                        // way changes nothing.
                        dialog.dismiss();
                        updateValue(options[which]);
                    }
                })
                .show();
    }
}
