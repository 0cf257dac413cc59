/*
 * Shows one hunt as a subclass of ItemDetailActivity, filling its hooks for the model, header,
 * description and buttons. The hunt comes from the intent extra, or from saved state after
 * recreation. For a signed-in user, a live listener on that user's answers under
 * user-written/location/hunts/key/uid fills submissionMap and rebuilds the buttons on each update.
 * The start button passes the saved answers to StepList, and the restart button deletes them. The
 * answers listener is removed in onDestroy.
 */
package com.galrodor.resortnavigator.hunts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.TreeMap;

public class HuntDetailActivity extends ItemDetailActivity {

    Hunt hunt;
    String locationId;
    /**
     * Submissions keyed by their child key. TreeMap keeps keys sorted, so the key list and value
     * list sent to StepList line up index by index.
     */
    TreeMap<String,HuntSubmission> submissionMap = new TreeMap<>();
    DatabaseReference answersRef;
    ValueEventListener answersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set for any overridden hook below that
        // runs during the parent's setup.
        locationId = ResortNavigatorUtils.getLocationID(this);
        super.onCreate(savedInstanceState);

        // Restores the hunt written in onSaveInstanceState when the activity is recreated.
        if(savedInstanceState != null) {
            hunt = savedInstanceState.getParcelable("itemDetailParcelable");
        }
    }

    @Override
    protected Boolean getModel() {
        // Without the extra, hunt keeps whatever value it already had. The return value reports
        // only whether a hunt is available.
        if(getIntent().getExtras() != null && getIntent().hasExtra("itemDetailParcelable")) {
            hunt = getIntent().getExtras().getParcelable("itemDetailParcelable");
            // Answers are kept per user, so there are none to load before someone is signed in.
            if(FirebaseAuth.getInstance().getUid() != null) {
                getCompletedItems();
            }
        }

        // If user hasn't signed in yet, show Login prompt
        if(hunt != null && hunt.isRequiresLogin()) {
            checkForLogin();
        }

        // The disclaimer dialog appears only for non-empty text.
        if(hunt != null && hunt.getDisclaimer() != null && !hunt.getDisclaimer().equals("")){
            displayDisclaimer();
        }
        return hunt != null;
    }

    private void displayDisclaimer() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(hunt.getTitle())
                .setMessage(hunt.getDisclaimer());

        // A required disclaimer offers Agree or Cancel, and Cancel closes the screen. An optional
        // one offers a single OK.
        if(hunt.isDisclaimerRequired()) {
            dialog.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else {
            dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        dialog.create().show();
    }

    @Override
    protected void setHeader() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(hunt.getTitle());
        }

        SimpleDraweeView draweeView = findViewById(R.id.expandedImage);

        // Set original square size
        ViewGroup.LayoutParams params = draweeView.getLayoutParams();
        // Sets the height to the screen width in pixels, making the header image square.
        params.height = getResources().getDisplayMetrics().widthPixels;
        draweeView.setLayoutParams(params);

        ResortNavigatorUtils.setLocalOrRemoteDrawable(draweeView, mContext, "", hunt.getDrawable());
    }

    @Override
    protected void setDescription() {
        StringBuilder descriptionBuilder = new StringBuilder();

        // Prize and time-limit paragraphs are added only when present. For example, a duration of
        // 30 adds "Time Limit: 30 minutes" ahead of the hunt's own description, and the whole
        // string is rendered as HTML.
        if(hunt.getPrize()!=null && !hunt.getPrize().equals("")) {
            descriptionBuilder.append("<p><strong>Prize: </strong> ").append(hunt.getPrize()).append("</p>");
        }

        if(hunt.getDuration()>0) {
            descriptionBuilder.append("<p><strong>Time Limit: </strong> ").append(hunt.getDuration()).append(" minutes</p>");
        }

        descriptionBuilder.append(hunt.getDescription());

        TextView textView = findViewById(R.id.description);
        su.htmlToTextView(textView, descriptionBuilder.toString());
    }

    @Override
    protected void createButtons(){
        LinearLayout buttonBar = findViewById(R.id.button_bar);

        // Runs again on every answers update. Both helpers find their buttons by id, so repeat
        // calls relabel the existing buttons instead of adding duplicates.
        createStartButton(buttonBar);
        createRestartButton(buttonBar);
    }

    protected void createStartButton(LinearLayout buttonBar) {

        String buttonTitle = getString(R.string.start_hunt);
        // Compares the answer count with the step count. With 3 steps, 3 answers gives "Answers",
        // 1 answer gives the continue label, and 0 answers gives the start label.
        if(submissionMap.size()==hunt.getSteps().size()) buttonTitle = "Answers";
        else if(!submissionMap.isEmpty()) buttonTitle = getString(R.string.continue_hunt);

        TextView startButton = findViewById(R.id.start_hunt_button);
        // On the first call the button is created and given an id, so later calls take the else
        // branch and only change its text.
        if(startButton==null) {
            startButton = su.createButton(buttonTitle, getString(R.string.search_svg), buttonBar, HuntDetailActivity.this);
            startButton.setId(R.id.start_hunt_button);
        } else {
            startButton.setText(buttonTitle);
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logViewItemEvent("huntopen_click", hunt.getTitle(), mContext);
                Intent stepIntent = new Intent(mContext,StepList.class);
                // submissionMap is read at click time, so StepList gets the answers held at that
                // moment, sent as two parallel lists.
                stepIntent.putStringArrayListExtra("submissionKeys",new ArrayList<String>(submissionMap.keySet()));
                stepIntent.putParcelableArrayListExtra("submissionValues",new ArrayList<HuntSubmission>(submissionMap.values()));
                stepIntent.putExtra("itemDetailParcelable", hunt);
                mContext.startActivity(stepIntent);
            }
        });
    }

    protected void createRestartButton(LinearLayout buttonBar){
        // The restart button is added only once some answers exist.
        if(!submissionMap.isEmpty()) {
            TextView restartButton = findViewById(R.id.restart_hunt_button);
            if(restartButton==null) {
                restartButton = su.createButton(getString(R.string.restart_hunt), getString(R.string.history_svg), buttonBar, HuntDetailActivity.this);
                restartButton.setId(R.id.restart_hunt_button);
            }

            final TextView finalRestartButton = restartButton;
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext)
                        .setTitle("Restart Hunt")
                        .setMessage("Are you sure you want to reset your previous answers?")
                        .setPositiveButton("Restart", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Setting null deletes this user's answers node, the same path
                                // getCompletedItems listens on.
                                FirebaseUtils.getDatabaseRef(mContext).child("user-written")
                                        .child(locationId)
                                        .child("hunts")
                                        .child(hunt.getKey())
                                        .child(FirebaseAuth.getInstance().getUid())
                                        .setValue(null);
                                ((ViewGroup) finalRestartButton.getParent()).removeView(finalRestartButton);
                                // Replaces the local answers with an empty map, so a later start
                                // click sends empty lists.
                                submissionMap = new TreeMap<>();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                }
            });
        }
    }

    /**
     * Called only when getUid() is non-null, since the uid is part of the path.
     */
    private void getCompletedItems() {
        answersRef = FirebaseUtils.getDatabaseRef(this).child("user-written")
                .child(locationId)
                .child("hunts")
                .child(hunt.getKey())
                .child(FirebaseAuth.getInstance().getUid());
        // The listener stays attached and fires on every change until onDestroy removes it. Each
        // call puts the children into submissionMap, adding or overwriting entries, then rebuilds
        // the buttons.
        answersListener = answersRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                            String key = snapshot.getKey();
                            HuntSubmission submission = snapshot.getValue(HuntSubmission.class);
                            // Skips children that have no key or cannot be read as a
                            // HuntSubmission.
                            if(key!=null&&submission!=null) submissionMap.put(key,submission);
                        }

                        createButtons();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The listener exists only if getCompletedItems ran, which happens only for a signed-in
        // user.
        if(answersListener != null) {
            answersRef.removeEventListener(answersListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the hunt so onCreate can restore it after recreation.
        outState.putParcelable("itemDetailParcelable", hunt);
        super.onSaveInstanceState(outState);
    }
}
