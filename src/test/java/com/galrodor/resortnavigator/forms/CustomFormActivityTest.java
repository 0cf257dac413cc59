/*
 * Walks the guest feedback form from its menu tile to a saved entry, and checks how a removed form
 * is handled. setUp loads the sample data, selects the community and signs in anonymously, so the
 * saved entry carries that anonymous uid. Once the form screen is open, its RecyclerView is kept
 * in mForm. The helpers at the end reach its rows by adapter position and hand each row to a
 * ScreenSupport step; submit takes the last position, where the button sits. A refused submission
 * leaves the screen open and writes nothing, while the accepted one finishes with the entry's key
 * and the values stored in form order.
 */
package com.galrodor.resortnavigator.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J15: the sample community's "Guest Feedback" menu item opens the form stored under
 * forms/guest-feedback; it is filled in through its rows as a guest would.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomFormActivityTest {

    /**
     * Set in setUp, and used to open the grid as the community selector would.
     */
    private CampgroundLocation mLocation;
    /**
     * Assigned only after the form screen is built, so the row helpers work only from that point.
     */
    private RecyclerView mForm;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mLocation = TestSupport.selectCommunity("sample-campground");
        // An anonymous user, whose uid the saved entry must carry.
        FirebaseAuth.getInstance().signInAnonymously();
        TestSupport.idle();
    }

    @Test
    public void menuFormRefusesMissingRequiredThenSavesEntryAndReturnsItsKey() {
        // The guest taps the menu tile, as the selector opened the grid
        Activity grid = Robolectric.buildActivity(GridMenuActivity.class,
                new Intent(TestSupport.context(), GridMenuActivity.class)
                        .putExtra("currentLocationParcel", mLocation)).setup().get();
        TestSupport.idle();
        // tapTile returns the intent the tile starts; the form activity is built from it below.
        Intent started = ScreenSupport.tapTile(grid, "Guest Feedback");
        assertEquals(CustomFormActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("guest-feedback", started.getStringExtra("formId"));

        CustomFormActivity activity = Robolectric.buildActivity(CustomFormActivity.class, started)
                .setup().get();
        TestSupport.idle();
        mForm = activity.findViewById(R.id.recyclerView);
        assertEquals("Guest Feedback", activity.getSupportActionBar().getTitle());
        // 12 stored elements and the submit button
        assertEquals(13, mForm.getAdapter().getItemCount());

        // Only the name filled: refused, the empty required titles turn red, nothing is written
        type(1, "Ann Camper");
        submit();
        assertEquals(activity.getString(R.string.form_custom_required_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Row 2 holds the e-mail, required and still empty, so its title turns red.
        assertEquals(Color.RED, ((TextView) row(2).findViewById(R.id.formElementTitle)).getCurrentTextColor());
        assertFalse(TestSupport.read("user-written/sample-campground/forms/guest-feedback").exists());

        // A malformed e-mail in a required field still refuses
        type(2, "ann@");
        // Rows follow the stored order shown in the expected values below: 4 is the site number, 5
        // the arrival date, 7 the stay type, 9 the rating.
        type(4, "42");
        // Month 6 is stored as "07", so the helper's month counts from zero, as in Calendar.
        pickDate(5, 2024, 6, 14);
        // Option 1 is stored as "RV".
        pickSingle(7, 1);
        // The tap lands at the right end of the stars and is stored as "5".
        rate(9);
        submit();
        assertFalse(activity.isFinishing());

        type(2, "ann@example.com");
        type(3, "541-555-0123");
        // 15:30 is stored in 12-hour form as "3:30 PM".
        pickTime(6, 15, 30);
        // Options 0 and 2 are stored joined by a comma and a space, as "Lake, Events".
        pickMulti(8, 0, 2);
        type(10, "Quiet sites");
        // Tapping the positive answer of the yes/no row stores "true".
        row(11).findViewById(R.id.formElementPositiveText).performClick();
        submit();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String key = shadowOf(activity).getResultIntent().getStringExtra("formEntryKey");
        assertNotNull(key);
        DataSnapshot entry = TestSupport.read("user-written/sample-campground/forms/guest-feedback/" + key);
        assertEquals(FirebaseAuth.getInstance().getUid(), entry.child("uid").getValue());
        // Values are indexed 0 to 10, one each for rows 1 to 11; row 0 stores none, so there are
        // 11 although the form has 12 elements.
        String[][] expected = {{"Name", "Ann Camper"}, {"Email", "ann@example.com"},
                {"Phone", "541-555-0123"}, {"Site number", "42"}, {"Arrival date", "07/14/2024"},
                {"Arrival time", "3:30 PM"}, {"Stayed in", "RV"}, {"Enjoyed", "Lake, Events"},
                {"Overall rating", "5"}, {"Comments", "Quiet sites"}, {"May we contact you?", "true"}};
        DataSnapshot values = entry.child("values");
        assertEquals(expected.length, values.getChildrenCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], values.child(String.valueOf(i)).child("title").getValue());
            assertEquals(expected[i][1], values.child(String.valueOf(i)).child("value").getValue());
        }
        // A preference named "form" plus the form id is expected after a save.
        assertTrue(TestSupport.prefs()
                .contains("formguest-feedback"));
    }

    @Test
    public void missingFormTellsTheGuestAndCloses() {
        // A detail button whose form was removed from the database
        Intent intent = ResortNavigatorUtils.getActionIntent("form", "removed-form", TestSupport.context());
        CustomFormActivity activity = Robolectric.buildActivity(CustomFormActivity.class, intent).setup().get();
        TestSupport.idle();
        // The missing form is reported by a toast, and then the screen finishes.
        assertEquals(activity.getString(R.string.form_custom_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private View row(int position) {
        return ScreenSupport.rowAt(mForm, position);
    }

    private void type(int position, String text) {
        ScreenSupport.type(row(position), text);
    }

    private void submit() {
        // The submit button is always the adapter's last item.
        ScreenSupport.submit(row(mForm.getAdapter().getItemCount() - 1));
    }

    private void pickDate(int position, int year, int month, int day) {
        ScreenSupport.pickDate(row(position), year, month, day);
    }

    private void pickTime(int position, int hour, int minute) {
        ScreenSupport.pickTime(row(position), hour, minute);
    }

    private void pickSingle(int position, int option) {
        ScreenSupport.choose(row(position), option);
    }

    private void pickMulti(int position, int... options) {
        row(position).findViewById(R.id.formElementValue).performClick();
        // The multiple choice opens as an AlertDialog; each option is clicked through its list
        // view before OK confirms them.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int option : options) {
            // getChildAt needs the option's row to be laid out, so the index must be a visible
            // row.
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(option), option, option);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** A tap near the right end of the stars gives the full rating. */
    private void rate(int position) {
        View stars = row(position).findViewById(R.id.formElementStarRating);
        long now = SystemClock.uptimeMillis();
        // Two pixels short of the right edge, at half height, falls on the last star.
        float x = stars.getWidth() - 2;
        float y = stars.getHeight() / 2f;
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down, then an up 50 ms later at the same point, forms a tap that the rating bar
        // handles.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
    }
}
