/*
 * Drives the rewards features end to end against the loaded sample data and the test database,
 * switching users with TestSupport.signIn. Guests see a QR code holding their uid and name, their
 * point total, and the earn, redeem and history lists. Staff open scan screens from the
 * community's staff menu and record purchases, redemptions or event attendance, and the test reads
 * the results back from the scanned-items tree. A scan is simulated by taking the scanner intent
 * the screen started and handing text back to the screen as its result. Listener counts taken
 * before and after show that the screens detach what they register.
 */
package com.galrodor.resortnavigator.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.RewardHistoryItem;
import com.galrodor.resortnavigator.model.RewardItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * Root under which this community's scan results are written; a guest's total and history sit
     * under their uid or card key.
     */
    private static final String SCANNED = "scanned-items/sample-campground/rewards/";
    /**
     * The key that the sample loyalty-card barcode scanned below is expected to be credited under.
     */
    private static final String CARD_GUEST = "loyaltyCardGuest0000000000001";

    private CampgroundLocation mLocation;

    @Before
    public void setUp() {
        TestSupport.loadData();
        mLocation = TestSupport.selectCommunity("sample-campground");
        // the scanner's tones play on the device's speaker
        TestSupport.allowMediaPlayer();
    }

    /** J32: the guest's QR code, points and description; the earn, redeem and history lists. */
    @Test
    public void guestSeesTheirCodePointsAndLists() throws Exception {
        // signIn returns the account's uid, which keys the guest's rewards data and is expected
        // inside the QR code.
        String uid = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        // The history entries and the total are written straight to the database before the screen
        // opens, so the screen only has to read existing data.
        DatabaseReference rewards = FirebaseUtils.getDatabaseScannedLocationRef(TestSupport.context())
                .child("rewards").child(uid);
        // 22:00 on 3 July at the campground, already 4 July in UTC
        rewards.child("history").push().setValue(history(50, "store", 1720069200000L));
        // The redeem entry has the later time of the two, so with the newest first it must end up
        // on top; its negative points also make history() look the item up in the redeem list.
        rewards.child("history").push().setValue(history(-30, "ice-cream", 1720072800000L));
        // The stored total agrees with the entries (50 - 30 = 20), which is the value the points
        // view and the history title are expected to show.
        rewards.child("total").setValue(20);

        RewardsDetailActivity detail = ScreenSupport.open(ScreenSupport.menuIntent("rewards", mLocation));
        // The code is decoded from the rendered bitmap, so the assertion covers what a scanner
        // would actually read, not just the data behind the image.
        JSONObject code = new JSONObject(readQrCode(detail.findViewById(R.id.expandedImage)));
        assertEquals(uid, code.getString("qrCodeUID"));
        assertEquals("Hazel Hiker", code.getString("qrCodeUserName"));
        assertEquals("20", ((TextView) detail.findViewById(R.id.points)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.description)).getText().toString()
                .startsWith("Earn points at the camp store"));

        // The button bar's children are used in order: 0 opens the earn list, 1 the redeem list, 2
        // the history.
        RewardsListActivity earn = openList(detail, 0);
        RecyclerView earnRows = ScreenSupport.layout((RecyclerView) earn.findViewById(R.id.recycler_view));
        assertEquals(2, earnRows.getAdapter().getItemCount());
        // List titles join the item's points and name as "N pts - name".
        assertEquals("2 pts - Lakeside Grill", title(earnRows, 0));
        RewardsListActivity redeem = openList(detail, 1);
        assertEquals("30 pts - Ice Cream Cone", title(ScreenSupport.layout((RecyclerView) redeem.findViewById(R.id.recycler_view)), 0));

        RewardsListActivity history = openList(detail, 2);
        assertEquals("Current Points: 20", history.getSupportActionBar().getTitle().toString());
        RecyclerView historyRows = ScreenSupport.layout((RecyclerView) history.findViewById(R.id.recycler_view));
        // newest first, on top
        View top = historyRows.getChildAt(0);
        for (int i = 1; i < historyRows.getChildCount(); i++) {
            if (historyRows.getChildAt(i).getTop() < top.getTop()) {
                top = historyRows.getChildAt(i);
            }
        }
        assertEquals("-30 pts - Ice Cream Cone", ((TextView) top.findViewById(R.id.list_title)).getText().toString());
        assertTrue(((TextView) top.findViewById(R.id.description)).getText().toString().startsWith("7/3/2024"));
    }

    /**
     * J33 earn and redeem: staff scan the code on a new guest's rewards screen, record $50 at the
     * store, then redeem: the T-shirt (80) is refused, the ice cream (30) leaves 20.
     */
    @Test
    public void staffEarnThenRedeemAgainstAGuestsCode() throws Exception {
        String guest = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        // This guest screen is kept alive through the staff steps that follow, so the test can
        // later check that it follows the total.
        Intent rewardsIntent = new Intent(TestSupport.context(), RewardsDetailActivity.class);
        RewardsDetailActivity guestScreen = Robolectric.buildActivity(RewardsDetailActivity.class, rewardsIntent)
                .setup().get();
        TestSupport.idle();
        // A new guest with no rewards data shows "0".
        assertEquals("0", ((TextView) guestScreen.findViewById(R.id.points)).getText().toString());
        // The code is read from the guest's screen and later fed to the staff scanners, as if the
        // screen were held up to a camera.
        String guestCode = readQrCode(guestScreen.findViewById(R.id.expandedImage));

        TestSupport.signIn("ranger@example.com", "Rita Ranger");
        // The canScan preference is stored for the signed-in staff member before any scan screen
        // opens.
        TestSupport.prefs().edit().putBoolean("canScan", true).apply();
        // The opened screen starts the scanner right away; scanGuest checks that and answers it.
        RewardScanBaseActivity earn = openStaffItem("61-scan-earn");
        scanGuest(earn, guestCode);
        assertEquals("Hazel Hiker", ((TextView) earn.findViewById(R.id.display_name)).getText().toString());
        RecyclerView form = ScreenSupport.layout((RecyclerView) earn.findViewById(R.id.recyclerView));
        // Typing 50 in the amount row updates the points title in row 1 to 50, a one-to-one
        // conversion for this store item in the sample config.
        ScreenSupport.type(ScreenSupport.rowAt(form, 0), "50");
        assertEquals("Points: 50", formTitle(ScreenSupport.layout(form), 1));
        // Submitting writes the total and a history entry and finishes the screen.
        ScreenSupport.submit(ScreenSupport.rowAt(form, 2));
        assertTrue(earn.isFinishing());
        // Database numbers come back as Long, hence 50L rather than an int.
        assertEquals(50L, TestSupport.read(SCANNED + guest + "/total").getValue());
        DataSnapshot history = TestSupport.read(SCANNED + guest + "/history");
        assertEquals(1, history.getChildrenCount());
        RewardHistoryItem entry = history.getChildren().iterator().next().getValue(RewardHistoryItem.class);
        assertEquals(50, entry.getPoints());
        assertEquals("Camp Store Purchases", entry.getTitle());

        RedeemScanActivity redeem = openStaffItem("62-scan-redeem");
        scanGuest(redeem, guestCode);
        form = ScreenSupport.layout((RecyclerView) redeem.findViewById(R.id.recyclerView));
        // the quantity can be changed before an item is picked
        ScreenSupport.type(ScreenSupport.rowAt(form, 0), "");
        ScreenSupport.type(ScreenSupport.rowAt(form, 0), "1");
        // Option 1 is the T-shirt at 80; with 50 points the toast reports 80 - 50 = 30 more
        // needed.
        pick(form, 1, 1);
        assertEquals("30 more points are needed", ShadowToast.getTextOfLatestToast());
        // clearing the quantity to type another still warns while even one costs too much
        ScreenSupport.type(ScreenSupport.rowAt(form, 0), "");
        assertEquals(redeem.getString(R.string.form_redeem_not_enough_points), ShadowToast.getTextOfLatestToast());
        ScreenSupport.type(ScreenSupport.rowAt(form, 0), "1");
        // Submitting with the refused item still selected must leave the total at 50.
        ScreenSupport.submit(ScreenSupport.rowAt(form, 3));
        assertEquals(50L, TestSupport.read(SCANNED + guest + "/total").getValue());
        // Option 0 is the ice cream at 30, so submitting leaves 50 - 30 = 20.
        pick(form, 1, 0);
        ScreenSupport.submit(ScreenSupport.rowAt(form, 3));
        assertTrue(redeem.isFinishing());
        assertEquals(20L, TestSupport.read(SCANNED + guest + "/total").getValue());
        // Two entries now: the earlier purchase and this redemption.
        assertEquals(2, TestSupport.read(SCANNED + guest + "/history").getChildrenCount());
        // the guest's own screen follows the total
        assertEquals("20", ((TextView) guestScreen.findViewById(R.id.points)).getText().toString());
    }

    /**
     * J33 events: two guests, one by QR code and one by loyalty-card barcode, each get the event's
     * points and count once; scanning the first again asks, and "No" adds nothing.
     */
    @Test
    public void eventScanAwardsEachGuestAndCountsAttendance() throws Exception {
        String guest = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        // Built in the same JSON shape that readQrCode decoded from the guest screen, so no guest
        // screen is needed here.
        String guestCode = new JSONObject().put("qrCodeUID", guest).put("qrCodeUserName", "Hazel Hiker").toString();
        TestSupport.signIn("ranger@example.com", "Rita Ranger");
        Event event = new Event();
        event.setTitle("Pancake Breakfast");
        // The type and the start date together pick the event's node under events-resort, keyed by
        // start date, where attendance is counted.
        event.setType("resort");
        event.setStartDate(1720015200000L);

        Intent intent = new Intent(TestSupport.context(), EventScanActivity.class);
        intent.putExtra("event", event);
        EventScanActivity scanning = Robolectric.buildActivity(EventScanActivity.class, intent).setup().get();
        TestSupport.idle();
        // After each scan the screen restarts the scanner, so each scanGuest answers the next
        // request; the third scan repeats the first guest.
        scanGuest(scanning, guestCode);
        scanGuest(scanning, "4006381333931");
        scanGuest(scanning, guestCode);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // Answering "No" to the repeat awards nothing, and the screen goes back to scanning.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(QRCodeScannerActivity.class.getName(),
                shadowOf(scanning).getNextStartedActivity().getComponent().getClassName());

        // the event uses the default points of the rewards config
        assertEquals(10L, TestSupport.read(SCANNED + guest + "/total").getValue());
        assertEquals(10L, TestSupport.read(SCANNED + CARD_GUEST + "/total").getValue());
        assertEquals(1, TestSupport.read(SCANNED + CARD_GUEST + "/history").getChildrenCount());
        // Three scans but only two distinct guests, so attendance is 2 and each guest was credited
        // exactly once.
        assertEquals(2L, TestSupport.read("location-data/sample-campground/events-resort/1720015200000/attendance")
                .getValue());
    }

    /** An item code whose amount is not a whole number is refused like any wrong code. */
    @Test
    public void anItemCodeWithADecimalAmountIsRefused() throws Exception {
        String guest = TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        TestSupport.signIn("ranger@example.com", "Rita Ranger");
        TestSupport.prefs().edit().putBoolean("canScan", true).apply();
        // With autoScan set for store, the earn screen follows the guest scan by opening the
        // scanner again for an item code, which the second scanGuest answers.
        FirebaseUtils.getRewardsDBRef(TestSupport.context()).child("rewards/config/autoScan/store").setValue(true);
        RewardScanBaseActivity earn = openStaffItem("61-scan-earn");
        scanGuest(earn, new JSONObject().put("qrCodeUID", guest).put("qrCodeUserName", "Hazel Hiker").toString());
        // The spent amount "12.50" is not a whole number, so the code gets the same refusal toast
        // as a code of the wrong type, and the scanner is opened again.
        scanGuest(earn, new JSONObject().put("qrCodeSpent", "12.50").put("qrCodeType", "store").toString());
        assertEquals("This code is not a store code", ShadowToast.getTextOfLatestToast());
        assertEquals(QRCodeScannerActivity.class.getName(), ScreenSupport.nextStarted(earn).getComponent().getClassName());
    }

    /** The history list opened without a total, or with no stored time zone, keeps its own title. */
    @Test
    public void historyOpensWithoutATotal() {
        TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        TestSupport.prefs().edit().remove("campgroundTimeZone").commit();
        // Only the menu id and name are passed, with no total extra, so the title has to fall back
        // to the given menu name.
        Intent intent = new Intent(TestSupport.context(), RewardsListActivity.class)
                .putExtra("menuId", "rewards/history").putExtra("menuName", "Points History");
        RewardsListActivity history = ScreenSupport.open(intent);
        assertEquals("Points History", history.getSupportActionBar().getTitle().toString());
    }

    /**
     * A card lookup is one read; the guest's rewards screen follows one account's total, the
     * signed-in one after login, and stops when closed.
     */
    @Test
    public void rewardScreensLeaveNoListenersBehind() {
        TestSupport.signIn("ranger@example.com", "Rita Ranger");
        TestSupport.prefs().edit().putBoolean("canScan", true).apply();
        // The baseline is taken after the staff member signs in, so listeners set up by signing in
        // are not counted.
        int before = TestSupport.listeners();
        // A card barcode lookup does a single read and leaves no listener, so the count is
        // unchanged after the scan.
        scanGuest(openStaffItem("61-scan-earn"), "4006381333931");
        assertEquals(before, TestSupport.listeners());

        // An anonymous account makes the rewards screen ask for a login, started for result and
        // picked up just below.
        FirebaseAuth.getInstance().signInAnonymously();
        ActivityController<RewardsDetailActivity> screen = Robolectric.buildActivity(RewardsDetailActivity.class,
                new Intent(TestSupport.context(), RewardsDetailActivity.class)).setup();
        TestSupport.idle();
        Intent login = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        TestSupport.signIn("hazel@example.com", "Hazel Hiker");
        // Returning RESULT_OK after a real sign-in makes the screen follow the new account;
        // exactly one added listener means no listener for the anonymous account is left behind.
        shadowOf(screen.get()).receiveResult(login, Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals(before + 1, TestSupport.listeners());
        screen.pause().stop().destroy();
        TestSupport.idle();
        // Destroying the screen must remove its total listener, bringing the count back to the
        // baseline.
        assertEquals(before, TestSupport.listeners());
    }

    private static RewardHistoryItem history(int points, String itemKey, long time) {
        // Positive points read the item from the earn list, and zero or negative points read it
        // from the redeem list.
        String kind = points > 0 ? "earn" : "redeem";
        RewardItem item = TestSupport.read("rewards/" + kind + "/" + itemKey).getValue(RewardItem.class);
        RewardHistoryItem entry = new RewardHistoryItem(points, item, "sample-campground", "Pine Lake Campground");
        entry.setRegisteredTime(time);
        return entry;
    }

    /** The staff menu's item (opened with no community, as the staff grid passes none). */
    private static <T extends Activity> T openStaffItem(String key) {
        // The item is read from the sample community's staff menu and turned into the intent the
        // grid would send.
        GridMenuItem item = TestSupport.read("location-data/sample-campground/staff-menu/" + key)
                .getValue(GridMenuItem.class);
        return ScreenSupport.open(ScreenSupport.menuIntent(item, null));
    }

    /** The scanner the screen has open reads this text, as the camera would hand it over. */
    private static void scanGuest(Activity caller, String text) {
        // Fails here if the screen did not open the scanner, instead of delivering a result to a
        // screen that never asked for one.
        Intent scanIntent = ScreenSupport.nextStarted(caller);
        assertEquals(QRCodeScannerActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScreenSupport.scan(caller, scanIntent, text);
    }

    private static String readQrCode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One int per pixel, copied row by row with the bitmap's width as the stride, which is the
        // layout RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // the whole image is the code, as a scanner held square to the screen sees it
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** Taps the detail's button at this place in the bar and opens the list it starts. */
    private static RewardsListActivity openList(RewardsDetailActivity detail, int button) {
        ((LinearLayout) detail.findViewById(R.id.button_bar)).getChildAt(button).performClick();
        // The button click only records the list's intent, so the list activity is built and set
        // up from it here.
        return ScreenSupport.open(ScreenSupport.nextStarted(detail));
    }

    /** Picks this option of the picker row at this position. */
    private static void pick(RecyclerView form, int position, int option) {
        ScreenSupport.choose(ScreenSupport.rowAt(form, position), option);
        // Lays the form out again so rows changed by the pick are bound before the next lookup by
        // position.
        ScreenSupport.layout(form);
    }

    private static String title(RecyclerView list, int position) {
        // List rows show their title in list_title.
        return ((TextView) ScreenSupport.rowAt(list, position).findViewById(R.id.list_title)).getText().toString();
    }

    private static String formTitle(RecyclerView form, int position) {
        // Form rows show their title in formElementTitle, not the list rows' view id.
        return ((TextView) ScreenSupport.rowAt(form, position).findViewById(R.id.formElementTitle)).getText().toString();
    }
}
