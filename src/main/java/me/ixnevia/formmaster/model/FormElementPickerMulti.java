/*
 * Describes a multi-choice element as data: the option texts offered, an optional title for the
 * dialog and a value string from which the chosen options are read back. Each setter returns this
 * class so an element is built in one chain, and createInstance fixes the view type.
 */
package me.ixnevia.formmaster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Any number of options ticked in a list dialog. The value is the ticked options' texts in
 * list order, joined by ", ".
 */
public class FormElementPickerMulti extends BaseFormElement {

    /**
     * String.split treats this as a regular expression, but a comma and a space have no special
     * meaning there, so it splits on the plain text; an option that itself contains ", " is not
     * found again.
     */
    public static final String SEPARATOR = ", ";

    private String mPickerTitle;
    private List<String> mOptions = new ArrayList<>();

    /**
     * The dialog's title; the element's title when none is set.
     */
    public String getPickerTitle() {
        return (mPickerTitle == null) ? getTitle() : mPickerTitle;
    }

    public FormElementPickerMulti setPickerTitle(String pickerTitle) {
        mPickerTitle = pickerTitle;
        return this;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    public FormElementPickerMulti setOptions(List<String> options) {
        // Keeps the caller's list itself, so later changes to that list show in getOptions and
        // getOptionsSelected.
        mOptions = options;
        return this;
    }

    /**
     * The options named in the value.
     */
    public List<String> getOptionsSelected() {
        // Example: with options [Ski, Spa, Pool] and value "Spa, Sauna", the split gives [Spa,
        // Sauna] and only Spa is kept. Order follows the value, and a repeated name is kept twice.
        // An empty value splits to [""], which gives an empty list unless "" is an option.
        List<String> selected = new ArrayList<>();
        for (String option : getValue().split(SEPARATOR)) {
            if (mOptions.contains(option)) {
                selected.add(option);
            }
        }
        return selected;
    }

    public static FormElementPickerMulti createInstance() {
        FormElementPickerMulti element = new FormElementPickerMulti();
        element.setType(TYPE_PICKER_MULTI);
        return element;
    }

    @Override
    public FormElementPickerMulti setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementPickerMulti setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementPickerMulti setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementPickerMulti setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementPickerMulti setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
