package com.galrodor.resortnavigator.hunts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScavengerHuntTest {

    private static final String HUNT = "user-written/sample-campground/hunts/lakeside-hunt/";
    private static final String ANSWER_STEP = "-NhLake1BoathouseAns";
    private static final String QR_STEP = "-NhLake2TrailMarkQr";
    private static final String PHOTO_STEP = "-NhLake3SummitPhoto";

    private CampgroundLocation mLocation;
    private String mUid;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mLocation = TestSupport.selectCommunity("sample-campground");
        mUid = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        // the scanner's tones play on the device's speaker
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** J29: from the menu to the hunt, its disclaimer, and the answer and QR steps in order. */
    @Test
    public void guestFollowsTheCluesOfAnOrderedHunt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ResortNavigatorUtils.openMainMenuItem(host, "hunts", mLocation);
        TestSupport.idle();
        ScavengerHuntActivity list = Robolectric.buildActivity(ScavengerHuntActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView hunts = laidOut(list.findViewById(R.id.recycler_view));
        // the unlisted staff hunt stays off the public list
        assertEquals(1, hunts.getAdapter().getItemCount());
        hunts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recreation).performClick();

        HuntDetailActivity detail = Robolectric.buildActivity(HuntDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(detail.isFinishing());
        TextView start = detail.findViewById(R.id.start_hunt_button);
        assertEquals("Start Hunt", start.getText().toString());
        start.performClick();

        // an ordered hunt with no answers opens its first clue at once
        StepList steps = Robolectric.buildActivity(StepList.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        StepDetailActivity clue = Robolectric.buildActivity(StepDetailActivity.class,
                shadowOf(steps).getNextStartedActivity()).setup().get();
        ((EditText) clue.findViewById(R.id.answer)).setText("Great Egret");
        button(clue, "Answer").performClick();
        TestSupport.idle();
        DataSnapshot answer = TestSupport.read(HUNT + mUid + "/" + ANSWER_STEP);
        assertEquals(true, answer.child("completed").getValue());
        assertEquals("Great Egret", answer.child("answer").getValue());
        assertFalse(answer.hasChild("scored"));

        // finishing a clue opens the next one: the QR step
        shadowOf(steps).receiveResult(shadowOf(steps).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(clue).getResultIntent());
        TestSupport.idle();
        // the list shows the answered step and the next one, not the step after it
        RecyclerView stepRows = laidOut(steps.findViewById(R.id.recycler_view));
        assertTrue(rowHeight(stepRows, 1) > 0);
        assertEquals(0, rowHeight(stepRows, 2));
        Intent qrClueIntent = shadowOf(steps).getNextStartedActivity();
        assertEquals(1, qrClueIntent.getIntExtra("stepIndex", -1));
        StepDetailActivity qrClue = Robolectric.buildActivity(StepDetailActivity.class, qrClueIntent).setup().get();
        assertEquals(View.GONE, qrClue.findViewById(R.id.answer).getVisibility());
        button(qrClue, "Scan Code").performClick();
        Intent scanIntent = shadowOf(qrClue).getNextStartedActivity();
        assertEquals("Scan the code for Trail Marker Seven", scanIntent.getStringExtra("qrSnackbarText"));

        // a code from somewhere else does not complete the step
        scan(qrClue, scanIntent, "pine-lake-trail-marker-6");
        assertFalse(TestSupport.read(HUNT + mUid + "/" + QR_STEP).exists());
        assertFalse(qrClue.isFinishing());
        scan(qrClue, scanIntent, " pine-lake-trail-marker-7 ");
        DataSnapshot scanned = TestSupport.read(HUNT + mUid + "/" + QR_STEP);
        assertEquals(true, scanned.child("completed").getValue());
        assertEquals(1L, scanned.child("scored").getValue());
        assertTrue(qrClue.isFinishing());

        // back on the list, the first clue is answered again, rightly this time
        laidOut(stepRows);
        for (int i = 0; i < 3; i++) {
            assertTrue(rowHeight(stepRows, i) > 0);
        }
        stepRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.hunt_background).performClick();
        Intent againIntent = shadowOf(steps).getNextStartedActivity();
        assertEquals(0, againIntent.getIntExtra("stepIndex", -1));
        StepDetailActivity again = Robolectric.buildActivity(StepDetailActivity.class, againIntent).setup().get();
        EditText answerText = again.findViewById(R.id.answer);
        assertEquals("Great Egret", answerText.getText().toString());
        answerText.setText(" blue  HERON");
        button(again, "Answer").performClick();
        TestSupport.idle();
        assertEquals(1L, TestSupport.read(HUNT + mUid + "/" + ANSWER_STEP + "/scored").getValue());
    }

    /** J29 restart: a guest with answers continues, or restarts and loses them. */
    @Test
    public void restartClearsTheGuestsAnswers() {
        Map<String, Object> answer = new HashMap<>();
        answer.put("completed", true);
        answer.put("answer", "Blue Heron");
        answer.put("scored", 1);
        FirebaseUtils.getDatabaseRef(TestSupport.context()).child(HUNT + mUid + "/" + ANSWER_STEP).setValue(answer);
        Intent intent = new Intent(TestSupport.context(), HuntDetailActivity.class);
        intent.putExtra("itemDetailParcelable", hunt());
        HuntDetailActivity detail = Robolectric.buildActivity(HuntDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Continue Hunt", ((TextView) detail.findViewById(R.id.start_hunt_button)).getText().toString());

        detail.findViewById(R.id.restart_hunt_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(TestSupport.read(HUNT + mUid).exists());
        assertNull(detail.findViewById(R.id.restart_hunt_button));
        assertEquals("Start Hunt", ((TextView) detail.findViewById(R.id.start_hunt_button)).getText().toString());
    }

    /**
     * J30: staff open grading from the staff menu, see the participant by name with their counts,
     * and score ungraded steps by swiping: left for 0, right for 1.
     */
    @Test
    public void staffGradeAParticipantBySwiping() {
        DatabaseReference huntRef = FirebaseUtils.getDatabaseRef(TestSupport.context()).child(HUNT + mUid);
        huntRef.child(ANSWER_STEP + "/completed").setValue(true);
        huntRef.child(ANSWER_STEP + "/answer").setValue("Great Egret");
        huntRef.child(QR_STEP + "/completed").setValue(true);
        huntRef.child(QR_STEP + "/scored").setValue(1);
        huntRef.child(PHOTO_STEP + "/completed").setValue(true);
        huntRef.child(PHOTO_STEP + "/drawable").setValue("file:///photo.jpg");
        FirebaseUtils.getDatabaseRef(TestSupport.context()).child("users/" + mUid + "/name").setValue("Hazel Hiker");
        TestSupport.signIn("ranger@example.com", "Rita Ranger");
        TestSupport.context().getSharedPreferences("resort_navigator", 0).edit().putBoolean("isAdmin", true).apply();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GridMenuItem grading = TestSupport.read("location-data/sample-campground/staff-menu/60-hunt-grading")
                .getValue(GridMenuItem.class);
        ResortNavigatorUtils.openMainMenuItem(host, grading, mLocation);
        ScavengerHuntActivity list = Robolectric.buildActivity(ScavengerHuntActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView hunts = laidOut(list.findViewById(R.id.recycler_view));
        // staff see every hunt, listed or not
        assertEquals(2, hunts.getAdapter().getItemCount());
        hunts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recreation).performClick();
        Intent gradingIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(HuntGradingActivity.class.getName(), gradingIntent.getComponent().getClassName());
        HuntGradingActivity participants = Robolectric.buildActivity(HuntGradingActivity.class, gradingIntent)
                .setup().get();
        View row = laidOut(participants.findViewById(R.id.recycler_view)).getChildAt(0);
        TestSupport.idle();
        assertEquals("Hazel Hiker", ((TextView) row.findViewById(R.id.list_title)).getText().toString());
        assertEquals("1/1", ((TextView) row.findViewById(R.id.list_distance)).getText().toString());
        row.findViewById(R.id.recreation).performClick();

        StepList steps = Robolectric.buildActivity(StepList.class, shadowOf(participants).getNextStartedActivity())
                .setup().get();
        assertEquals(View.VISIBLE, steps.findViewById(R.id.disclaimer).getVisibility());
        RecyclerView stepRows = laidOut(steps.findViewById(R.id.recycler_view));
        swipe(stepRows, 0, -0.75f);
        swipe(stepRows, 2, 0.75f);
        assertEquals(0L, TestSupport.read(HUNT + mUid + "/" + ANSWER_STEP + "/scored").getValue());
        assertEquals(1L, TestSupport.read(HUNT + mUid + "/" + PHOTO_STEP + "/scored").getValue());
        row = laidOut(participants.findViewById(R.id.recycler_view)).getChildAt(0);
        assertEquals("2/3", ((TextView) row.findViewById(R.id.list_distance)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.special_image_view).getVisibility());
    }

    private static Hunt hunt() {
        return TestSupport.read("location-data/sample-campground/hunts/lakeside-hunt").getValue(Hunt.class);
    }

    /** Drags a row sideways by this share of the list's width, drawing as the frames come. */
    private static void swipe(RecyclerView recyclerView, int position, float share) {
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        float x = recyclerView.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        Canvas canvas = new Canvas(Bitmap.createBitmap(recyclerView.getWidth(), recyclerView.getHeight(),
                Bitmap.Config.ARGB_8888));
        long time = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE,
                    x + share * recyclerView.getWidth() * i / 10, y, 0));
            recyclerView.draw(canvas);
        }
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP,
                x + share * recyclerView.getWidth(), y, 0));
        TestSupport.idle();
    }

    /** Runs the scanner as the camera would hand it a code, and returns its result to the caller. */
    static void scan(Activity caller, Intent scanIntent, String text) {
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scanIntent)
                .setup().get();
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        shadowOf(caller).receiveResult(scanIntent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        TestSupport.idle();
    }

    /** The button of the screen's button bar with this text. */
    static TextView button(Activity activity, String text) {
        LinearLayout bar = activity.findViewById(R.id.button_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static int rowHeight(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.getHeight();
    }

    /** Lays the list out at phone size so its rows exist. */
    static RecyclerView laidOut(RecyclerView recyclerView) {
        TestSupport.idle();
        DisplayMetrics screen = recyclerView.getResources().getDisplayMetrics();
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return recyclerView;
    }
}
