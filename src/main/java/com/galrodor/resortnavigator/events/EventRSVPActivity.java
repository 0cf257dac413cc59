package com.galrodor.resortnavigator.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.model.UserRSVP;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * RSVP for an event that asks for one. The answer is kept in the user's tree, where the events
 * list and its rows read "attending", and a copy goes under user-written for the hosts, keyed like
 * event favorites by campground, event type, start time and user.
 */
public class EventRSVPActivity extends AppCompatActivity {

    private Event mEvent;
    /**
     * Both refs get the same UserRSVP on submit.
     */
    private DatabaseReference mUserRSVPRef;
    private DatabaseReference mHostRSVPRef;

    private RadioButton mAttendingYes;
    private RadioButton mAttendingNo;
    private EditText mNumberAttending;
    private EditText mComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_rsvp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.rsvp));
        }
        StyleUtils su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);

        Location campgroundLocation = null;
        if (getIntent().getExtras() != null) {
            // Both extras are optional. Without campgroundLocation, the event's own location is
            // shown instead.
            mEvent = getIntent().getExtras().getParcelable("event");
            campgroundLocation = getIntent().getExtras().getParcelable("campgroundLocation");
        }

        String cLocationId = FirebaseUtils.getCampgroundLocationId(this);
        DatabaseReference userRef = FirebaseUtils.getUserRef(this);
        // There is nothing to answer without an event, and nowhere to keep the answer without a
        // user and a campground.
        if (mEvent == null || mEvent.getStartDate() == null || cLocationId == null || userRef == null) {
            finish();
            return;
        }

        // Only the exact type "local" is a local event; any other type is read under the resort
        // events, as the list does.
        String eventType = "events-resort";
        if (mEvent.getType() != null && mEvent.getType().equals("local")) {
            eventType = "events-local";
        }
        // The start time in milliseconds is the event's key.
        String eventKey = mEvent.getStartDate().toString();

        mUserRSVPRef = userRef.child("campground-locations").child(cLocationId)
                .child("user-rsvp").child(eventType).child(eventKey);
        mHostRSVPRef = FirebaseUtils.getUserWrittenRef(this, cLocationId)
                .child("user-rsvp").child(eventType).child(eventKey).child(FirebaseAuth.getInstance().getUid());

        showEvent(campgroundLocation);

        mAttendingYes = findViewById(R.id.rsvp_attending_yes);
        mAttendingNo = findViewById(R.id.rsvp_attending_no);
        mNumberAttending = findViewById(R.id.rsvp_number_attending);
        mComments = findViewById(R.id.rsvp_comments);

        // The event's RSVP comment text is the question the hosts ask, shown in the comment box.
        if (!TextUtils.isEmpty(mEvent.getRsvpComments())) {
            mComments.setHint(mEvent.getRsvpComments());
        }

        // The count only applies to guests who come.
        RadioGroup attendingGroup = findViewById(R.id.rsvp_attending_group);
        attendingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is -1 when the group is cleared, which leaves the count visible.
                mNumberAttending.setVisibility(checkedId == R.id.rsvp_attending_no ? View.GONE : View.VISIBLE);
            }
        });

        Button submit = findViewById(R.id.rsvp_submit);
        submit.setBackgroundColor(su.getColorAccent());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRSVP();
            }
        });

        // An earlier answer fills the form, so it can be changed.
        mUserRSVPRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserRSVP rsvp = dataSnapshot.getValue(UserRSVP.class);
                if (rsvp == null || rsvp.getAttending() == null) {
                    return;
                }
                if (rsvp.getAttending()) {
                    mAttendingYes.setChecked(true);
                    // A stored count of 0 leaves the box empty rather than showing 0.
                    if (rsvp.getNumberAttending() > 0) {
                        mNumberAttending.setText(String.valueOf(rsvp.getNumberAttending()));
                    }
                } else {
                    mAttendingNo.setChecked(true);
                }
                if (rsvp.getRsvpComments() != null) {
                    mComments.setText(rsvp.getRsvpComments());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Title, start and end in the campground's time zone, and where.
     */
    private void showEvent(Location campgroundLocation) {
        ((TextView) findViewById(R.id.rsvp_event_title)).setText(mEvent.getTitle());

        SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // An unknown zone falls back to the device's.
        DateTimeZone zone = DateTimeZone.getDefault();
        String zoneId = prefs.getString("campgroundTimeZone", null);
        if (!TextUtils.isEmpty(zoneId)) {
            zone = DateTimeZone.forID(zoneId);
        }
        // "E M/d" prints a day and date such as "Tue 11/14".
        DateTimeFormatter date = DateTimeFormat.forPattern("E M/d").withZone(zone);
        DateTimeFormatter time = DateTimeFormat.forPattern(getString(R.string.default_time_format)).withZone(zone);
        long start = mEvent.getStartDate();
        String when = date.print(start) + " " + time.print(start);
        if (mEvent.getEndDateDuration() != null) {
            // The end is the start plus a duration in milliseconds, printed as a time only. For
            // example, 18:00 plus 10800000 prints 21:00.
            when += " - " + time.print(start + mEvent.getEndDateDuration());
        }
        ((TextView) findViewById(R.id.rsvp_event_time)).setText(when);

        TextView where = findViewById(R.id.rsvp_event_location);
        // The campground location's title takes precedence over the event's location text.
        if (campgroundLocation != null && !TextUtils.isEmpty(campgroundLocation.getTitle())) {
            where.setText("@" + campgroundLocation.getTitle());
        } else if (!TextUtils.isEmpty(mEvent.getLocation())) {
            where.setText("@" + mEvent.getLocation());
        } else {
            where.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the answer in both places and returns to the caller with RESULT_OK. A guest who comes
     * and gives no count counts as one.
     */
    private void submitRSVP() {
        if (!mAttendingYes.isChecked() && !mAttendingNo.isChecked()) {
            Toast.makeText(this, "Please choose whether you will attend", Toast.LENGTH_LONG).show();
            return;
        }

        UserRSVP rsvp = new UserRSVP();
        boolean attending = mAttendingYes.isChecked();
        rsvp.setAttending(attending);

        // Not attending always saves 0.
        int numberAttending = 0;
        if (attending) {
            numberAttending = 1;
            String number = mNumberAttending.getText().toString().trim();
            // isDigitsOnly rules out signs and decimals, so "-2" or "2.5" count as one. Math.max
            // lifts "0" to 1, and "3" stays 3.
            if (!TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number)) {
                numberAttending = Math.max(1, Integer.parseInt(number));
            }
        }
        rsvp.setNumberAttending(numberAttending);

        String comments = mComments.getText().toString().trim();
        // setValue replaces the whole node, so a blank box also drops an earlier comment.
        if (!comments.isEmpty()) {
            rsvp.setRsvpComments(comments);
        }

        // Both writes start without waiting for completion. The screen finishes right after.
        mUserRSVPRef.setValue(rsvp);
        mHostRSVPRef.setValue(rsvp);
        FirebaseUtils.logViewItemEvent(attending ? "rsvp_event" : "unrsvp_event", mEvent.getTitle(), this);

        Toast.makeText(this, attending ? "Your RSVP has been sent" : "Your RSVP has been updated", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
