/*
 * Awards event points to each scanned guest and counts each award toward the event's attendance.
 * postRewardConfig sets the points per scan from the event passed in the intent, using either
 * rewardConfig's event defaults or the event's own value. processUIDReturn handles each scan
 * result: it keeps the uids scanned on this screen and asks before awarding the same uid again. An
 * award plays the success tone, submits a reward built from the event, adds one to the event's
 * stored attendance in a transaction, and reopens the scanner for the next guest.
 */
package com.galrodor.resortnavigator.rewards;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.RewardItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.ArrayList;
import java.util.List;

public class EventScanActivity extends RewardScanBaseActivity {

    private Activity mActivity;
    /**
     * Holds the uids awarded while this activity instance lives, and is used only to detect repeat
     * scans; it is not saved anywhere.
     */
    private List<String> scannedUsers = new ArrayList<>();
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before the base onCreate runs, so the points stay zero until postRewardConfig
        // reads a non-null event.
        itemPoints = 0;
        super.onCreate(savedInstanceState);

        mActivity = this;
    }

    /**
     * When pointsDefault is false the event's own points are used. Otherwise the cost flag picks
     * between the two configured event values: for example, pointsDefault true and cost true gives
     * getEventPointsCost(). Missing extras, a missing "event" key or a null event leave itemPoints
     * at zero.
     */
    @Override
    protected void postRewardConfig() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey("event")) {
                event = extras.getParcelable("event");
                if(event != null) {
                    if (event.getPointsDefault()) {
                        itemPoints = event.getCost() ? rewardConfig.getEventPointsCost() : rewardConfig.getEventPoints();
                    } else {
                        itemPoints = event.getPoints();
                    }
                }
            }
        }
    }

    /**
     * A null uid means the scan gave no user, so the failure tone plays and the error is shown
     * with the request code that was passed in.
     */
    void processUIDReturn(int requestCode) {
        if(uid == null) {
            QRCodeScannerActivity.scanFailedTone(mActivity);
            displayError(getString(R.string.reward_scan_error_user), requestCode);
        } else {
            // A repeat uid does not award anything until staff answer the dialog.
            if(scannedUsers.contains(uid)) {
                AlertDialog eventDupeDialog = new AlertDialog.Builder(this)
                        .setTitle("Multiple User Scan")
                        .setMessage("User has already been scanned, did you mean to scan this user again?")
                        .setPositiveButton("Add Points", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The uid is already in scannedUsers, so it is not added again;
                                // the guest gets the points a second time and attendance rises
                                // again.
                                submitAndIncrementEvent();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining skips the award and goes straight back to scanning
                                // with the same request code the activity uses for every scan.
                                openQRReader(5010);
                            }
                        })
                        .create();
                eventDupeDialog.show();
            } else {
                // The uid is recorded before the award, so a later scan of the same user triggers
                // the dialog.
                scannedUsers.add(uid);
                submitAndIncrementEvent();
            }
        }
    }

    /**
     * setCurrentPoints runs before submitForm, so the submission works from the scanned user's
     * current points. The scanner is reopened last, after both the reward and the attendance
     * writes have been started.
     */
    private void submitAndIncrementEvent() {
        QRCodeScannerActivity.scanSuccessfulTone(mActivity);
        setCurrentPoints();
        submitForm(new RewardItem(event));
        incrementAttendance();
        openQRReader(5010);
    }

    private void incrementAttendance() {
        // Any type other than exactly "local" is counted under events-resort.
        String type = event.getType().equals("local") ? "events-local" : "events-resort";
        // Attendance is stored per event under type/startDate/attendance, with the start date's
        // toString() as the key, so events sharing a type and start date share one counter.
        FirebaseUtils.getDatabaseLocationRef(mActivity).child(type).child(event.getStartDate().toString()).child("attendance").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentAttendance = mutableData.getValue(Integer.class);
                // The first attendee finds no stored value, so the count starts at 1 instead of
                // failing on a null Integer.
                if(currentAttendance == null) {
                    mutableData.setValue(1);
                } else {
                    mutableData.setValue(currentAttendance + 1);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

            }
        });
    }
}
