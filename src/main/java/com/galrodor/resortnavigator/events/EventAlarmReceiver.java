/*
 * Schedules, cancels and delivers reminder notifications for events. setNotification reads the
 * lead time from the default preferences. It then either cancels or schedules an alarm whose
 * request code is the event's start date cut to an int. scheduleAlarm packs the marshalled event,
 * the location name and the current campground ID into a broadcast intent. When the alarm fires,
 * onReceive compares that campground ID with the one stored now, reloading the scheduled
 * campground from Firebase when they differ. openEvent then posts a notification that opens
 * EventDetailActivity.
 */
package com.galrodor.resortnavigator.events;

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
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.helpers.ParcelableUtil;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Same preferences file scheduleAlarm reads currentLocationID from, so this compares the
        // campground active when scheduling with the one active now.
        SharedPreferences settings = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);

        // Check to see if user is still currently active on the same campground when alarm is called
        // App may have switched to new campground since alarm was scheduled. If so we want to update data
        // and switch to this campground before calling the alarm.
        final String cLocationId = intent.getStringExtra("currentLocationID");
        if (cLocationId != null) {
            String defaultCampgroundID = settings.getString("currentLocationID", null);
            // A null stored ID never equals the intent's ID, so it also takes the fetch branch.
            if (!cLocationId.equals(defaultCampgroundID)) {
                DatabaseReference db = FirebaseUtils.getDatabaseRef(context);
                // Reads the node at campground-locations/<id> for the campground saved in the
                // alarm intent.
                DatabaseReference refLocation = db.child("campground-locations").child(cLocationId);
                // Read once, so a later change to this campground record neither switches
                // campground again nor posts the notification again.
                refLocation.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // getValue returns null when the campground node is absent; the
                        // notification is then shown without switching.
                        CampgroundLocation cg = dataSnapshot.getValue(CampgroundLocation.class);
                        if (cg != null) {
                            // The ID comes from the intent extra and is set on the deserialized
                            // object before its parameters are loaded.
                            cg.setID(cLocationId);
                            // switch to the campground the alarm was scheduled for
                            FirebaseUtils.loadSelectedCampgroundParams(cg, context);
                        }

                        // call alarm with new campground updated
                        openEvent(context, intent);
                    }

                    // On a cancelled read openEvent is not called, so no notification is posted
                    // for this alarm.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

            } else {
                // call alarm normally
                openEvent(context, intent);
            }

        } else {
            // if no campground ID included in the intent just show the notification
            openEvent(context, intent);
        }

    }

    /**
     * Rebuilds the event from the intent, derives the detail path and the body text, makes sure
     * the channel exists on API 26 and later, then posts.
     */
    private static void openEvent(Context context, Intent intent) {
        DateTimeFormatter format = DateTimeFormat.forPattern(context.getString(R.string.default_time_format));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reverses the ParcelableUtil.marshall done in scheduleAlarm, using Event.CREATOR to
        // rebuild the object.
        Event event = ParcelableUtil.unmarshall(intent.getByteArrayExtra("EVENT_BYTE_ARRAY"), Event.CREATOR);
        String eventLocation = intent.getStringExtra("EVENT_LOCATION");

        // Pending intent that leads to detail page when notification is clicked
        Intent detailedIntent = new Intent(context, EventDetailActivity.class);
        String eventDataPath = "";
        if (event.getType().equals("local")) {
            eventDataPath = "events-local/";
        } else {
            eventDataPath = "events-resort/";
        }
        // The path is the event-type folder plus the raw start value, e.g. a local event starting
        // at 1234 gives "events-local/1234".
        eventDataPath = eventDataPath + event.getStartDate();
        detailedIntent.putExtra("EVENT_URL", eventDataPath);
        detailedIntent.putExtra("event", event);

        // The request code comes from the current time, so notifications posted in different
        // milliseconds usually get separate PendingIntents. With a shared code,
        // FLAG_UPDATE_CURRENT would overwrite the earlier notification's detail extras.
        PendingIntent pending = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                detailedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Formats the start-date milliseconds with the pattern from the default_time_format
        // resource.
        String dateTime = format.print(event.getStartDate());

        String contentText;
        // An empty or missing description shows only the formatted start time.
        if (event.getDescription() != null && !event.getDescription().equals("")) {
            // format the string if API level supports. Strip the html tags
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // fromHtml parses the description's markup, and toString keeps only its plain
                // text. The two-argument form needs API 24, and older devices use the
                // single-argument call.
                contentText = dateTime + " - " + Html.fromHtml(event.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                contentText = dateTime + " - " + Html.fromHtml(event.getDescription()).toString();
            }
        } else {
            contentText = dateTime;
        }

        // The timestamp is hidden because the body already begins with the event time. Auto-cancel
        // removes the notification once it is tapped.
        Notification eventNotification =
                new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                        .setSmallIcon(R.drawable.app_logo_notification_bar)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setColor(ContextCompat.getColor(context, R.color.app_colorAccent))
                        .setShowWhen(false)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentTitle(event.getTitle())
                        .setSubText(eventLocation)
                        .setContentText(contentText)
                        .setContentIntent(pending)
                        .build();

        if (notificationManager != null) {
            String channelId = context.getString(R.string.notification_channel_id);
            String channelName = context.getString(R.string.notification_channel_description);
            // Channels exist only from API 26. Creating one only when it is missing leaves an
            // existing channel's settings unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    notificationChannel.setLightColor(R.color.app_colorAccent);
                    // set the channel in the manager
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            // The ID comes from the notification object's hash, so each post normally adds a new
            // notification rather than replacing an earlier one.
            notificationManager.notify(eventNotification.hashCode(), eventNotification);
        }
    }

    /**
     * priorTime is in minutes before the event start. Zero or negative values schedule nothing.
     */
    public static void scheduleAlarm(Context context, Event event, int key, int priorTime, String locationName) {
        if (priorTime > 0) {
            Intent alarmIntent;
            AlarmManager alarmManager;
            // convert prior time to milliseconds
            priorTime = priorTime * 60 * 1000;

            // For example, 15 minutes becomes 900000 ms, and the alarm fires that long before the
            // start. The int product stays in range for values up to 35791 minutes.
            Long alarmTime = event.getStartDate() - priorTime;

            // set Alarm Broadcast Receiver
            alarmIntent = new Intent(context, EventAlarmReceiver.class);

            // Serialize Parcelable object
            byte[] eventBytes = ParcelableUtil.marshall(event);
            alarmIntent.putExtra("EVENT_BYTE_ARRAY", eventBytes);
            alarmIntent.putExtra("EVENT_LOCATION", locationName);
            // include which campground ID we are currently on so we can check this when displaying the notification
            SharedPreferences settings = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            // May put null, in which case onReceive skips the campground check and notifies
            // directly.
            alarmIntent.putExtra("currentLocationID", settings.getString("currentLocationID", null));

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Wall-clock alarm that wakes the device. Scheduling again with the same key
                // replaces the earlier alarm, and FLAG_UPDATE_CURRENT refreshes its extras.
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(context, key,
                        alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

        }

    }

    /**
     * Intent matching ignores extras, so this bare intent together with the key matches an alarm
     * made by scheduleAlarm with that key.
     */
    private static void cancelAlarm(Context context, int key) {
        Intent alarmIntent = new Intent(context, EventAlarmReceiver.class);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, key,
                    alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

    }

    /**
     * Cancels by an explicit key cut to an int with intValue, and always shows the removal toast.
     */
    public static void setNotification(Long eventKey, Context c) {
        cancelAlarm(c, eventKey.intValue());
        Toast.makeText(c, c.getString(R.string.toast_remove_favorite_event), Toast.LENGTH_SHORT).show();
    }

    /**
     * Method that adds or removes notification
     */
    public static void setNotification(Event event, Context c, String locationName) {
        // Reminder lead times live in the default preferences, separate from the
        // "resort_navigator" file that holds the campground ID.
        SharedPreferences notificationPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        String toastMessage;

        int priorTime;
        if (event.getType().equals("local")) {
            // The stored value is a string parsed as minutes, so a non-numeric value throws
            // NumberFormatException. Both event types fall back to the local_event_prior_time
            // default.
            priorTime = Integer.parseInt(notificationPreferences.getString("local_event_notification_time_frame", c.getString(R.string.local_event_prior_time)));
        } else {
            priorTime = Integer.parseInt(notificationPreferences.getString("resort_event_notification_time_frame", c.getString(R.string.local_event_prior_time)));
        }

        if (!event.getFavorite()) {
            // Uses the same start-date key that the favorite branch passes to scheduleAlarm, so it
            // cancels that alarm.
            cancelAlarm(c, event.getStartDate().intValue());
            toastMessage = c.getString(R.string.toast_remove_favorite_event);
            Toast.makeText(c, toastMessage, Toast.LENGTH_SHORT).show();
        } else {
            // the event start date serves as the alarm request code
            int alarmID = event.getStartDate().intValue();
            // With a lead time of zero or less, no alarm is set and no toast is shown.
            if (priorTime > 0) {
                toastMessage = c.getString(R.string.toast_add_favorite_event, priorTime);
                scheduleAlarm(c, event, alarmID, priorTime, locationName);
                Toast.makeText(c, toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
