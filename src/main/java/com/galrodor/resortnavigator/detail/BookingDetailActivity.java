/*
 * Shows one booking the signed-in user has stored and keeps it live from the database. getModel
 * takes the itemKey extra and attaches a persistent listener to that stored record. Each change
 * reloads the record and starts two one-shot reads: one fetches the linked item's header image and
 * title, and one fetches the booking definition, whose arrival calls buildContent. createButtons
 * and setDescriptionColumn read both the stored record and the definition, so they depend on that
 * order. The listener is removed in onDestroy, or when the user cancels the booking.
 */
package com.galrodor.resortnavigator.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.activity.BookingAlarmReceiver;
import com.galrodor.resortnavigator.activity.BookingWebActivity;
import com.galrodor.resortnavigator.model.Booking;
import com.galrodor.resortnavigator.model.BookingAcuity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class BookingDetailActivity extends BaseDetailActivity {

    /**
     * Booking definition read from the location's bookings node by getBookingInfo; it stays null
     * until that read returns, and stays null if the node is absent.
     */
    private Booking mBooking;
    /**
     * The user's own stored copy of the booking, replaced on every change to its database node.
     */
    private BookingAcuity mAcuityBooking;

    private ValueEventListener mAcuityBookingValueEventListenter;
    private DatabaseReference mUserAcuityBookingDBRef;
    /**
     * Key of the stored booking, taken from the itemKey extra; it also names the alarm and the
     * record that the cancel button removes.
     */
    private String mItemKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void getModel() {
        Bundle bundle = getIntent().getExtras();
        // With no extras at all, nothing is loaded and the screen stays open with no content.
        if (bundle != null) {
            if (bundle.containsKey("itemKey"))
                mItemKey = bundle.getString("itemKey");

            // A missing or empty key closes the screen before any reference is built, so onDestroy
            // later finds a null reference.
            if (TextUtils.isEmpty(mItemKey)) {
                finish();
                return;
            }

            // Path is bookings/<uid>/<itemKey> under the user-written tree. The cancel button and
            // onDestroy later need this reference to detach the listener.
            mUserAcuityBookingDBRef = FirebaseUtils.getUserWrittenRef(this).child("bookings").child(FirebaseAuth.getInstance().getUid()).child(mItemKey);

            // This is a persistent listener, so it fires again on every change to the stored
            // booking and re-runs both lookups each time, until the screen is destroyed.
            mAcuityBookingValueEventListenter = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mAcuityBooking = dataSnapshot.getValue(BookingAcuity.class);
                    // finish does not end this callback, so both lookups still run; each of them
                    // checks mAcuityBooking for null itself.
                    if (mAcuityBooking == null || mAcuityBooking.getType() == null) {
                        finish();
                    }
                    getBookingCreationInfo();
                    getBookingInfo();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            mUserAcuityBookingDBRef.addValueEventListener(mAcuityBookingValueEventListenter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUserAcuityBookingDBRef != null) {
            mUserAcuityBookingDBRef.removeEventListener(mAcuityBookingValueEventListenter);
        }
    }

    @Override
    public void setElementsFromModel() {

    }

    @Override
    protected void createButtons() {
        LinearLayout parent = (LinearLayout) findViewById(R.id.button_bar);
        // Old buttons are cleared so that a repeated call rebuilds the bar rather than appending
        // to it.
        parent.removeAllViews();

        // createItemButton reads mAcuityBooking directly, so the stored record must already be
        // loaded.
        createItemButton(parent);

        // createButtons reads mBooking, which only getBookingInfo sets before it calls buildContent.
        // A booking definition that is gone leaves only the item, reschedule and cancel buttons.
        if (mBooking != null && mBooking.getCommunityLocationKey() != null) {
            createMapButton(parent, mBooking.getCommunityLocationKey());
        }

        createRescheduleButton(parent);
        createCancelButton(parent);

        SharedPreferences pref = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);

        // Only the store and form actions add a follow-up button; any other action, or a null one,
        // adds nothing.
        if (mBooking != null && mBooking.getPostBookingAction() != null && (
                mBooking.getPostBookingAction().equals("store") ||
                        mBooking.getPostBookingAction().equals("form"))) {

            // The creation time is turned into epoch milliseconds so it can be compared with the
            // saved preference value.
            DateTime bookingCreatedDateTime = new DateTime(mAcuityBooking.getDatetimeCreated());
            Long bookingCreatedDateLong = bookingCreatedDateTime.getMillis();

            // The preference key is the action joined to its key, for example action store with
            // key k9 gives storek9; the value is a time in milliseconds and reads as 0 when
            // absent.
            Long popupDateLong = pref.getLong(
                    mBooking.getPostBookingAction() + mBooking.getPostBookingKey(), 0);

            // With nothing saved, 0 is earlier than any creation time and the button shows; a
            // saved time at or after the booking's creation hides it for this booking.
            if (popupDateLong < bookingCreatedDateLong) {
                if (mBooking.getPostBookingAction().equals("store")) {
                    createStoreButton(parent, mBooking.getPostBookingKey());
                } else if (mBooking.getPostBookingAction().equals("form")) {
                    createFormButton(parent, mBooking.getPostBookingKey());
                }
            }
        }
    }

    @Override
    protected void setDescriptionColumn() {
        // Type, date and time go into heading tags of different sizes, so htmlToTextView renders
        // the date largest, then the time, then the type.
        String title = mAcuityBooking.getType();
        String date = mAcuityBooking.getDate();
        String time = mAcuityBooking.getTime();
        TextView description = (TextView) findViewById(R.id.description);
        su.htmlToTextView(description,
                "<h5>" + title + "</h5>" +
                "<h1>" + date + "</h1>" +
                "<h2>" + time + "</h2>");
    }

    private void getBookingCreationInfo() {
        // Reads the item at itemDetailPath once per listener pass to fill the header; with no path
        // the header is left as it is.
        if (mAcuityBooking != null && mAcuityBooking.getItemDetailPath() != null) {
            FirebaseUtils.getDatabaseLocationRef(mContext).child(mAcuityBooking.getItemDetailPath())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // drawable and localDrawable keep their current values when the item
                            // lacks them, while a missing title falls back to the booking type.
                            drawable = snapshot.hasChild("drawable") ? snapshot.child("drawable").getValue(String.class) : drawable;
                            localDrawable = snapshot.hasChild("localDrawable") ? snapshot.child("localDrawable").getValue(String.class) : localDrawable;
                            title = snapshot.hasChild("title") ? snapshot.child("title").getValue(String.class) : mAcuityBooking.getType();
                            setHeader();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    private void getBookingInfo() {
        // Without a bookingKey this read never happens, so buildContent is not reached from here.
        if (mAcuityBooking != null && mAcuityBooking.getBookingKey() != null) {
            FirebaseUtils.getDatabaseLocationRef(mContext).child("bookings").child(mAcuityBooking.getBookingKey())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // getValue returns null when the node is absent; createButtons then
                            // leaves out the buttons the definition drives.
                            mBooking = snapshot.getValue(Booking.class);
                            buildContent();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    private void createItemButton(LinearLayout parent) {
        // No item button is added when the booking has no item path.
        if (mAcuityBooking.getItemDetailPath() != null) {
            TextView item = su.createButton("Open Item", getString(R.string.calendar_day_svg), parent, this);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does nothing if the screen was started without extras.
                    if (getIntent().getExtras() != null) {

                        String type;
                        // A record without itemType whose path starts with business, for example
                        // business/abc, opens as a business; every other record passes its stored
                        // itemType.
                        if (mAcuityBooking.getItemType() == null &&
                                mAcuityBooking.getItemDetailPath() != null &&
                                mAcuityBooking.getItemDetailPath().startsWith("business")) {
                            type = "business";
                        } else {
                            type = mAcuityBooking.getItemType();
                        }

                        Intent intent = ResortNavigatorUtils.getActionIntent(
                                type,
                                mContext, mAcuityBooking.getItemDetailPath());
                        StyleUtils.debugText("itemType", type);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    private void createRescheduleButton(LinearLayout parent) {
        TextView item = su.createButton("Reschedule", getString(R.string.calendar_edit_svg), parent, this);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getIntent().getExtras() != null) {
                    // Opens the booking flow for the same definition key and marks it as a
                    // reschedule, passing the confirmation page as the reschedule URL and the
                    // stored id as its key.
                    Intent intent = ResortNavigatorUtils.getActionIntent(
                            "booking",
                            mAcuityBooking.getBookingKey(),
                            mContext);

                    intent.putExtra("action", "reschedule");
                    intent.putExtra("bookingRescheduleURL", mAcuityBooking.getConfirmationPage());
                    intent.putExtra("bookingRescheduleKey", String.valueOf(mAcuityBooking.getId()));
                    intent.putExtra("itemDetailPath", String.valueOf(mAcuityBooking.getItemDetailPath()));
                    intent.putExtra("itemType", String.valueOf(mAcuityBooking.getItemType()));
                    mContext.startActivity(intent);
                }
            }
        });
    }

    private void createCancelButton(LinearLayout parent) {
        TextView item = su.createButton("Cancel", getString(R.string.calendar_times_svg), parent, this);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // remove booking alarm
                BookingAlarmReceiver.removeNotification(mContext, mItemKey);
                // remove booking listener
                mUserAcuityBookingDBRef.removeEventListener(mAcuityBookingValueEventListenter);
                // remove booking
                ArrayList<String> bookings = new ArrayList<>();
                // The listener is detached above, so a change to this node can no longer reach
                // onDataChange, which would otherwise finish the screen and rerun both lookups;
                // removeBooking takes a list, which here holds only this key.
                bookings.add(mItemKey);
                BookingWebActivity.removeBooking(mContext, "Cancelled by user.", bookings, FirebaseUtils.getCampgroundLocationId(mContext));
                Toast.makeText(mContext, "Your booking has been cancelled", Toast.LENGTH_LONG).show();
                // The screen closes right after the removal is requested and the toast is shown.
                finish();
            }
        });
    }
}
