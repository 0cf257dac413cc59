package me.ixnevia.formmaster.viewholder;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.galrodor.resortnavigator.R;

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
public class FormElementPickerTimeViewHolder extends BaseViewHolder {

    private AppCompatTextView mTextViewTitle;
    private AppCompatEditText mEditTextValue;
    private Context mContext;
    private ReloadListener mReloadListener;
    private FormElementPickerTime mFormElement;

    public FormElementPickerTimeViewHolder(View v, Context context, ReloadListener reloadListener) {
        super(v);
        mTextViewTitle = v.findViewById(R.id.formElementTitle);
        mEditTextValue = v.findViewById(R.id.formElementValue);
        mContext = context;
        mReloadListener = reloadListener;
        // Only the picker writes the value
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
        mFormElement = (FormElementPickerTime) formElement;
        mTextViewTitle.setText(formElement.getTitle());
        mEditTextValue.setHint(formElement.getHint());
        mEditTextValue.setText(formElement.getValue());
    }

    private void showPicker() {
        String pattern = mFormElement.getTimeFormat();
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
            calendar.setTimeInMillis(mFormElement.getStartTime().getTimeInMillis());
        }
        boolean is24Hour = pattern.contains("H") || pattern.contains("k");
        new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                mReloadListener.updateValue(getAdapterPosition(), timeFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour).show();
    }
}
