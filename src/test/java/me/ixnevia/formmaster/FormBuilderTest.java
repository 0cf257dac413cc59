/*
 * Builds a FormBuilder over a RecyclerView in a bare AppCompatActivity. The builder's change
 * listener appends to mChanged and its submit listener appends to mSubmitted, so the tests can
 * check which element reported and in what order. One test calls the static isElementValid
 * directly. The other tests click, type and confirm dialogs on the laid-out rows, then check the
 * element's value, the row's view and the listeners. JUnit makes a new instance per test, so both
 * lists start out empty in each test.
 */
package me.ixnevia.formmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerDate;
import me.ixnevia.formmaster.model.FormElementPickerMulti;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementPickerTime;
import me.ixnevia.formmaster.model.FormElementSignature;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementSwitch;
import me.ixnevia.formmaster.model.FormElementTextEmail;
import me.ixnevia.formmaster.model.FormElementTextNumber;
import me.ixnevia.formmaster.model.FormElementTextPhone;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;

/**
 * The form library's rules that the app's forms rest on, driven through the rows as a guest
 * uses them: validation, pickers, switches, typing, disabled fields and the submit listener.
 */
@RunWith(RobolectricTestRunner.class)
public class FormBuilderTest {

    private AppCompatActivity mActivity;
    private RecyclerView mList;
    /**
     * Every element the builder reports as changed is kept in order, so get(0) is the first change
     * and the last entry is the latest.
     */
    private final List<BaseFormElement> mChanged = new ArrayList<>();
    /**
     * Every submit element the builder reports as tapped is kept here.
     */
    private final List<FormElementSubmit> mSubmitted = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views can be added and
        // shown.
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mList = new RecyclerView(mActivity);
        mActivity.setContentView(mList);
    }

    @Test
    public void requiredElementsPassOnlyWithAValueOfTheirKind() {
        // Not required: anything passes, even a malformed address
        assertTrue(FormBuilder.isElementValid(FormElementTextEmail.createInstance().setValue("ann@")));

        // A required text field fails with no value and passes once it has any text.
        assertFalse(valid(FormElementTextSingleLine.createInstance().setRequired(true)));
        assertTrue(valid(FormElementTextSingleLine.createInstance().setRequired(true).setValue("Ann")));
        assertFalse(valid(FormElementPickerSingle.createInstance().setRequired(true)));

        // Accepted numbers have an optional sign and a decimal part, and the whole part may be
        // left out, as in "+.5". A trailing point ("3."), a thousands comma, letters and the empty
        // string fail.
        for (String number : new String[]{"42", "-3.5", "+.5"}) {
            assertTrue(number, valid(FormElementTextNumber.createInstance().setRequired(true).setValue(number)));
        }
        for (String notNumber : new String[]{"", "4a", "1,000", "3."}) {
            assertFalse(notNumber, valid(FormElementTextNumber.createInstance().setRequired(true).setValue(notNumber)));
        }
        assertTrue(valid(FormElementTextEmail.createInstance().setRequired(true).setValue("ann.camper@example.com")));
        assertFalse(valid(FormElementTextEmail.createInstance().setRequired(true).setValue("ann@example")));
        // Ten digits pass with dashes, dots, spaces, brackets or no separators at all. The
        // seven-digit "555-0123" fails.
        for (String phone : new String[]{"541-555-0123", "(541) 555 0123", "541.555.0123", "5415550123"}) {
            assertTrue(phone, valid(FormElementTextPhone.createInstance().setRequired(true).setValue(phone)));
        }
        assertFalse(valid(FormElementTextPhone.createInstance().setRequired(true).setValue("555-0123")));

        // A required switch must be on; its "false" value is not taken for an entry
        assertFalse(valid(FormElementSwitch.createInstance().setRequired(true)));
        assertTrue(valid(FormElementSwitch.createInstance().setRequired(true).setIsTrue(true)));

        // A required signature is met by a drawing or by a typed name
        assertFalse(valid(FormElementSignature.createInstance().setRequired(true)));
        assertTrue(valid(FormElementSignature.createInstance().setRequired(true).setSigned(true)));
        assertTrue(valid(FormElementSignature.createInstance().setRequired(true).setValue("Ann Camper")));
    }

    @Test
    public void pickersWriteTheirFormatAndReopenOnTheValue() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 18);
        start.set(Calendar.MINUTE, 45);
        // With "dd.MM.yyyy", 4 July 2024 is written as "04.07.2024". Calendar.JULY is 6 because
        // months count from 0, but the format shows 07.
        FormElementPickerDate date = FormElementPickerDate.createInstance().setDateFormat("dd.MM.yyyy");
        FormElementPickerTime time = FormElementPickerTime.createInstance().setTimeFormat("HH:mm").setStartTime(start);
        FormElementPickerMulti multi = FormElementPickerMulti.createInstance()
                .setOptions(Arrays.asList("Lake", "Trails", "Events")).setValue("Events");
        form(date, time, multi);

        row(0).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2024, Calendar.JULY, 4);
        // The value is written only when the positive button confirms the dialog.
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("04.07.2024", date.getValue());
        assertEquals("04.07.2024", text(0));
        // The date element is the first change that the listener reports.
        assertSame(date, mChanged.get(0));
        row(0).performClick();
        DatePicker shown = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // Reopening the picker shows the stored date, not today's date. The month is compared in
        // Calendar's zero-based numbering.
        assertArrayEquals(new int[]{2024, Calendar.JULY, 4},
                new int[]{shown.getYear(), shown.getMonth(), shown.getDayOfMonth()});

        // With no value yet the time opens at the start time, on a 24-hour dial for "HH:mm"
        row(1).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog timeShadow = Shadows.shadowOf(timePicker);
        assertArrayEquals(new int[]{18, 45}, new int[]{timeShadow.getHourOfDay(), timeShadow.getMinute()});
        assertTrue(timeShadow.getIs24HourView());
        // The time 7:05 becomes "07:05" because HH and mm pad to two digits.
        timePicker.updateTime(7, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("07:05", time.getValue());

        // The dialog ticks the options named in the value; the value keeps the options' order
        row(2).performClick();
        TestSupport.idle();
        AlertDialog multiPicker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = multiPicker.getListView();
        assertFalse(options.isItemChecked(0));
        // Of Lake, Trails and Events, only index 2, Events, is ticked, because the value is
        // "Events".
        assertTrue(options.isItemChecked(2));
        // Ticking Lake at index 0 after Events is still written first, because the value follows
        // the options' order, not the order of the clicks. The options are joined with ", ".
        options.performItemClick(options.getChildAt(0), 0, 0);
        multiPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Lake, Events", multi.getValue());
        assertEquals(Arrays.asList("Lake", "Events"), multi.getOptionsSelected());
    }

    @Test
    public void switchLabelsAndTypingReachTheElementAndItsListener() {
        FormElementSwitch receipt = FormElementSwitch.createInstance().setTitle("Email receipt");
        FormElementTextNumber spent = FormElementTextNumber.createInstance().setTitle("Amount spent");
        form(receipt, spent);

        // A tap on the positive label turns the switch on, and its value becomes the string
        // "true".
        row(0).findViewById(R.id.formElementPositiveText).performClick();
        TestSupport.idle();
        assertTrue(receipt.getIsTrue());
        assertEquals("true", receipt.getValue());
        assertSame(receipt, mChanged.get(0));
        // A tap on the negative label turns it off again.
        row(0).findViewById(R.id.formElementNegativeText).performClick();
        TestSupport.idle();
        assertFalse(receipt.getIsTrue());

        ((EditText) row(1).findViewById(R.id.formElementValue)).setText("25");
        TestSupport.idle();
        assertEquals("25", spent.getValue());
        assertSame(spent, mChanged.get(mChanged.size() - 1));
    }

    @Test
    public void disabledFieldsAreReadOnlyAndADisabledSubmitStillReachesTheScreen() {
        FormElementTextSingleLine total = FormElementTextSingleLine.createInstance()
                .setTitle("Cart Total").setHint("$8.50").setDisabled(true);
        FormElementTextSingleLine site = FormElementTextSingleLine.createInstance().setTitle("Site");
        FormElementSubmit submit = FormElementSubmit.createInstance().setTitle("Submit").setDisabled(true);
        form(total, site, submit);

        EditText totalText = row(0).findViewById(R.id.formElementValue);
        assertFalse(totalText.isEnabled());
        assertEquals("$8.50", String.valueOf(totalText.getHint()));
        // The enabled row next to it stays editable, so the disabled flag affects only its own
        // row.
        assertTrue(row(1).findViewById(R.id.formElementValue).isEnabled());

        // The screen decides what a tap on a disabled submit means (a toast in the scan screens)
        row(2).findViewById(R.id.formElementTitle).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList(submit), mSubmitted);
    }

    private static boolean valid(BaseFormElement element) {
        return FormBuilder.isElementValid(element);
    }

    /**
     * A new builder is made on each call, and its listeners append to this test's lists. The tests
     * look up rows right after this call, so idle runs first.
     */
    private FormBuilder form(BaseFormElement... elements) {
        FormBuilder formBuilder = new FormBuilder(mActivity, mList, mChanged::add, mSubmitted::add);
        formBuilder.addFormElements(Arrays.asList(elements));
        TestSupport.idle();
        return formBuilder;
    }

    /**
     * Positions follow the order of the elements that were passed to form().
     */
    private View row(int position) {
        return ScreenSupport.rowAt(mList, position);
    }

    private String text(int position) {
        // String.valueOf turns the EditText's text into a plain String for comparison.
        return String.valueOf(((EditText) row(position).findViewById(R.id.formElementValue)).getText());
    }
}
