/*
 * Schedules wall-clock alarms for a booking and turns them into notifications. setNotification,
 * called when a booking is made, sets up to two alarms whose intents carry the marshalled Booking,
 * its time, its ids and an action code. One is an optional notice ahead of the booking; the other,
 * for bookings that need a form or a purchase afterwards, is a first completion check. When a
 * check fires and a SharedPreferences timestamp shows the follow-up was not done, onReceive
 * re-arms the same intent with the next action code and warns, until the third check releases the
 * booking. The prior-time alarm uses the first booking id as its request code and the check chain
 * uses that id plus 1000, which is how removeNotification cancels them.
 */
package com.galrodor.resortnavigator.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.helpers.ParcelableUtil;
import com.galrodor.resortnavigator.model.Booking;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BookingAlarmReceiver extends BroadcastReceiver {
    public static final String BOOKING_ALARM_ACTION = "bookingAlarmAction";
    /**
     * Action codes carried under BOOKING_ALARM_ACTION. The check chain starts at 1 and each
     * reminder adds 1, so the code reaches REMOVAL on the third check. PRIOR_TIME is 10, so it
     * never collides with that chain.
     */
    public final static int BOOKING_ACTION_FIRST_CHECK = 1;
    public final static int BOOKING_ACTION_PRIOR_TIME = 10;
    public final static int BOOKING_ACTION_REMOVAL = 3;
    public static final String BOOKING_TIME = "bookingTime";
    public static final String BOOKING_MILLIS = "bookingMillis";
    public static final String SUBMITTED_MILLIS = "submittedMillis";
    public static final String BOOKING_IDS = "bookingIds";
    public static final String BOOKING_BYTE_ARRAY = "bookingByteArray";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // A missing action code reads as 0 and is handled like an early step of the check chain.
        int bookingAction = intent.getIntExtra(BOOKING_ALARM_ACTION, 0);
        intent.setExtrasClassLoader(Booking.class.getClassLoader());
        Booking booking = ParcelableUtil.unmarshall(
                intent.getByteArrayExtra(BOOKING_BYTE_ARRAY), Booking.CREATOR);

        // For the prior-time alarm, the notification text is the preformatted booking time, and
        // tapping it opens the booking by its first id. No further alarm is set.
        if (bookingAction == BOOKING_ACTION_PRIOR_TIME) {
            ArrayList<String> bookingIds = intent.getStringArrayListExtra(BOOKING_IDS);
            String bookingTime = intent.getStringExtra(BOOKING_TIME);
            Intent actionIntent = ResortNavigatorUtils.getActionIntent("acuityBooking",
                    bookingIds.get(0), context);
            announceNotificationForIntent(actionIntent, booking.getTitle(), bookingTime, context);
        } else {
            checkCompletedBooking(booking, intent, context);
        }
    }

    /**
     * Only store and form bookings are checked. The follow-up counts as done when the preference
     * stored under action plus key holds a time at or after SUBMITTED_MILLIS, the moment the alarm
     * was scheduled. In that case nothing is shown and the chain ends, since no new alarm is set.
     * A missing preference reads as 0 and counts as not done.
     */
    private void checkCompletedBooking(final Booking booking, final Intent intent, final Context context) {

        int bookingAction = intent.getIntExtra(BOOKING_ALARM_ACTION, 0);
        long submittedMillis = intent.getLongExtra(SUBMITTED_MILLIS, 0);
        SharedPreferences mPreferences = context.getSharedPreferences(
                "resort_navigator", Context.MODE_PRIVATE);
        if ((booking.getPostBookingAction().equals("store")
                || booking.getPostBookingAction().equals("form")) &&
                mPreferences.getLong(booking.getPostBookingAction()
                        + booking.getPostBookingKey(), 0) < submittedMillis) {
            Intent actionIntent = ResortNavigatorUtils.getActionIntent(booking.getPostBookingAction(),
                    booking.getPostBookingKey(), context);
            String title;
            String charSequence;
            // Codes 1 and 2 warn and re-arm. Code 3 or higher gives up, removes the booking and
            // points the notification at the booking so it can be rebooked.
            if (bookingAction >= BOOKING_ACTION_REMOVAL) {
                // The release reason depends on whether a form or a purchase was expected. The ids
                // and the location are passed through from the alarm intent.
                BookingWebActivity.removeBooking(context, (booking.getPostBookingAction().equals("form")
                                ? "Did not complete form within 30 minutes of booking"
                                : "Did not complete purchase within 30 minutes of booking"),
                        intent.getStringArrayListExtra(BOOKING_IDS),
                        intent.getStringExtra("currentLocationID"));
                StyleUtils.debugText("booking.getKey()", booking.getKey());
                StyleUtils.debugText("booking.getTitle()", booking.getTitle());
                // The notification now opens the booking by its key instead of the form or store,
                // so the user can book again.
                actionIntent = ResortNavigatorUtils.getActionIntent("booking",
                        booking.getKey(), context);
                title = "Booking Release";
                charSequence = "Your booking has been released. Tap to rebook";
            } else {
                // This re-arms with the same intent, so the booking, the ids and the original
                // SUBMITTED_MILLIS carry over to the next check.
                setReminderAlarm(context, intent, bookingAction);

                if (booking.getPostBookingAction().equals("form")) {
                    title = "Please Complete Form";
                    charSequence = "Please complete this form or your booking will be released";
                } else {
                    title = "Please Complete Purchase";
                    charSequence = "Please purchase your item or your booking will be released";
                }
            }
            StyleUtils.debugText("title", title);
            announceNotificationForIntent(actionIntent, title, charSequence, context);
        }
    }

    /**
     * The received intent's action code is changed before the intent is scheduled again, so the
     * next delivery takes the next step. For example, a first check (code 1) schedules code 2, and
     * code 2 schedules code 3, which releases the booking.
     */
    private void setReminderAlarm(Context context, Intent intent, int bookingAction) {

        long bookingTime = intent.getLongExtra(BOOKING_MILLIS, 0);
        long reminderTime = getReminderTime(bookingTime, bookingAction);

        intent.putExtra(BOOKING_ALARM_ACTION, bookingAction + 1);
        // The request code is the first check's (the first booking id plus 1000). That check has
        // already fired, so the reminder takes its place, and removeNotification can cancel it.
        setAlarm(context, reminderTime, Integer.parseInt(intent.getStringArrayListExtra(BOOKING_IDS).get(0)) + 1000, intent);


    }

    /**
     * Each call posts a new notification. The PendingIntent request code is the current time cut
     * to an int and the notification id is its hashCode, so earlier notifications are neither
     * updated nor replaced.
     */
    private void announceNotificationForIntent(Intent newIntent, String title, String charSequence,
                                               Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)
                        System.currentTimeMillis(), newIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context,
                context.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(charSequence)
                .setContentIntent(pendingIntent)
                .build();


        // Without a NotificationManager, the notification is built but never shown.
        if (notificationManager != null) {
            String channelId = context.getString(R.string.notification_channel_id); // The id of the channel.
            CharSequence name = context.getString(R.string.notification_channel_description); // The user-visible name of the channel.
            // Create the channel for the notification
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                // On Android 8.0 and later, a notification is only shown on an existing channel.
                // The channel is therefore created at high importance before the first notify, and
                // only if it is missing.
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    NotificationChannel mChannel =
                            new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);


                    // Configure the notification channel.
                    mChannel.setLightColor(R.color.app_colorAccent);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }


            notificationManager.notify(notification.hashCode(), notification);
        }
    }

    /**
     * The bare intent still matches the scheduled one, because PendingIntent matching ignores
     * extras and compares the target class and the request code.
     */
    private static void cancelAlarm(Context context, int notificationId) {
        Intent intent = new Intent(context, BookingAlarmReceiver.class);
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager != null) {
            mAlarmManager.cancel(PendingIntent.getBroadcast(context,
                    notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Builds the base intent that both alarm kinds use. The time is stored twice: formatted with
     * default_time_format for display, and in millis for reminder timing. SUBMITTED_MILLIS records
     * the scheduling moment that later checks compare against.
     */
    private static Intent getNotificationIntent(Booking booking, DateTime dateTime,
                                                ArrayList<String> bookingIds, Context context, String cLocationId) {

        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(context.getString(
                R.string.default_time_format));


        Intent intent = new Intent(context, BookingAlarmReceiver.class);
        intent.putExtra(BOOKING_TIME, dateTimeFormatter.print(dateTime.getMillis()));
        intent.putExtra(BOOKING_MILLIS, dateTime.getMillis());
        intent.putExtra(SUBMITTED_MILLIS, System.currentTimeMillis());
        // The Booking travels as bytes and is rebuilt in onReceive with Booking.CREATOR.
        intent.putExtra(BOOKING_BYTE_ARRAY, ParcelableUtil.marshall(booking));
        intent.putExtra("currentLocationID", cLocationId);
        intent.putStringArrayListExtra(BOOKING_IDS, bookingIds);
        return intent;
    }

    public static void removeNotification(Context context, String bookingId) {
        // The bookingId must parse as an int. The prior-time alarm's request code is the id, and
        // the first check and the reminders after it use the id plus 1000.
        cancelAlarm(context, Integer.parseInt(bookingId));
        cancelAlarm(context, Integer.parseInt(bookingId) + 1000);
    }

    public static void setNotification(Booking booking, DateTime dateTime,
                                       ArrayList<String> bookingIds, Context context,
                                       String cLocationId) {
        // The list must not be empty and its first id must parse as an int. That id is the base
        // request code for every alarm of this booking.
        int bookingId = Integer.parseInt(bookingIds.get(0));
        if (booking.getPriorNotificationTimeFrame() > 0) {
            // The frame is in minutes: with 30 and a booking at 14:00, the alarm fires at 13:30. A
            // frame of 0 or less sets no prior-time alarm.
            long bookingTime = dateTime.getMillis() -
                    (booking.getPriorNotificationTimeFrame() * 1000 * 60);
            Intent priorTimeIntent = getNotificationIntent(booking, dateTime,
                    bookingIds, context, cLocationId);
            priorTimeIntent.putExtra(BOOKING_ALARM_ACTION, BOOKING_ACTION_PRIOR_TIME);
            setAlarm(context, bookingTime, bookingId, priorTimeIntent);
        }

        // schedule first check for completed booking
        if ("store".equals(booking.getPostBookingAction()) ||
                "form".equals(booking.getPostBookingAction())) {

            // Example: for a booking 2 hours ahead, the first check is due 15 minutes from now.
            long firstCheck = getReminderTime(dateTime.getMillis(), BOOKING_ACTION_FIRST_CHECK);
            Intent firstCheckIntent = getNotificationIntent(booking, dateTime,
                    bookingIds, context, cLocationId);
            firstCheckIntent.putExtra(BOOKING_ALARM_ACTION, BOOKING_ACTION_FIRST_CHECK);
            // The offset keeps this alarm from sharing the prior-time alarm's request code.
            // Sharing it would give the same PendingIntent, and one alarm would replace the other.
            bookingId += 1000;
            setAlarm(context, firstCheck, bookingId, firstCheckIntent);

        }
    }

    /**
     * Used for every alarm here, not only the first check. RTC_WAKEUP takes a wall-clock time and
     * wakes the device. Setting again with an equal PendingIntent (same class and request code)
     * replaces the earlier alarm.
     */
    private static void setAlarm(Context context, long firstCheck, int bookingId,
                                 Intent firstCheckIntent) {
        AlarmManager mAlarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mAlarmManager != null) {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, firstCheck,
                    PendingIntent.getBroadcast(context, bookingId, firstCheckIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Returns now plus a delay, not a time measured from the booking. Take a booking 2 hours off.
     * Step 1 gets 15 minutes. Step 2 gets 10 minutes while more than 15 minutes remain. Anything
     * else, including a booking already past where the difference is negative, gets 5 minutes.
     */
    private static long getReminderTime(long bookingTime, int bookingAction) {

        long currentTime = System.currentTimeMillis();
        long timeUntilBooking = bookingTime - currentTime;
        long reminderInterval = (5 * 60 * 1000); //5 minutes
        long finalInterval = (15 * 60 * 1000); //15 minutes
        long longInterval = (10 * 60 * 1000); //10 minutes
        // The 15-minute delay applies only to step 1 with more than 30 minutes left. The 10-minute
        // delay applies to steps below 3 with more than 15 minutes left.
        if (timeUntilBooking > (finalInterval * 2) && bookingAction == BOOKING_ACTION_FIRST_CHECK) {
            reminderInterval = finalInterval;
        } else if (timeUntilBooking > (reminderInterval * 3) && bookingAction < BOOKING_ACTION_REMOVAL) {
            reminderInterval = longInterval;
        }
        return currentTime + reminderInterval;
    }
}
