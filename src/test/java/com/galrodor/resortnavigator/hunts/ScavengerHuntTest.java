/*
 * Exercises the scavenger-hunt screens against the sample community's lakeside hunt. It covers the
 * public list, the detail screen with its disclaimer and its start, continue and restart states,
 * and the step list with its answer and QR clues. It also covers staff grading by swipe, and
 * checks that listeners are released. Each test starts from loaded data and a signed-in guest,
 * whose uid keys their answers under HUNT. Screens are built from the intents the previous screen
 * started, and a clue's result is handed back to the step list through receiveResult, so the tests
 * follow the app's own hand-offs.
 */
package com.galrodor.resortnavigator.hunts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScavengerHuntTest {

    /**
     * Prefix of the per-user answers; appending a uid, a slash and a step key gives one step's
     * record.
     */
    private static final String HUNT = "user-written/sample-campground/hunts/lakeside-hunt/";
    /**
     * The hunt's steps by key. The tests treat them as positions 0, 1 and 2 of the step list: the
     * answer step, the QR step and the photo step.
     */
    private static final String ANSWER_STEP = "-NhLake1BoathouseAns";
    private static final String QR_STEP = "-NhLake2TrailMarkQr";
    private static final String PHOTO_STEP = "-NhLake3SummitPhoto";

    private CampgroundLocation mLocation;
    private String mUid;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mLocation = TestSupport.selectCommunity("sample-campground");
        // The returned uid is the one every answer path below is built from.
        mUid = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        // the scanner's tones play on the device's speaker
        TestSupport.allowMediaPlayer();
    }

    /** J29: from the menu to the hunt, its disclaimer, and the answer and QR steps in order. */
    @Test
    public void guestFollowsTheCluesOfAnOrderedHunt() {
        ScavengerHuntActivity list = ScreenSupport.open(ScreenSupport.menuIntent("hunts", mLocation));
        RecyclerView hunts = ScreenSupport.layout((RecyclerView) list.findViewById(R.id.recycler_view));
        // the unlisted staff hunt stays off the public list
        assertEquals(1, hunts.getAdapter().getItemCount());
        // The list's only row is the listed hunt, so position 0 is the one whose detail is opened.
        hunts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recreation).performClick();

        HuntDetailActivity detail = Robolectric.buildActivity(HuntDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        // The disclaimer is showing as soon as the detail screen settles. Accepting it must leave
        // the detail screen open rather than finishing it.
        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(detail.isFinishing());
        TextView start = detail.findViewById(R.id.start_hunt_button);
        // Reads "Start Hunt" because the guest has no answers stored yet.
        assertEquals("Start Hunt", start.getText().toString());
        start.performClick();

        // an ordered hunt with no answers opens its first clue at once
        StepList steps = Robolectric.buildActivity(StepList.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // This clue's intent comes from the step list itself, with no row tapped.
        StepDetailActivity clue = Robolectric.buildActivity(StepDetailActivity.class,
                shadowOf(steps).getNextStartedActivity()).setup().get();
        ((EditText) clue.findViewById(R.id.answer)).setText("Great Egret");
        // The first answer is stored as completed but without a score. The wrong-then-right
        // sequence ends with a score only once " blue  HERON" is given below.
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
        RecyclerView stepRows = ScreenSupport.layout((RecyclerView) steps.findViewById(R.id.recycler_view));
        // Hidden rows stay in the adapter with zero height rather than being removed, so positions
        // keep matching step indexes.
        assertTrue(rowHeight(stepRows, 1) > 0);
        assertEquals(0, rowHeight(stepRows, 2));
        Intent qrClueIntent = shadowOf(steps).getNextStartedActivity();
        // stepIndex is zero-based: 1 is the second step, the QR one.
        assertEquals(1, qrClueIntent.getIntExtra("stepIndex", -1));
        StepDetailActivity qrClue = Robolectric.buildActivity(StepDetailActivity.class, qrClueIntent).setup().get();
        // A QR step has no answer box; it is completed only by scanning.
        assertEquals(View.GONE, qrClue.findViewById(R.id.answer).getVisibility());
        button(qrClue, "Scan Code").performClick();
        Intent scanIntent = shadowOf(qrClue).getNextStartedActivity();
        assertEquals("Scan the code for Trail Marker Seven", scanIntent.getStringExtra("qrSnackbarText"));

        // a code from somewhere else does not complete the step
        ScreenSupport.scan(qrClue, scanIntent, "pine-lake-trail-marker-6");
        assertFalse(TestSupport.read(HUNT + mUid + "/" + QR_STEP).exists());
        assertFalse(qrClue.isFinishing());
        // The right code, padded with leading and trailing spaces, still completes the step. It
        // scores 1 and finishes the clue screen.
        ScreenSupport.scan(qrClue, scanIntent, " pine-lake-trail-marker-7 ");
        DataSnapshot scanned = TestSupport.read(HUNT + mUid + "/" + QR_STEP);
        assertEquals(true, scanned.child("completed").getValue());
        assertEquals(1L, scanned.child("scored").getValue());
        assertTrue(qrClue.isFinishing());

        // back on the list, the first clue is answered again, rightly this time
        ScreenSupport.layout(stepRows);
        for (int i = 0; i < 3; i++) {
            assertTrue(rowHeight(stepRows, i) > 0);
        }
        stepRows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.hunt_background).performClick();
        Intent againIntent = shadowOf(steps).getNextStartedActivity();
        assertEquals(0, againIntent.getIntExtra("stepIndex", -1));
        StepDetailActivity again = Robolectric.buildActivity(StepDetailActivity.class, againIntent).setup().get();
        EditText answerText = again.findViewById(R.id.answer);
        // The reopened clue is prefilled with the answer stored earlier.
        assertEquals("Great Egret", answerText.getText().toString());
        answerText.setText(" blue  HERON");
        button(again, "Answer").performClick();
        TestSupport.idle();
        // The mixed-case, extra-spaced answer is accepted and scored 1 on the same step record.
        assertEquals(1L, TestSupport.read(HUNT + mUid + "/" + ANSWER_STEP + "/scored").getValue());
    }

    /** J29 restart: a guest with answers continues, or restarts and loses them. */
    @Test
    public void restartClearsTheGuestsAnswers() {
        // Seeds one completed, scored answer so the detail screen opens in its "Continue Hunt"
        // state.
        Map<String, Object> answer = new HashMap<>();
        answer.put("completed", true);
        answer.put("answer", "Blue Heron");
        answer.put("scored", 1);
        FirebaseUtils.getDatabaseRef(TestSupport.context()).child(HUNT + mUid + "/" + ANSWER_STEP).setValue(answer);
        Intent intent = new Intent(TestSupport.context(), HuntDetailActivity.class);
        intent.putExtra("itemDetailParcelable", hunt());
        HuntDetailActivity detail = Robolectric.buildActivity(HuntDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        // Dismissed rather than accepted; the continue state is expected either way.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Continue Hunt", ((TextView) detail.findViewById(R.id.start_hunt_button)).getText().toString());

        detail.findViewById(R.id.restart_hunt_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The guest's whole node under the hunt is removed, not just the one seeded step.
        assertFalse(TestSupport.read(HUNT + mUid).exists());
        // findViewById returns null, so the restart button is taken out of the hierarchy, not
        // merely hidden.
        assertNull(detail.findViewById(R.id.restart_hunt_button));
        assertEquals("Start Hunt", ((TextView) detail.findViewById(R.id.start_hunt_button)).getText().toString());
    }

    /**
     * J30: staff open grading from the staff menu, see the participant by name with their counts,
     * and score ungraded steps by swiping: left for 0, right for 1.
     */
    @Test
    public void staffGradeAParticipantBySwiping() {
        // Seeds three completed steps: the answer step with no score, the QR step scored 1, and
        // the photo step with an image and no score. The counts expected below match total score
        // over scored steps: 1/1 before grading, then 0 + 1 + 1 over three, 2/3.
        DatabaseReference huntRef = FirebaseUtils.getDatabaseRef(TestSupport.context()).child(HUNT + mUid);
        huntRef.child(ANSWER_STEP + "/completed").setValue(true);
        huntRef.child(ANSWER_STEP + "/answer").setValue("Great Egret");
        huntRef.child(QR_STEP + "/completed").setValue(true);
        huntRef.child(QR_STEP + "/scored").setValue(1);
        huntRef.child(PHOTO_STEP + "/completed").setValue(true);
        huntRef.child(PHOTO_STEP + "/drawable").setValue("file:///photo.jpg");
        // The participant row shows this stored name, not the signed-in grader's name.
        FirebaseUtils.getDatabaseRef(TestSupport.context()).child("users/" + mUid + "/name").setValue("Hazel Hiker");
        TestSupport.signIn("ranger@example.com", "Rita Ranger");
        // apply updates the in-memory prefs at once, so the staff menu opened next sees the flag.
        TestSupport.prefs().edit().putBoolean("isAdmin", true).apply();

        ScavengerHuntActivity list = ScreenSupport.open(
                ScreenSupport.menuItemIntent("staff-menu", "60-hunt-grading", mLocation));
        RecyclerView hunts = ScreenSupport.layout((RecyclerView) list.findViewById(R.id.recycler_view));
        // staff see every hunt, listed or not
        assertEquals(2, hunts.getAdapter().getItemCount());
        hunts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recreation).performClick();
        Intent gradingIntent = shadowOf(list).getNextStartedActivity();
        // In grading mode a hunt row starts the grading screen rather than the hunt detail.
        assertEquals(HuntGradingActivity.class.getName(), gradingIntent.getComponent().getClassName());
        HuntGradingActivity participants = Robolectric.buildActivity(HuntGradingActivity.class, gradingIntent)
                .setup().get();
        View row = ScreenSupport.layout((RecyclerView) participants.findViewById(R.id.recycler_view)).getChildAt(0);
        TestSupport.idle();
        assertEquals("Hazel Hiker", ((TextView) row.findViewById(R.id.list_title)).getText().toString());
        assertEquals("1/1", ((TextView) row.findViewById(R.id.list_distance)).getText().toString());
        row.findViewById(R.id.recreation).performClick();

        StepList steps = Robolectric.buildActivity(StepList.class, shadowOf(participants).getNextStartedActivity())
                .setup().get();
        // The step list shows its disclaimer view when opened from grading.
        assertEquals(View.VISIBLE, steps.findViewById(R.id.disclaimer).getVisibility());
        RecyclerView stepRows = ScreenSupport.layout((RecyclerView) steps.findViewById(R.id.recycler_view));
        // A negative swipe (left) scores 0 and a positive one (right) scores 1. Row 1, the
        // already-scored QR step, is not swiped.
        ScreenSupport.swipe(ScreenSupport.rowAt(stepRows, 0), -0.75f);
        ScreenSupport.swipe(ScreenSupport.rowAt(stepRows, 2), 0.75f);
        assertEquals(0L, TestSupport.read(HUNT + mUid + "/" + ANSWER_STEP + "/scored").getValue());
        assertEquals(1L, TestSupport.read(HUNT + mUid + "/" + PHOTO_STEP + "/scored").getValue());
        row = ScreenSupport.layout((RecyclerView) participants.findViewById(R.id.recycler_view)).getChildAt(0);
        // The participant row is laid out again and must now show the updated counts.
        assertEquals("2/3", ((TextView) row.findViewById(R.id.list_distance)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.special_image_view).getVisibility());
    }

    /** The hunt list, a hunt, its answers and its grading drop their lasting listeners when closed. */
    @Test
    public void huntScreensReleaseTheirListenersWhenClosed() throws Exception {
        // Each of the three screens must add at least one listener while open and leave the count
        // where it started once destroyed.
        assertReleasesListeners(ScreenSupport.menuIntent("hunts", mLocation));
        assertReleasesListeners(new Intent(TestSupport.context(), HuntDetailActivity.class)
                .putExtra("itemDetailParcelable", hunt()));
        assertReleasesListeners(new Intent(TestSupport.context(), HuntGradingActivity.class)
                .putExtra("itemDetailParcelable", hunt()));
    }

    /** A hunt that requires login opens for a guest who is not signed in at all, and asks for sign-in. */
    @Test
    public void huntRequiringLoginOpensWithNoUser() {
        // No user at all, not merely a guest, is signed in.
        FirebaseAuth.getInstance().signOut();
        Hunt hunt = hunt();
        hunt.setRequiresLogin(true);
        Intent intent = new Intent(TestSupport.context(), HuntDetailActivity.class).putExtra("itemDetailParcelable", hunt);
        HuntDetailActivity detail = Robolectric.buildActivity(HuntDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        // The sign-in screen is started, yet the detail screen stays up showing "Start Hunt".
        assertEquals(AuthUIActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Start Hunt", ((TextView) detail.findViewById(R.id.start_hunt_button)).getText().toString());
    }

    /** Rows bound in any order, on one recycled holder, show the done steps and the first open one only. */
    @Test
    public void stepRowsShowTheFirstOpenStepWhateverTheBindOrder() {
        // Only the first step is done, so step 1 is the first open step and step 2 should be
        // hidden.
        TreeMap<String, HuntSubmission> answers = new TreeMap<>();
        HuntSubmission done = new HuntSubmission();
        done.setCompleted(true);
        answers.put(ANSWER_STEP, done);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StepAdapter adapter = new StepAdapter(host, hunt(), answers, 0, false);
        StepAdapter.MyHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        int[] heights = new int[4];
        // Binding 2, 1, 0 and then 2 again on one holder must give heights 0, WRAP_CONTENT,
        // WRAP_CONTENT, 0. The final 0 proves each bind sets the height itself instead of keeping
        // the WRAP_CONTENT from the previous bind.
        int[] order = {2, 1, 0, 2};
        for (int i = 0; i < order.length; i++) {
            adapter.onBindViewHolder(holder, order[i]);
            heights[i] = holder.itemView.getLayoutParams().height;
        }
        assertArrayEquals(new int[]{0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0}, heights);
    }

    /** Opens the screen the intent names, closes it, and checks its lasting listeners are gone. */
    private static void assertReleasesListeners(Intent intent) throws Exception {
        // Baseline taken before the screen exists, so only its own listeners are counted.
        int before = TestSupport.listeners();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        TestSupport.idle();
        // Requiring an increase keeps the equality check after destroy from passing on a screen
        // that never registered anything.
        assertTrue(TestSupport.listeners() > before);
        screen.pause().stop().destroy();
        TestSupport.idle();
        // The failure message names the screen by its short class name.
        assertEquals(intent.getComponent().getShortClassName(), before, TestSupport.listeners());
    }

    private static Hunt hunt() {
        // Reads the hunt's definition from the community's data, not from the per-user answers
        // under HUNT.
        return TestSupport.read("location-data/sample-campground/hunts/lakeside-hunt").getValue(Hunt.class);
    }

    /** The button of the screen's button bar with this text. */
    private static View button(Activity activity, String text) {
        // The search is limited to the button bar, so text elsewhere on the screen cannot match.
        return ScreenSupport.withText(activity.findViewById(R.id.button_bar), text);
    }

    private static int rowHeight(RecyclerView list, int position) {
        // The laid-out height, which is 0 for a hidden step row.
        return ScreenSupport.rowAt(list, position).getHeight();
    }
}
