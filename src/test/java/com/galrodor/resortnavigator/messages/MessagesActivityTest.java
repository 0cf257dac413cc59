package com.galrodor.resortnavigator.messages;

import static com.galrodor.resortnavigator.ScreenSupport.shownRow;
import static com.galrodor.resortnavigator.ScreenSupport.shownTitles;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    /**
     * J12: messages of the user's topics show, others and expired ones don't; tapping a header
     * marks the message read and opens it with its buttons.
     */
    @Test
    public void messagesShowAsTheUsersTopicsSayAndATapMarksOneReadAndOpensIt() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        String uid = TestSupport.signIn("guest@example.com", "Guest");

        MessagesActivity messages = ScreenSupport.open(ScreenSupport.menuIntent("messages", location));
        assertEquals(new HashSet<>(Arrays.asList("Welcome to Pine Lake", "Free s'mores kit")),
                new HashSet<>(shownTitles(tabList(messages, 0))));

        TestSupport.read("location-data/sample-campground/messages-config/topics/seasonal-sites/users")
                .getRef().child(uid).setValue(true);
        TestSupport.idle();
        MessagesActivity inGroup = ScreenSupport.open(ScreenSupport.menuIntent("messages", location));
        RecyclerView rows = tabList(inGroup, 0);
        assertEquals(new HashSet<>(Arrays.asList("Welcome to Pine Lake", "Free s'mores kit",
                "Water shut-off for seasonal sites")), new HashSet<>(shownTitles(rows)));

        View welcome = shownRow(rows, "Welcome to Pine Lake");
        assertEquals(View.GONE, welcome.findViewById(R.id.list_body).getVisibility());
        welcome.findViewById(R.id.list_header).performClick();
        TestSupport.idle();
        assertEquals(true, TestSupport.read("users/" + uid
                + "/campground-locations/sample-campground/messages/-NmsgWelcome02/read").getValue());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.list_body).getVisibility());
        assertEquals("Check-in is at the office by the gate. Quiet hours start at 10 pm.",
                ((TextView) welcome.findViewById(R.id.description)).getText().toString());
        LinearLayout buttons = welcome.findViewById(R.id.button_layout);
        assertEquals(1, buttons.getChildCount());
        buttons.getChildAt(0).performClick();
        Intent opened = shadowOf(inGroup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/pine-lake", opened.getDataString());
    }

    /** J12: the giveaways item lists only the giveaways. */
    @Test
    public void theGiveawaysItemListsOnlyGiveaways() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        TestSupport.signIn("guest@example.com", "Guest");

        MessagesActivity giveaways = ScreenSupport.open(ScreenSupport.menuIntent("giveaways", location));
        assertEquals(Arrays.asList("Free s'mores kit"), shownTitles(tabList(giveaways, 0)));
    }

    /**
     * J12: the private tab shows the user's thread as chat bubbles, marks the messages sent to
     * the user seen, and a reply is written into the thread and shown there.
     */
    @Test
    public void aReplyInAPrivateThreadIsWrittenToTheThreadAndShown() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        String uid = TestSupport.signIn("guest@example.com", "Guest");
        DatabaseReference userWritten = TestSupport.read("user-written/sample-campground").getRef();
        userWritten.child("message-threads").child(uid).child("-NthrGate0001")
                .setValue(message("Gate code", "Your gate code is 4455.", "office-staff", uid, true));
        DatabaseReference thread = userWritten.child("messages/office-staff").child(uid).child("-NthrGate0001");
        thread.child("-NthrMsg00001").setValue(message("Gate code", "Your gate code is 4455.", "office-staff", uid, true));
        thread.child("-NthrMsg00002").setValue(message(null, "Does it work at night too?", uid, "office-staff", true));
        thread.child("-NthrMsg00003").setValue(message(null, "Yes, all night.", "office-staff", uid, false));
        TestSupport.idle();

        MessagesActivity messages = ScreenSupport.open(ScreenSupport.menuIntent("messages", location));
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tabs).getVisibility());
        View row = shownRow(tabList(messages, 1), "Gate code");
        row.findViewById(R.id.list_header).performClick();
        TestSupport.idle();

        LinearLayout chat = row.findViewById(R.id.chat_messages);
        assertEquals(2, chat.getChildCount());
        assertEquals(true, TestSupport.read("user-written/sample-campground/messages/office-staff/" + uid
                + "/-NthrGate0001/-NthrMsg00003/toUserSeen").getValue());

        ((EditText) row.findViewById(R.id.chat_response)).setText("Thanks!");
        row.findViewById(R.id.chat_submit_response).performClick();
        TestSupport.idle();

        DataSnapshot stored = TestSupport.read("user-written/sample-campground/messages/office-staff/" + uid
                + "/-NthrGate0001");
        assertEquals(4, stored.getChildrenCount());
        DataSnapshot reply = null;
        for (DataSnapshot child : stored.getChildren()) {
            reply = child;
        }
        assertEquals("Thanks!", reply.child("description").getValue());
        assertEquals(uid, reply.child("fromUser").getValue());
        assertEquals("office-staff", reply.child("toUser").getValue());
        assertEquals(true, reply.child("needsSentViaCF").getValue());
        assertEquals(3, chat.getChildCount());
        LinearLayout last = (LinearLayout) chat.getChildAt(2);
        assertEquals("Thanks!", ((TextView) last.getChildAt(0)).getText().toString());
    }

    private static Map<String, Object> message(String title, String text, String from, String to, boolean seen) {
        Map<String, Object> message = new HashMap<>();
        message.put("title", title);
        message.put("description", text);
        message.put("fromUser", from);
        message.put("toUser", to);
        message.put("creator", from);
        message.put("toUserSeen", seen);
        return message;
    }
}
