/*
 * Shows a multiple-choice element as a picker row and opens a dialog of tick boxes over the
 * element's options. The boxes start ticked for options already in getOptionsSelected. Ticks are
 * kept in a local array until OK, which joins the ticked options with
 * FormElementPickerMulti.SEPARATOR and passes the text to updateValue. Cancel leaves the value as
 * it was.
 */
package me.ixnevia.formmaster.viewholder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerMulti;

/**
 * Row of a multiple choice: tapping it lists the options with tick boxes in a dialog, and OK
 * writes the ticked ones as the value.
 */
public class FormElementPickerMultiViewHolder extends FormElementPickerViewHolder {

    /**
     * Set on each bind, before the parent's bind, so showPicker works on the element this row
     * shows now.
     */
    private FormElementPickerMulti mFormElement;

    public FormElementPickerMultiViewHolder(View v, ReloadListener reloadListener) {
        super(v, reloadListener);
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mFormElement = (FormElementPickerMulti) formElement;
        super.bind(position, formElement, context);
    }

    @Override
    protected void showPicker() {
        final List<String> optionList = mFormElement.getOptions();
        final String[] options = optionList.toArray(new String[0]);
        // Tracks the ticks while the dialog is open: the click listener writes to it and OK reads
        // it.
        final boolean[] checked = new boolean[options.length];
        List<String> selected = mFormElement.getOptionsSelected();
        for (int i = 0; i < options.length; i++) {
            // For example, options [A, B, C] with A and C selected give checked [true, false,
            // true].
            checked[i] = selected.contains(options[i]);
        }
        new AlertDialog.Builder(itemView.getContext())
                .setTitle(mFormElement.getPickerTitle())
                .setMultiChoiceItems(options, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> ticked = new ArrayList<>();
                        // Walking the options in index order keeps the written value in option
                        // order, not in the order the boxes were tapped: ticking C and then A
                        // writes A, the separator, then C. With nothing ticked, the joined value
                        // is empty.
                        for (int i = 0; i < options.length; i++) {
                            if (checked[i]) {
                                ticked.add(options[i]);
                            }
                        }
                        updateValue(TextUtils.join(FormElementPickerMulti.SEPARATOR, ticked));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
