/*
 * Describes a single-choice element as data: the option texts offered, an optional dialog title
 * and the chosen text as its value. Setters return this class so an element is built in one chain,
 * and createInstance sets the single-picker view type.
 */
package me.ixnevia.formmaster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One option chosen from a list dialog. The value is the option's text.
 */
public class FormElementPickerSingle extends BaseFormElement {

    private String mPickerTitle;
    /**
     * Starts as an empty list instead of null, so getOptions can be looped over before setOptions
     * is called.
     */
    private List<String> mOptions = new ArrayList<>();

    /**
     * The dialog's title; the element's title when none is set.
     */
    public String getPickerTitle() {
        return (mPickerTitle == null) ? getTitle() : mPickerTitle;
    }

    public FormElementPickerSingle setPickerTitle(String pickerTitle) {
        mPickerTitle = pickerTitle;
        return this;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    /**
     * The given list is stored as it is; passing null replaces the empty default.
     */
    public FormElementPickerSingle setOptions(List<String> options) {
        mOptions = options;
        return this;
    }

    public static FormElementPickerSingle createInstance() {
        FormElementPickerSingle element = new FormElementPickerSingle();
        element.setType(TYPE_PICKER_SINGLE);
        return element;
    }

    @Override
    public FormElementPickerSingle setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementPickerSingle setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementPickerSingle setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementPickerSingle setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementPickerSingle setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
