package me.ixnevia.formmaster.viewholder;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerTime;

/**
 * Row of a time of day: tapping it opens a time picker, and the time set is written with the
 * element's time format as its value.
 */
public class FormElementPickerTimeViewHolder extends FormElementPickerViewHolder {

    private Context mContext;
    private FormElementPickerTime mFormElement;

    public FormElementPickerTimeViewHolder(View v, Context context, ReloadListener reloadListener) {
        super(v, reloadListener);
        mContext = context;
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        mFormElement = (FormElementPickerTime) formElement;
        super.bind(position, formElement, context);
    }

    @Override
    protected void showPicker() {
        String pattern = mFormElement.getTimeFormat();
        // The format is built on each tap, so the pattern of the element bound at that moment is
        // used.
        final SimpleDateFormat timeFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        // Opens on the time already chosen, else on the element's start time, else on now
        final Calendar calendar = Calendar.getInstance();
        if (!mFormElement.getValue().isEmpty()) {
            try {
                calendar.setTime(timeFormat.parse(mFormElement.getValue()));
            } catch (ParseException e) {
                // A value not in the time format opens on now
            }
        } else if (mFormElement.getStartTime() != null) {
            // Only the milliseconds are copied, so the picker never changes the element's start
            // time.
            calendar.setTimeInMillis(mFormElement.getStartTime().getTimeInMillis());
        }
        // A pattern with H or k gives a 24-hour dial. For example, "HH:mm" gives 24 hours, while
        // "hh:mm a" gives 12 hours with AM/PM.
        boolean is24Hour = pattern.contains("H") || pattern.contains("k");
        new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change. Seconds stay as parsed or as now, which shows
                // only if the pattern has them.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                updateValue(timeFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour).show();
    }
}
