package com.galrodor.resortnavigator.forms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;

import org.robolectric.shadows.ShadowDialog;

/**
 * Fills a form of the form library the way a user does: typing into a row's field, picking from
 * its dialog, tapping submit. Rows are found by their title.
 */
final class FormRows {

    private FormRows() {
    }

    static View row(Activity form, String title) {
        RecyclerView rows = form.findViewById(R.id.recyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 8000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rowTitle = rows.getChildAt(i).findViewById(R.id.formElementTitle);
            if (rowTitle != null && title.contentEquals(rowTitle.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no form row " + title);
    }

    static void type(Activity form, String title, String text) {
        ((EditText) row(form, title).findViewById(R.id.formElementValue)).setText(text);
    }

    static void pick(Activity form, String title, int option) {
        row(form, title).findViewById(R.id.formElementValue).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(option);
        TestSupport.idle();
    }

    /** month 1-12 */
    static void date(Activity form, String title, int year, int month, int day) {
        row(form, title).findViewById(R.id.formElementValue).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    static void time(Activity form, String title, int hour, int minute) {
        row(form, title).findViewById(R.id.formElementValue).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    static void submit(Activity form, String title) {
        row(form, title).findViewById(R.id.formElementTitle).performClick();
        TestSupport.idle();
    }
}
