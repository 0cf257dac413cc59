/*
 * Schedules and handles reminders asking the user to confirm a store delivery. setNotification
 * sets a wake-up alarm a store-defined number of minutes before a cart item's delivery time,
 * packing the order number, item title, confirmation phone, cart item index and community location
 * into the broadcast. When the alarm fires, onReceive reads that order from the user's database
 * branch. It posts a high-importance notification only if the indexed cart item still exists and
 * is unconfirmed, and tapping the notification opens OrderHistoryActivity with the same extras.
 */
package com.galrodor.resortnavigator.store;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StoreAlarmReceiver extends BroadcastReceiver {

    public StoreAlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String orderNumber = intent.getStringExtra("ORDER_NUMBER");
        final String storeItemTitle = intent.getStringExtra("STORE_ITEM_TITLE");
        final String storeItemConfirmationPhone = intent.getStringExtra("STORE_ITEM_CONFIRMATION_PHONE");
        final String cLocationId = intent.getStringExtra("COMMUNITY_LOCATION");
        // A missing index extra falls back to 0, the first cart item.
        final int cartItemIndex = intent.getIntExtra("CART_ITEM_INDEX", 0);

        // The community location and order number become path segments here, so the alarm intent
        // has to carry both.
        DatabaseReference orderRef = FirebaseUtils.getUserRef(context)
                .child("campground-locations")
                .child(cLocationId)
                .child("orders")
                .child(orderNumber);

        // Nothing is written back because doTransaction returns the data unchanged, so the call
        // serves to fetch the order's current server state, which onComplete then inspects.
        orderRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // The lookup uses the index captured when the alarm was set; if the snapshot
                    // is null or no item exists at that index, no reminder is shown.
                    if (dataSnapshot.hasChild("cartItems/" + cartItemIndex)) {
                        DataSnapshot cartItemSnapshot = dataSnapshot.child("cartItems/" + cartItemIndex);
                        CartItem cartItem = cartItemSnapshot.getValue(CartItem.class);

                        // Confirmed items need no reminder, so the notification is built only for
                        // items still unconfirmed.
                        if (cartItem != null && !cartItem.isConfirmed()) {

                            DateTimeFormatter fmt = DateTimeFormat.forPattern(context.getString(R.string.default_time_format));

                            Intent activityIntent = new Intent(context, OrderHistoryActivity.class);
                            activityIntent.putExtra("ORDER_NUMBER", orderNumber);
                            activityIntent.putExtra("STORE_ITEM_TITLE", storeItemTitle);
                            activityIntent.putExtra("STORE_ITEM_CONFIRMATION_PHONE", storeItemConfirmationPhone);
                            activityIntent.putExtra("CART_ITEM_INDEX", cartItemIndex);
                            activityIntent.putExtra("COMMUNITY_LOCATION", cLocationId);

                            StyleUtils.debugText("Sending Notificaiton", "set");

                            // Using the current time as request code gives each reminder its own
                            // PendingIntent, so one reminder's extras do not overwrite another's.
                            PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // The delivery time is rendered with the app's default time pattern
                            // taken from resources.
                            String notificationMessage = storeItemTitle + " delivery scheduled for "
                                    + fmt.print(cartItem.getDeliveryTime()) + " has not been confirmed.";

                            sendNotification(context, pIntent, notificationMessage);

                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the reminder on the app's channel and posts it. On Android O and later the channel is
     * created first when absent, since a notification posted to a missing channel is not shown.
     */
    private void sendNotification(Context context, PendingIntent pIntent, String contentText) {
        Notification notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.app_logo_notification_bar)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(context, R.color.app_colorAccent))
                .setShowWhen(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle("Order Not Verified")
                .setContentText(contentText)
                .setContentIntent(pIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String notificationChannelId = context.getString(R.string.notification_channel_id);
            String notificationChannelDescription = context.getString(R.string.notification_channel_description);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create notification channel.  The channel will not be created if it already exists.
                NotificationChannel notificationChannel;
                if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
                    // Configure the notification channel.
                    notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelDescription, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setLightColor(R.color.app_colorAccent);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            // The notification object's hash code serves as its id, so each post does not reuse
            // one fixed id.
            notificationManager.notify(notification.hashCode(), notification);
        }
    }

    /**
     * A later call for the same community, order and cart item replaces that item's pending alarm,
     * because the PendingIntent matches and AlarmManager.set drops the earlier alarm.
     */
    public static void setNotification(CartItem cartItem, StoreItem storeItem, Context context, String orderNumber, int cartItemIndex, String cLocationId) {

        long deliveryTimeMillis = cartItem.getDeliveryTime();
        // The request code names the community, order and cart item, so items delivered at the
        // same time each keep their own PendingIntent; FLAG_UPDATE_CURRENT only refreshes the
        // extras of the same item's alarm.
        int intentId = (cLocationId + "|" + orderNumber + "|" + cartItemIndex).hashCode();

        // Set the alarm to start at a particular time
        int preDeliveryConfirmMins = storeItem.getPreDeliveryConfirmationMinutes();
        // Items with zero or negative confirmation minutes get no alarm at all.
        if (preDeliveryConfirmMins > 0) {
            // For example, 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms before the delivery
            // time.
            long confirmationTimeMillis = deliveryTimeMillis - (preDeliveryConfirmMins * 60 * 1000);

            Intent intent = new Intent(context, StoreAlarmReceiver.class);
            intent.putExtra("ORDER_NUMBER", orderNumber);
            intent.putExtra("STORE_ITEM_TITLE", storeItem.getTitle());
            intent.putExtra("STORE_ITEM_CONFIRMATION_PHONE", storeItem.getPreDeliveryConfirmationPhone());
            intent.putExtra("CART_ITEM_INDEX", cartItemIndex);
            intent.putExtra("COMMUNITY_LOCATION", cLocationId);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                PendingIntent alarmIntent = PendingIntent
                        .getBroadcast(context, intentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC_WAKEUP takes wall-clock milliseconds and wakes the device, but set is
                // inexact on newer Android versions, so the reminder may arrive somewhat after the
                // computed time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, confirmationTimeMillis, alarmIntent);
            }
        }
    }
}
