package com.galrodor.resortnavigator.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.model.Booking;
import com.galrodor.resortnavigator.model.BookingAcuity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The booking service's scheduling page for a booking definition ({@code <loc>/bookings/<key>},
 * key in the "bookingKey" extra), or, with action "reschedule", the confirmation page of an earlier
 * booking. When the page reaches the confirmation URL of a new appointment, the appointment is
 * stored for the user under {@code user-written/<loc>/bookings/<uid>/<id>}, added to the agenda and
 * given its alarms.
 */
public class BookingWebActivity extends AppCompatActivity {

    private Booking mBooking;
    private String mCLocationId;
    private String mItemDetailPath;
    private String mItemType;
    private String mRescheduleKey;
    /**
     * The earlier booking's confirmation page that a reschedule opens: only a page reached after
     * it confirms the new time.
     */
    private String mRescheduleURL;
    private WebView mWebView;
    /**
     * A confirmation page can finish loading more than once; each appointment is stored once.
     */
    private Set<Long> mStoredIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_web);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        mWebView = findViewById(R.id.booking_web_view);
        WebSettings webSettings = mWebView.getSettings();
        // Scheduling pages are scripted and keep their steps in page storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every step of the booking stays in this view.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page is checked, whether loaded by the site or by going back.
                checkForConfirmation(url);
            }
        });

        Bundle extras = getIntent().getExtras();
        String bookingKey = null;
        String rescheduleURL = null;
        if (extras != null) {
            bookingKey = extras.getString("bookingKey");
            // The detail screen sends these through String.valueOf, so "null" means none.
            mItemDetailPath = nullIfNone(extras.getString("itemDetailPath"));
            mItemType = nullIfNone(extras.getString("itemType"));
            if ("reschedule".equals(extras.getString("action"))) {
                rescheduleURL = nullIfNone(extras.getString("bookingRescheduleURL"));
                // This is kept so checkForConfirmation can skip the page the reschedule opens on.
                mRescheduleURL = rescheduleURL;
                mRescheduleKey = nullIfNone(extras.getString("bookingRescheduleKey"));
            }
        }

        mCLocationId = FirebaseUtils.getCampgroundLocationId(this);
        // A booking belongs to a user and a community; without either it cannot be kept.
        if (TextUtils.isEmpty(bookingKey) || mCLocationId == null || FirebaseAuth.getInstance().getUid() == null) {
            finish();
            return;
        }

        final String finalRescheduleURL = rescheduleURL;
        final String finalBookingKey = bookingKey;
        FirebaseUtils.getDatabaseLocationRef(this).child("bookings").child(bookingKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        mBooking = dataSnapshot.getValue(Booking.class);
                        if (mBooking == null) {
                            finish();
                            return;
                        }
                        // Each stored appointment records this key, so a missing key is taken from
                        // the database path.
                        if (mBooking.getKey() == null) {
                            mBooking.setKey(finalBookingKey);
                        }
                        if (getSupportActionBar() != null && mBooking.getTitle() != null) {
                            getSupportActionBar().setTitle(mBooking.getTitle());
                        }

                        // A reschedule opens the earlier confirmation page instead of the
                        // booking's own page.
                        String url = finalRescheduleURL != null ? finalRescheduleURL : getBookingURL(mBooking);
                        if (TextUtils.isEmpty(url)) {
                            finish();
                            return;
                        }
                        // Pages load only after mBooking is set. checkForConfirmation also returns
                        // while it is null.
                        mWebView.loadUrl(url);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private static String nullIfNone(String value) {
        // Treats null, empty and the text "null" alike.
        return (value == null || value.equals("null") || value.equals("")) ? null : value;
    }

    /**
     * The booking's own page address, or else the scheduling page of its owner (and calendar).
     */
    private static String getBookingURL(Booking booking) {
        // A path is used as is, and owner and calendar are then ignored.
        if (!TextUtils.isEmpty(booking.getPath())) {
            return booking.getPath();
        }
        if (!TextUtils.isEmpty(booking.getOwner())) {
            // For example, owner "12" and calendar "3" give schedule.php?owner=12&calendarID=3,
            // with values query-encoded.
            Uri.Builder builder = Uri.parse("https://app.acuityscheduling.com/schedule.php").buildUpon()
                    .appendQueryParameter("owner", booking.getOwner());
            if (!TextUtils.isEmpty(booking.getCalendarId())) {
                builder.appendQueryParameter("calendarID", booking.getCalendarId());
            }
            return builder.build().toString();
        }
        return null;
    }

    /**
     * Once an appointment is made the page goes on to its confirmation URL, which names the
     * appointment: its numeric "id" and "datetime", and where given its "type", "date", "time",
     * "duration" (minutes), "datetimeCreated" and "confirmationPage". Any other page is a step of
     * the booking and is left alone.
     */
    private void checkForConfirmation(String url) {
        // A reschedule opens on the old confirmation page, which names the old appointment.
        // Skipping it stops that appointment being stored as new.
        if (mBooking == null || url == null || url.equals(mRescheduleURL)) {
            return;
        }
        Uri uri = Uri.parse(url);
        // getQueryParameter throws on opaque URIs such as mailto:, so they are skipped first.
        if (uri.isOpaque()) {
            return;
        }
        String id = uri.getQueryParameter("id");
        String datetime = uri.getQueryParameter("datetime");
        // isDigitsOnly is true for an empty string, hence the separate empty test.
        if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id) || TextUtils.isEmpty(datetime)) {
            return;
        }
        long appointmentId = Long.parseLong(id);
        if (mStoredIds.contains(appointmentId)) {
            return;
        }
        // The id is recorded before storing, so a repeated finish of the same page returns above.
        // The set lives only as long as this screen.
        mStoredIds.add(appointmentId);

        // The page's offset is kept, so the fallback date and time print in the appointment's
        // zone, not the device's.
        DateTime start = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(datetime);

        BookingAcuity acuityBooking = new BookingAcuity();
        acuityBooking.setId(appointmentId);
        acuityBooking.setDatetime(datetime);
        // The booking's title names the appointment when the page does not.
        acuityBooking.setType(valueOr(uri.getQueryParameter("type"), mBooking.getTitle()));
        acuityBooking.setDate(valueOr(uri.getQueryParameter("date"), DateTimeFormat.forPattern("MMMM d, yyyy").print(start)));
        acuityBooking.setTime(valueOr(uri.getQueryParameter("time"), DateTimeFormat.forPattern(getString(R.string.default_time_format)).print(start)));
        // An unknown length counts as none, so the agenda row ends at its start.
        String duration = uri.getQueryParameter("duration");
        acuityBooking.setDuration(!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration) ? duration : "0");
        // Without a created time from the page, the device's current time is stored as an ISO
        // string.
        acuityBooking.setDatetimeCreated(valueOr(uri.getQueryParameter("datetimeCreated"), new DateTime().toString()));
        // The confirmation page is where the booking is rescheduled from later.
        acuityBooking.setConfirmationPage(valueOr(uri.getQueryParameter("confirmationPage"), url));
        acuityBooking.setBookingKey(mBooking.getKey());
        acuityBooking.setItemDetailPath(mItemDetailPath);
        acuityBooking.setItemType(mItemType);

        // A rescheduled booking that came back under a new id replaces the old one. The service
        // moved the old appointment itself, so only this device's copy, agenda row and alarms go.
        if (mRescheduleKey != null && !mRescheduleKey.equals(id)) {
            forgetBooking(this, mRescheduleKey, mCLocationId);
        }

        // Storing comes after forgetting the old booking. A reschedule that kept its id skips the
        // forget, so the copy written here is never removed.
        storeBooking(acuityBooking, start);

        if (!TextUtils.isEmpty(mBooking.getToastMessage())) {
            Toast.makeText(this, mBooking.getToastMessage(), Toast.LENGTH_LONG).show();
        }

        // A booking that expects more than one appointment stays open for the next one.
        if (mBooking.getExpectMultiple() != null && mBooking.getExpectMultiple() && mRescheduleKey == null) {
            if (!TextUtils.isEmpty(mBooking.getExpectMultipleText())) {
                Toast.makeText(this, mBooking.getExpectMultipleText(), Toast.LENGTH_LONG).show();
            }
        } else {
            // A reschedule always ends here, even for a booking that expects several appointments.
            setResult(RESULT_OK);
            finish();
        }
    }

    private static String valueOr(String value, String otherwise) {
        return TextUtils.isEmpty(value) ? otherwise : value;
    }

    /**
     * Keeps the appointment where the booking detail screen reads it, puts it in the agenda, and
     * arms its reminder and completion alarms.
     */
    private void storeBooking(BookingAcuity acuityBooking, DateTime start) {
        String uid = FirebaseAuth.getInstance().getUid();
        // The decimal appointment id is the key that forgetBooking and removeBooking are later
        // given.
        String bookingId = String.valueOf(acuityBooking.getId());

        DatabaseReference userWrittenRef = FirebaseUtils.getUserWrittenRef(this, mCLocationId);
        // With no reference, the copy is skipped, but the agenda row and alarms are still set.
        if (userWrittenRef != null) {
            userWrittenRef.child("bookings").child(uid).child(bookingId).setValue(acuityBooking);
        }

        DatabaseReference userRef = FirebaseUtils.getUserRef(this);
        if (userRef != null) {
            FirebaseUtils.addAgendaItem(userRef, mCLocationId, new AgendaItem(acuityBooking, mBooking));
        }

        ArrayList<String> bookingIds = new ArrayList<>();
        bookingIds.add(bookingId);
        BookingAlarmReceiver.setNotification(mBooking, start, bookingIds, this, mCLocationId);

        FirebaseUtils.logViewItemEvent("booking_complete", mBooking.getTitle(), this);
    }

    /**
     * Removes this user's copy of a booking, its agenda row and all its alarms.
     */
    private static void forgetBooking(Context context, String bookingId, String cLocationId) {
        // Alarms go first, whether or not the database references exist.
        BookingAlarmReceiver.removeNotification(context, bookingId);

        String uid = FirebaseAuth.getInstance().getUid();
        DatabaseReference userWrittenRef = FirebaseUtils.getUserWrittenRef(context, cLocationId);
        if (userWrittenRef != null) {
            userWrittenRef.child("bookings").child(uid).child(bookingId).removeValue();
        }

        DatabaseReference userRef = FirebaseUtils.getUserRef(context);
        if (userRef != null && cLocationId != null) {
            FirebaseUtils.removeAgendaItem(userRef, cLocationId, "acuityBooking-" + bookingId);
        }
    }

    /**
     * Cancels bookings: each one's alarms, agenda row and stored copy go, and a cancellation with
     * the reason is left under {@code user-written/<loc>/booking-cancellations/<id>} for the
     * service to release the time.
     */
    public static void removeBooking(Context context, String reason, ArrayList<String> bookingIds, String cLocationId) {
        // A null list does nothing; an empty list writes nothing.
        if (bookingIds == null) {
            return;
        }

        DatabaseReference userWrittenRef = FirebaseUtils.getUserWrittenRef(context, cLocationId);
        for (String bookingId : bookingIds) {
            if (userWrittenRef != null) {
                // One cancellation per id is written before the local copy is forgotten. The
                // reason is also logged once per booking.
                Map<String, Object> cancellation = new HashMap<>();
                cancellation.put("uid", FirebaseAuth.getInstance().getUid());
                cancellation.put("reason", reason);
                cancellation.put("datetimeCancelled", new DateTime().toString());
                userWrittenRef.child("booking-cancellations").child(bookingId).setValue(cancellation);
            }
            forgetBooking(context, bookingId, cLocationId);
            FirebaseUtils.logViewItemEvent("booking_removed", reason, context);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the booking pages before it leaves the screen.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
