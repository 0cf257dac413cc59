package me.ixnevia.formmaster.model;

import java.util.Calendar;

/**
 * A time of day chosen in a time picker dialog. The value is the time written with the time
 * format.
 */
public class FormElementPickerTime extends BaseFormElement {

    /**
     * HH runs from 0 to 23, so the default writes values such as "09:05" or "21:30".
     */
    private String mTimeFormat = "HH:mm";
    private Calendar mStartTime;

    public String getTimeFormat() {
        return mTimeFormat;
    }

    /**
     * A SimpleDateFormat pattern; one with H or k makes the picker a 24-hour one.
     */
    public FormElementPickerTime setTimeFormat(String timeFormat) {
        // Changing the format does not rewrite a stored value, so an earlier value may not match
        // the new pattern.
        mTimeFormat = timeFormat;
        return this;
    }

    /**
     * The time the picker opens on while no time is chosen (otherwise it opens on now).
     */
    public Calendar getStartTime() {
        return mStartTime;
    }

    public FormElementPickerTime setStartTime(Calendar startTime) {
        // The Calendar is kept by reference, so changing it afterwards changes where the picker
        // opens.
        mStartTime = startTime;
        return this;
    }

    public static FormElementPickerTime createInstance() {
        FormElementPickerTime element = new FormElementPickerTime();
        element.setType(TYPE_PICKER_TIME);
        return element;
    }

    @Override
    public FormElementPickerTime setTag(int tag) {
        super.setTag(tag);
        return this;
    }

    @Override
    public FormElementPickerTime setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public FormElementPickerTime setHint(String hint) {
        super.setHint(hint);
        return this;
    }

    @Override
    public FormElementPickerTime setValue(String value) {
        super.setValue(value);
        return this;
    }

    @Override
    public FormElementPickerTime setRequired(boolean required) {
        super.setRequired(required);
        return this;
    }
}
