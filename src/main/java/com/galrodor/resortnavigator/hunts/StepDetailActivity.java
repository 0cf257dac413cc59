/*
 * Shows one step of a hunt and records the user's attempt at it. The step is chosen by index from
 * the hunt passed in the launching intent. The step's type decides which single action button
 * appears: photo, QR scan or typed answer. A hint button is added when the step has a hint. Each
 * attempt is written under user-written/<location>/hunts/<hunt key>/<uid>/<step key>. Camera and
 * scanner results come back through onActivityResult, and each success ends in
 * completeStepSuccessfully. That method returns RESULT_OK with the step index to the launcher,
 * which StepList starts with request code 5013.
 */
package com.galrodor.resortnavigator.hunts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.activity.TakePictureActivity;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Step;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

public class StepDetailActivity extends ItemDetailActivity {

    Step step;
    String locationId;
    Hunt hunt;
    String uid;
    int stepIndex;
    HuntSubmission huntSubmission;
    /**
     * True when either the "canScan" or the "isAdmin" preference is set; only then is the step's
     * QR code drawn on screen.
     */
    boolean userCanScore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are filled before super.onCreate, so they already hold their values while
        // the inherited setup runs.
        layoutId = R.layout.activity_clue;
        uid = FirebaseAuth.getInstance().getUid();

        SharedPreferences preferences = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        userCanScore = preferences.getBoolean("canScan", false) ||
                preferences.getBoolean("isAdmin", false);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected Boolean getModel() {
        // Reads the launch extras; stepIndex falls back to 0 when absent, and huntSubmission is
        // null when the user has no earlier record for this step.
        locationId = ResortNavigatorUtils.getLocationID(mContext);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            hunt = extras.getParcelable("itemDetailParcelable");
            stepIndex = extras.getInt("stepIndex");
            huntSubmission = extras.getParcelable("huntSubmission");
            step = hunt.getSteps().get(stepIndex);
        }

        // A false result means no step could be taken from the extras.
        return step != null;
    }

    @Override
    protected void setHeader() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(step.getTitle());
        }

        SimpleDraweeView expandedImage = findViewById(R.id.expandedImage);
        ViewGroup.LayoutParams params = expandedImage.getLayoutParams();
        // Setting the height to the display width in pixels gives the header image a fixed,
        // screen-wide height on every device.
        params.height = getResources().getDisplayMetrics().widthPixels;
        expandedImage.setLayoutParams(params);
        String drawable = step.getDrawable();

        // Steps without their own image fall back to the hunt's image, so the header is shown even
        // when the step's drawable is null or empty.
        if (drawable == null || drawable.equals("")) {
            drawable = hunt.getDrawable();
        }

        ResortNavigatorUtils.setLocalOrRemoteDrawable(expandedImage, mContext, "", drawable);
    }

    @Override
    protected void setDescription() {
        su.htmlToTextView((TextView) findViewById(R.id.description), step.getClue());

        // Only users allowed to score see the code itself, drawn from the step's qrval and placed
        // centred below the description.
        if (userCanScore && step.getType().equals("qrscan")) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            SimpleDraweeView qrView = new SimpleDraweeView(this);
            layoutParams.addRule(RelativeLayout.BELOW, findViewById(R.id.description).getId());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            qrView.setScaleType(ImageView.ScaleType.CENTER);
            ResortNavigatorUtils.getQRCode(step.getQrval(), qrView, mContext);
            ((RelativeLayout) findViewById(R.id.content)).addView(qrView, layoutParams);
        }
    }

    @Override
    protected void createButtons() {
        // Each create method tests the step type, and a step has one type, so at most one of the
        // photo, scan and answer buttons is added; the hint button is independent.
        LinearLayout buttonBar = findViewById(R.id.button_bar);

        createPhotoButton(buttonBar);
        createScanButton(buttonBar);
        createAnswerButton(buttonBar);
        createHintButton(buttonBar);
    }

    protected void createPhotoButton(LinearLayout buttonBar) {
        if (step.getType().equals("photo")) {
            // The label switches to photo options once the existing submission already holds a
            // drawable.
            int buttonText = huntSubmission != null && huntSubmission.getDrawable() != null ?
                    R.string.photo_options : R.string.take_photo;
            TextView photoButton = su.createButton(getString(buttonText), getString(R.string.camera_svg), buttonBar, this);
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, TakePictureActivity.class);
                    intent.putExtra("shareText", step.getShareComment() + " " + step.getHashtag());
                    intent.putExtra("title", step.getTitle());
                    // With location L, hunt H, user U and step S, this is
                    // "user-written/L/hunts/H/U/S/drawable", the same node that receives the
                    // answers and scans.
                    intent.putExtra("firebaseDbPath", String.format("user-written/%s/hunts/%s/%s/%s/drawable", locationId,
                            hunt.getKey(), FirebaseAuth.getInstance().getUid(), step.getKey()));
                    intent.putExtra("firebaseStoragePath", String.format("user-written/%s/hunts/%s/", locationId, hunt.getKey()));
                    intent.putExtra("phonePath", "scavengerhunts");
                    if(huntSubmission != null) {
                        intent.putExtra("drawable", huntSubmission.getDrawable());
                    }
                    intent.putExtra("fileName", step.getKey() + FirebaseAuth.getInstance().getUid());

                    // Request code 5012 is matched in onActivityResult, which marks the step
                    // completed once the picture activity returns RESULT_OK.
                    startActivityForResult(intent, 5012);
                }
            });
        }
    }

    protected void createScanButton(LinearLayout buttonBar) {
        if (step.getType().equals("qrscan")) {
            TextView scanButton = su.createButton(getString(R.string.scan_code), getString(R.string.barcode_read_svg), buttonBar, this);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, QRCodeScannerActivity.class);
                    intent.putExtra("qrSnackbarText", getString(R.string.scavenger_scan, step.getTitle()));
                    // Request code 5011 sends the scanned text back to onActivityResult for
                    // comparison with the step's qrval.
                    startActivityForResult(intent, 5011);
                }
            });
        }
    }

    protected void createAnswerButton(LinearLayout buttonBar) {
        if (step.getType().equals("answer")) {
            final EditText answerText = findViewById(R.id.answer);
            answerText.setVisibility(View.VISIBLE);
            if (huntSubmission != null) {
                answerText.setText(huntSubmission.getAnswer());
            }
            final AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
            // While the answer field has focus the app bar is collapsed, and it expands again once
            // focus leaves.
            answerText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        appBarLayout.setExpanded(false);
                    } else {
                        appBarLayout.setExpanded(true);
                    }
                }
            });
            TextView answerButton = su.createButton(getString(R.string.answer_clue), getString(R.string.comments_alt_svg), buttonBar, this);
            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String answer = answerText.getText().toString();
                    Map<String, Object> recordMap = new HashMap<>();
                    recordMap.put("completed", true);
                    recordMap.put("answer", answer);

                    // Case and every whitespace character are ignored, so "Blue Whale" matches a
                    // stored "bluewhale"; "scored" is added only on a match.
                    if(step.getAnswer() != null && answer.toLowerCase().replaceAll("\\s", "")
                            .equals(step.getAnswer().toLowerCase().replaceAll("\\s", ""))) {
                        recordMap.put("scored", 1);
                    }

                    // Write the record
                    FirebaseUtils.getDatabaseRef(mContext).child("user-written").child(locationId).child("hunts")
                            .child(hunt.getKey()).child(uid).child(step.getKey())
                            .updateChildren(recordMap);

                    // The step is completed whether or not the answer matched. updateChildren only
                    // writes the keys in the map, so a wrong answer leaves any earlier "scored"
                    // value in place.
                    completeStepSuccessfully("Answer submitted.");
                }
            });
        }
    }

    protected void createHintButton(LinearLayout buttonBar) {
        // A null or empty hint means no hint button is added.
        if (step.getHint() != null && !step.getHint().equals("")) {
            TextView hintButton = su.createButton(getString(R.string.step_hint), getString(R.string.lightbulb_on_svg), buttonBar, this);
            hintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, step.getHint(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera or scanner returns here, and the step stays open.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        if (requestCode == 5011) {
            // Whitespace is stripped from both sides before comparing. On a mismatch the failure
            // tone and toast play, and the activity stays open for another scan.
            if (data.getStringExtra("qrJsonResult") != null &&
                    data.getStringExtra("qrJsonResult").replaceAll("\\s", "")
                    .equals(step.getQrval().replaceAll("\\s", ""))) {
                QRCodeScannerActivity.scanSuccessfulTone(mContext);

                // Write the record
                Map<String, Object> recordMap = new HashMap<>();
                recordMap.put("completed", true);
                recordMap.put("scored", 1);
                FirebaseUtils.getDatabaseRef(mContext).child("user-written").child(locationId).child("hunts")
                        .child(hunt.getKey()).child(uid).child(step.getKey())
                        .updateChildren(recordMap);

                completeStepSuccessfully("You found it.");
            } else {
                QRCodeScannerActivity.scanFailedTone(mContext);
                Toast.makeText(mContext, "Try another QR Code!", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 5012 && resultCode == RESULT_OK) {
            // Only the "completed" child is set here; a photo step never gets a "scored" value
            // from this screen.
            FirebaseUtils.getDatabaseRef(this).child("user-written").child(locationId).child("hunts")
                    .child(hunt.getKey()).child(uid).child(step.getKey()).child("completed").setValue(true);
            completeStepSuccessfully("Photo uploaded.");
        }

    }

    private void completeStepSuccessfully(String successString) {
        // For a hunt of 3 steps, indexes 0 and 1 get the next-clue text appended, and index 2 does
        // not.
        if (stepIndex < hunt.getSteps().size() - 1) {
            successString = successString + "Taking you to the next clue!";
        }

        Toast.makeText(mContext, successString, Toast.LENGTH_LONG).show();

        Intent output = new Intent();
        // StepList reads "completed" and "stepIndex" from this result to decide which step to open
        // next.
        output.putExtra("completed", true);
        output.putExtra("stepIndex", stepIndex);
        setResult(RESULT_OK, output);
        finish();
    }
}
