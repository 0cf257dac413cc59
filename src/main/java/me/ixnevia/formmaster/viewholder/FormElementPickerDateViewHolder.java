package me.ixnevia.formmaster.viewholder;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerDate;

/**
 * Row of a date: tapping it opens a date picker, and the date set is written with the element's
 * date format as its value.
 */
public class FormElementPickerDateViewHolder extends FormElementPickerViewHolder {

    /**
     * The dialog uses the context given at construction, not the one passed to bind.
     */
    private Context mContext;
    private FormElementPickerDate mFormElement;

    public FormElementPickerDateViewHolder(View v, Context context, ReloadListener reloadListener) {
        super(v, reloadListener);
        mContext = context;
    }

    @Override
    public void bind(int position, BaseFormElement formElement, Context context) {
        // The element is kept before super.bind, so showPicker always opens on the element last
        // bound.
        mFormElement = (FormElementPickerDate) formElement;
        super.bind(position, formElement, context);
    }

    @Override
    protected void showPicker() {
        // The format is built on each tap, so the pattern of the element bound at that moment is
        // used.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(mFormElement.getDateFormat(),
                Locale.getDefault());
        // Opens on the date already chosen, else on today
        final Calendar calendar = Calendar.getInstance();
        if (!mFormElement.getValue().isEmpty()) {
            try {
                calendar.setTime(dateFormat.parse(mFormElement.getValue()));
            } catch (ParseException e) {
                // A value not in the date format opens on today
            }
        }
        new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The month is zero-based in both the picker and Calendar, so it passes through
                // unchanged. The time of day stays as parsed or as now.
                calendar.set(year, month, dayOfMonth);
                updateValue(dateFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
