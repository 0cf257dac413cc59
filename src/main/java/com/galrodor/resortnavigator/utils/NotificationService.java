/*
 * Turns each incoming Firebase Cloud Messaging data message into a system notification that, when
 * tapped, opens MessagesActivity with the message fields as intent extras. The cLocationId data
 * field chooses the routing. If it is absent, the detail fields are copied. If it is
 * "system-data", the intent is flagged as a root message, but only while the campground selector
 * resource is enabled. If it differs from the stored current location, an asynchronous Realtime
 * Database lookup stores that location as the user's community and refreshes the location
 * reference. On Android O and later the notification channel is created, if missing, before the
 * notification is posted.
 */
package com.galrodor.resortnavigator.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {


    private static String TAG = "NotificationService";


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
        // The "currentLocationID" key in this private preference file holds the user's current
        // community. Its empty default means any non-null id other than "system-data" counts as
        // different when nothing is stored yet.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("resort_navigator", MODE_PRIVATE);
        //only apply certain logic if the campground selection feature set is enabled.
        final String cLocationId = remoteMessage.getData().get("cLocationId");
        StyleUtils.debugText("cLocationId", cLocationId);
        StyleUtils.debugText("sharedPref.getString(StringConstants.CURRENT_LOCATION_ID)", sharedPref.getString("currentLocationID", ""));
        // The null case must be tested first, because the later branches call equals on
        // cLocationId.
        if (cLocationId == null) {//if null, probably it was an old-style system notification. Additional detail fields may have been appended for those types
            intent.putExtra("detailId", remoteMessage.getData().get("detailId"));
            intent.putExtra("detailTitle", remoteMessage.getData().get("detailTitle"));
        } else if (cLocationId.equals("system-data") && Boolean.parseBoolean(getString(R.string.campground_selector_enable))){
            // This branch is taken only when the campground_selector_enable string resource parses
            // as "true" (case-insensitive). Otherwise "system-data" falls through to the next
            // branch and is compared with the stored id like any other location.
            intent.putExtra("messageRoot", true);
        } else if (!cLocationId.equals(sharedPref.getString("currentLocationID", ""))) {
            //if we reached here, the cLocationId must be part of a community that the user isn't currently subscribed to
            FirebaseUtils.getDatabase().getReference("resort-navigator/campground-locations")
                    .child(cLocationId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // This callback runs later, after the notification below has already
                            // been built and posted, so switching communities here does not change
                            // this notification's intent.
                            CampgroundLocation campgroundLocation = dataSnapshot.getValue(CampgroundLocation.class);
                            if (campgroundLocation != null) {
                                // The database key is copied onto the object and the location is
                                // marked favorite before it is stored as the current community.
                                campgroundLocation.setID(cLocationId);
                                campgroundLocation.setFavorite(true);
                                ResortNavigatorUtils.setStorageFieldsForCommunity(getApplicationContext(), campgroundLocation);
                                //update the location reference, so that the correct registered token will be updated
                                FirebaseUtils.updateLocationRef(getApplicationContext());
                            }
                        }

                        // Database errors are ignored, so the stored community stays as it was.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

        }
        intent.putExtra("messageId", remoteMessage.getData().get("id"));
        intent.putExtra("messageTitle", remoteMessage.getData().get("title"));
        intent.putExtra("messageDescription", remoteMessage.getData().get("body"));
        // detailId is added for every message, whichever branch ran above.
        intent.putExtra("detailId", remoteMessage.getData().get("detailId"));
        FirebaseUtils.logViewItemEvent("notification_received", remoteMessage.getData().get("id"), getApplicationContext());
        // The uri and threadId extras are added only when non-empty, so the activity sees them as
        // missing rather than blank.
        if (!TextUtils.isEmpty(remoteMessage.getData().get("uri"))) {
            intent.putExtra("messageURL", remoteMessage.getData().get("uri"));
        }
        if (!TextUtils.isEmpty(remoteMessage.getData().get("threadId"))) {
            intent.putExtra("threadId", remoteMessage.getData().get("threadId"));
        }
        // The current time, truncated to int, serves as the request code, giving each notification
        // its own PendingIntent. Without it, FLAG_UPDATE_CURRENT would overwrite the extras of an
        // earlier unopened notification. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_logo_96dp))
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String channelId = getString(R.string.notification_channel_id);
            String channelName = getString(R.string.notification_channel_description);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel(channelId) == null) {
                    //only attempt to create a new channel if it doesn't already exist.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.app_colorAccent));
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            // The notification object's hash serves as its id, so successive messages normally
            // appear as separate notifications instead of replacing one another.
            notificationManager.notify(notification.hashCode(), notification);
        }
    }
}
