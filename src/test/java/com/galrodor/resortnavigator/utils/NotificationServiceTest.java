/*
 * Sends Firebase data messages to NotificationService through Robolectric and checks the single
 * notification each one posts. Each test then opens the notification's tap intent as
 * MessagesActivity and checks what the messages list shows. The three cases are a message of the
 * selected community, a message of another community, and an app-wide message under system-data.
 * Each test loads the data, selects sample-campground and signs in before it delivers anything,
 * because the read flag and the switch of community are checked against that state.
 */
package com.galrodor.resortnavigator.utils;

import static com.galrodor.resortnavigator.ScreenSupport.shownRow;
import static com.galrodor.resortnavigator.ScreenSupport.shownTitles;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /** Delivers a data message to the service as the messaging service does; returns the tap. */
    private static Intent deliver(String... data) {
        // The data arrives as alternating key and value arguments. With an odd count, data[i + 1]
        // runs past the end and throws ArrayIndexOutOfBoundsException.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // startCommand(0, 1) hands the intent to the created service with no flags and start id 1,
        // the way a delivered message would be started.
        Robolectric.buildService(NotificationService.class, message).create().startCommand(0, 1);
        TestSupport.idle();
        List<Notification> posted = shadowOf((NotificationManager) TestSupport.context()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Each test delivers once, so exactly one notification must be posted; a second one would
        // mean the service posted twice for the same message.
        assertEquals(1, posted.size());
        // data[3] and data[5] are the title and body values, so callers must pass id, title and
        // body first and in that order. For example, "id", "-NmsgWelcome02", "title", "Welcome to
        // Pine Lake" puts the title at index 3.
        assertEquals(data[3], posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(data[5], posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is the one wrapped in the notification's PendingIntent, that is, what a
        // tap on it would start.
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    /** J13: a push message's notification opens the messages on that message, read and open. */
    @Test
    public void aPushMessagesNotificationOpensThatMessage() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
        // The uid returned here builds the path of this user's read flag below.
        String uid = TestSupport.signIn("guest@example.com", "Guest");

        Intent tap = deliver("id", "-NmsgWelcome02", "title", "Welcome to Pine Lake",
                "body", "Check-in is at the office by the gate.", "cLocationId", "sample-campground");
        assertEquals(MessagesActivity.class.getName(), tap.getComponent().getClassName());
        // The first tab's list must hold a row titled with the pushed message.
        View message = shownRow(tabList(ScreenSupport.<MessagesActivity>open(tap), 0), "Welcome to Pine Lake");
        // A visible body means the row was opened on arrival rather than left collapsed.
        assertEquals(View.VISIBLE, message.findViewById(R.id.list_body).getVisibility());
        // The read flag is kept per user and per community, under the message's push id.
        assertEquals(true, TestSupport.read("users/" + uid
                + "/campground-locations/sample-campground/messages/-NmsgWelcome02/read").getValue());
    }

    /** J13: a push message of another community switches to it before its messages open. */
    @Test
    public void aPushMessageOfAnotherCommunitySwitchesToItFirst() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
        TestSupport.signIn("guest@example.com", "Guest");
        Map<String, Object> pool = new HashMap<>();
        pool.put("title", "Pool heater fixed");
        pool.put("description", "The pool is warm again.");
        pool.put("deliveryTime", System.currentTimeMillis());
        // This message is written to river-resort before the push, while the pushed message
        // carries another id, -NmsgRiver002, that is not in the data.
        TestSupport.read("location-data/river-resort/messages").getRef().child("-NmsgRiver001").setValue(pool);
        TestSupport.idle();

        Intent tap = deliver("id", "-NmsgRiver002", "title", "Movie night", "body", "Movie on the lawn at 8.",
                "cLocationId", "river-resort");
        // The switch has already happened by the time deliver returns, before any screen is
        // opened.
        assertEquals("river-resort", FirebaseUtils.getCampgroundLocationId(TestSupport.context()));
        List<String> shown = shownTitles(tabList(ScreenSupport.<MessagesActivity>open(tap), 0));
        // The message just sent is shown from the push until the data holds it.
        assertTrue(shown.toString(), shown.contains("Pool heater fixed") && shown.contains("Movie night"));
    }

    /** J13: an app-wide push message opens the app-wide (system-data) messages. */
    @Test
    public void anAppWidePushMessageOpensTheAppWideMessages() {
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
        TestSupport.signIn("guest@example.com", "Guest");

        Intent tap = deliver("id", "-NmsgApp00001", "title", "New in the app: event reminders",
                "body", "Star an event and the app reminds you.", "cLocationId", "system-data");
        // A system-data location id gives a tap intent with messageRoot set, and the list then
        // shows the app-wide messages.
        assertTrue(tap.getBooleanExtra("messageRoot", false));
        List<String> shown = shownTitles(tabList(ScreenSupport.<MessagesActivity>open(tap), 0));
        // The list holds exactly this one title, so none of sample-campground's own messages are
        // listed on the app-wide screen.
        assertEquals(java.util.Arrays.asList("New in the app: event reminders"), shown);
    }
}
