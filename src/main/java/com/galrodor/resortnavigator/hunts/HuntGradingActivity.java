/*
 * Shows a grading list for one hunt, one row per user who has submissions for it. The hunt comes
 * from the launching intent or, failing that, from saved state. Its key and the location ID pick
 * the database path whose children are read into a sorted map from user ID to that user's
 * submissions. The map is handed to HuntGradingAdapter, which draws the rows.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.TreeMap;

public class HuntGradingActivity extends AppCompatActivity {
    /**
     * Hunt being graded; it must be non-null by the title line below, or getTitle throws.
     */
    Hunt hunt;
    /**
     * User ID mapped to that user's submissions keyed by submission key; being a TreeMap at both
     * levels, rows come out sorted by user ID.
     */
    TreeMap<String, TreeMap<String, HuntSubmission>> userSubmissionMap = new TreeMap<>();
    StyleUtils su;
    DatabaseReference huntRef;
    ValueEventListener huntListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        // The intent extra wins over saved state; if neither holds the hunt, it stays null.
        if (getIntent().getExtras() != null && getIntent().hasExtra("itemDetailParcelable")) {
            hunt = getIntent().getExtras().getParcelable("itemDetailParcelable");
        } else if (savedInstanceState != null) {
            hunt = savedInstanceState.getParcelable("itemDetailParcelable");
        }

        //noinspection ConstantConditions
        getSupportActionBar().setTitle(hunt.getTitle());

        final String locationID = ResortNavigatorUtils.getLocationID(this);
        final Activity mContext = this;

        // A persistent listener, removed in onDestroy: every change under this hunt reruns
        // onDataChange and builds a fresh adapter from the whole map.
        huntRef = FirebaseUtils.getDatabaseRef(this).child("user-written").child(locationID).child("hunts").child(hunt.getKey());
        huntListener = huntRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each direct child is one user, keyed by the ID the adapter later uses to look up
                // that user's name.
                for (DataSnapshot dataMember : dataSnapshot.getChildren()) {
                    TreeMap<String, HuntSubmission> submissionMap = new TreeMap<>();

                    for (DataSnapshot huntSubmissionSnapshot : dataMember.getChildren()) {
                        final String key = huntSubmissionSnapshot.getKey();

                        StyleUtils.debugText("key", key);
                        // Firebase autogen keys begin with a -
                        if (key.startsWith("-")) {
                            @SuppressWarnings("ConstantConditions") HuntSubmission huntSubmission = huntSubmissionSnapshot.getValue(HuntSubmission.class);
                            // Only children whose key starts with "-" reach this point; any other
                            // child of a user is skipped, and a value that maps to null is dropped
                            // too.
                            if (key != null && huntSubmission != null) {
                                submissionMap.put(key, huntSubmission);
                            }
                        }
                    }
                    // put replaces the user's previous inner map, so each change rebuilds a user's
                    // submissions whole; a user with no matching children still gets an empty map
                    // and a row.
                    userSubmissionMap.put(dataMember.getKey(), submissionMap);
                }
                final RecyclerView recyclerView = findViewById(R.id.recycler_view);
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
                // The adapter copies the map's keys and values in its constructor, so a new
                // adapter per change is what brings the rows up to date.
                recyclerView.setAdapter(new HuntGradingAdapter(mContext, hunt, userSubmissionMap));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // huntListener is only assigned after huntRef, so a non-null listener means there is a
        // reference to detach it from.
        if (huntListener != null) {
            huntRef.removeEventListener(huntListener);
        }
        super.onDestroy();
    }

    // Respond to the action bar's Up/Home button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the manifest-declared parent; CLEAR_TOP brings back an existing parent
            // instance instead of stacking a new one, and without a declared parent the default
            // handling runs.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
