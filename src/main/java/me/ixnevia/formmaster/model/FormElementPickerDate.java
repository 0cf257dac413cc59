package me.ixnevia.formmaster.model;

/**
 * A date chosen in a date picker dialog. The value is the date written with the date
 * format, so the screen can read it back with the same pattern.
 */
public class FormElementPickerDate extends BaseFormElement {

    /**
     * Capital MM is the month; lower-case mm would be minutes, and the value would no longer read
     * back as a date.
     */
    private String mDateFormat = "yyyy-MM-dd";

    public String getDateFormat() {
        return mDateFormat;
    }

    /**
     * A SimpleDateFormat pattern.
     */
    public FormElementPickerDate setDateFormat(String dateFormat) {
        // Changing the format does not rewrite a value that is already set, so that value may no
        // longer parse with the new pattern.
        mDateFormat = dateFormat;
        return this;
    }

    public static FormElementPickerDate createInstance() {
        FormElementPickerDate element = new FormElementPickerDate();
        element.setType(TYPE_PICKER_DATE);
        return element;
    }

    @Override
    public FormElementPickerDate setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementPickerDate setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementPickerDate setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementPickerDate setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementPickerDate setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
