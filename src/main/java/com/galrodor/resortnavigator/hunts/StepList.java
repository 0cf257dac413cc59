/*
 * Lists the steps of one hunt and drives the user from step to step. It keeps a map of the user's
 * submissions keyed by step key, seeded from the intent. It opens StepDetailActivity through
 * openActivity with request code 5013. An ordered hunt with no submissions jumps straight to step
 * 0. Each completed step returns here, which re-attaches a database listener on the user's
 * submission node to refresh the map and list, then opens the following step. The last step
 * finishes the screen once every step has a submission. Users who can scan, or admins viewing
 * another user's clues, get a grading disclaimer and swipe handling on the list.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.controller.SwipeController;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.TreeMap;

public class StepList extends AppCompatActivity {

    Activity mContext;
    RecyclerView mRecyclerView;
    Hunt hunt;
    String locationId;
    /**
     * Keyed by step key; a TreeMap keeps entries sorted by that key.
     */
    TreeMap<String, HuntSubmission> submissionMap;
    DatabaseReference huntSubmissionDBRef;
    StepAdapter mAdapter;
    /**
     * The single live listener on the submission node; it is removed when replaced and in
     * onDestroy.
     */
    ValueEventListener submissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        submissionMap = new TreeMap<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_item);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        // The saved copy in onSaveInstanceState lets the hunt be restored when the intent does not
        // carry it.
        if (getIntent().getExtras() != null && getIntent().hasExtra("itemDetailParcelable")) {
            hunt = getIntent().getExtras().getParcelable("itemDetailParcelable");
        } else if (savedInstanceState != null) {
            hunt = savedInstanceState.getParcelable("itemDetailParcelable");
        }

        // The two lists are paired by index: key i belongs to value i. The loop runs over the keys
        // list's length.
        if (getIntent().getExtras() != null && getIntent().hasExtra("submissionKeys") &&
                getIntent().hasExtra("submissionValues")) {
            ArrayList<String> submissionKeys = getIntent().getExtras().getStringArrayList("submissionKeys");
            ArrayList<HuntSubmission> submissionValues = getIntent().getExtras().getParcelableArrayList("submissionValues");
            if (submissionKeys != null && submissionValues != null) {
                for (int i = 0; i < submissionKeys.size(); i++) {
                    submissionMap.put(submissionKeys.get(i), submissionValues.get(i));
                }
            }
        }

        // Defaults to the signed-in user; a different id lets this screen show and grade another
        // user's submissions.
        String currentUserId = getIntent().getExtras().getString("currentUserId", FirebaseAuth.getInstance().getUid());

        // An ordered hunt with nothing submitted yet opens its first step at once, with no
        // existing submission.
        if (hunt.getOrdered() && submissionMap.isEmpty()) {
            openActivity(0, hunt, this, null);
        }

        getSupportActionBar().setTitle(hunt.getTitle());

        StyleUtils su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        locationId = ResortNavigatorUtils.getLocationID(mContext);

        huntSubmissionDBRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(locationId).child("hunts")
                .child(hunt.getKey()).child(currentUserId);

        SharedPreferences preferences = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        boolean showGrading = preferences.getBoolean("canScan", false) ||
                preferences.getBoolean("isAdmin", false);

        //The grading disclaimer is for management members who are viewing another user's clues
        if (showGrading && getIntent().getExtras() != null && getIntent().getBooleanExtra("adminContext", false)) {
            TextView disclaimerView = findViewById(R.id.disclaimer);
            disclaimerView.setVisibility(View.VISIBLE);
            disclaimerView.setText(getString(R.string.step_grading_disclaimer));
        } else {
            // Grading stays on only when the user has the rights and the screen was opened in an
            // admin context; otherwise the adapter and swipe handling behave as for a normal
            // player.
            showGrading = false;
        }

        mRecyclerView = findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new StepAdapter(mContext, hunt, submissionMap, su.getColorBackground(), showGrading);
        mRecyclerView.setAdapter(mAdapter);

        if (showGrading) {
            // The swipe handler is given the same submission node and step list, so grading swipes
            // act on the viewed user's records.
            SwipeController swipeController = new SwipeController(mContext, huntSubmissionDBRef, hunt.getSteps());
            ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
            itemTouchhelper.attachToRecyclerView(mRecyclerView);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("itemDetailParcelable", hunt);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from StepDetailActivity that report a completed step are acted on.
        if (requestCode == 5013 && resultCode == RESULT_OK && data.getBooleanExtra("completed", false)) {
            // One listener follows the answers; an earlier step's is replaced.
            if (submissionListener != null) {
                huntSubmissionDBRef.removeEventListener(submissionListener);
            }
            submissionListener = huntSubmissionDBRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each child is one step's record keyed by step key; entries are added or
                    // replaced but never removed from the map.
                    for (DataSnapshot currentStep : dataSnapshot.getChildren()) {
                        String key = currentStep.getKey();
                        HuntSubmission submission = currentStep.getValue(HuntSubmission.class);
                        if (key != null && submission != null) {
                            submissionMap.put(key, submission);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // The adapter is set again after the change notice so the list redraws from
                    // the updated map.
                    mRecyclerView.setAdapter(mAdapter);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // For a hunt of 4 steps, a result for index 1 opens index 2. A missing index reads as
            // -1, and with at least one step that opens index 0.
            int stepIndex = data.getIntExtra("stepIndex", -1);
            if (stepIndex < hunt.getSteps().size() - 1) {
                stepIndex++;
                // The submission passed along is read from the map as it stands at this moment,
                // before the newly added listener has reported.
                openActivity(stepIndex, hunt, mContext, submissionMap.get(hunt.getSteps().get(stepIndex).getKey()));
            } else if (stepIndex == hunt.getSteps().size() - 1 && submissionMap.size() == hunt.getSteps().size()) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops database callbacks from updating the adapter after the activity is
        // gone.
        if (submissionListener != null) {
            huntSubmissionDBRef.removeEventListener(submissionListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                // CLEAR_TOP removes the activities above the parent instead of stacking a new copy
                // of it; with no declared parent, the default handling runs.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so any activity can start a step; the result comes back to that activity's
     * onActivityResult under request code 5013.
     */
    public static void openActivity(int stepIndex, Hunt hunt, Activity context, HuntSubmission huntSubmission) {
        Intent intent = new Intent(context, StepDetailActivity.class);
        intent.putExtra("itemDetailParcelable", hunt);
        intent.putExtra("stepIndex", stepIndex);
        intent.putExtra("huntSubmission", huntSubmission);
        context.startActivityForResult(intent, 5013);
    }
}
