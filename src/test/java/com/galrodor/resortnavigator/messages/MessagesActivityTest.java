/*
 * Checks the messages screen and its adapter. Group messages show only for the user's topics, and
 * tapping a header marks a message read and opens it. The private tab shows a thread with the
 * office as chat bubbles and writes a reply into that thread. Both pages drop their listeners when
 * the screen closes. Adapter tests check that a recycled row follows only its own read flag and
 * that a QR message opens for staff who can scan. Each test loads data, selects the sample
 * campground and signs in itself. The helpers build an adapter over keys m0, m1 and so on, and
 * write a three-message private thread.
 */
package com.galrodor.resortnavigator.messages;

import static com.galrodor.resortnavigator.ScreenSupport.shownRow;
import static com.galrodor.resortnavigator.ScreenSupport.shownTitles;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Message;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
        // Compared as sets, so the order the messages are shown in does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Welcome to Pine Lake", "Free s'mores kit")),
                new HashSet<>(shownTitles(tabList(messages, 0))));

        // Adding the user to the seasonal-sites topic makes that topic's message visible on a
        // newly opened screen.
        TestSupport.read("location-data/sample-campground/messages-config/topics/seasonal-sites/users")
                .getRef().child(uid).setValue(true);
        TestSupport.idle();
        MessagesActivity inGroup = ScreenSupport.open(ScreenSupport.menuIntent("messages", location));
        RecyclerView rows = tabList(inGroup, 0);
        assertEquals(new HashSet<>(Arrays.asList("Welcome to Pine Lake", "Free s'mores kit",
                "Water shut-off for seasonal sites")), new HashSet<>(shownTitles(rows)));

        View welcome = shownRow(rows, "Welcome to Pine Lake");
        // The body stays hidden until the header is tapped.
        assertEquals(View.GONE, welcome.findViewById(R.id.list_body).getVisibility());
        welcome.findViewById(R.id.list_header).performClick();
        TestSupport.idle();
        // The tap stores a read flag under the user's own copy of the message, keyed by the
        // message id.
        assertEquals(true, TestSupport.read("users/" + uid
                + "/campground-locations/sample-campground/messages/-NmsgWelcome02/read").getValue());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.list_body).getVisibility());
        assertEquals("Check-in is at the office by the gate. Quiet hours start at 10 pm.",
                ((TextView) welcome.findViewById(R.id.description)).getText().toString());
        LinearLayout buttons = welcome.findViewById(R.id.button_layout);
        // This message has exactly one button, and tapping it starts a view intent for the
        // community's web address.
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
        // A list compare, so the giveaways page must hold exactly this one message.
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
        writeThread(uid);

        MessagesActivity messages = ScreenSupport.open(ScreenSupport.menuIntent("messages", location));
        // The private thread makes the tabs visible. Tab 1 is the private page.
        assertEquals(View.VISIBLE, messages.findViewById(R.id.tabs).getVisibility());
        View row = shownRow(tabList(messages, 1), "Gate code");
        row.findViewById(R.id.list_header).performClick();
        TestSupport.idle();

        LinearLayout chat = row.findViewById(R.id.chat_messages);
        assertEquals(2, chat.getChildCount());
        // The office's answer was written with toUserSeen false. Opening the thread sets it to
        // true.
        assertEquals(true, TestSupport.read("user-written/sample-campground/messages/office-staff/" + uid
                + "/-NthrGate0001/-NthrMsg00003/toUserSeen").getValue());

        ((EditText) row.findViewById(R.id.chat_response)).setText("Thanks!");
        row.findViewById(R.id.chat_submit_response).performClick();
        TestSupport.idle();

        DataSnapshot stored = TestSupport.read("user-written/sample-campground/messages/office-staff/" + uid
                + "/-NthrGate0001");
        // Three messages were written and the reply adds a fourth.
        assertEquals(4, stored.getChildrenCount());
        DataSnapshot reply = null;
        // Keeps the last child in the snapshot's order, so the test relies on the reply's key
        // sorting after the three written keys.
        for (DataSnapshot child : stored.getChildren()) {
            reply = child;
        }
        assertEquals("Thanks!", reply.child("description").getValue());
        assertEquals(uid, reply.child("fromUser").getValue());
        assertEquals("office-staff", reply.child("toUser").getValue());
        // The reply is flagged "needsSentViaCF".
        assertEquals(true, reply.child("needsSentViaCF").getValue());
        assertEquals(3, chat.getChildCount());
        // The new bubble is the third child of the chat, and its first child holds the reply text.
        LinearLayout last = (LinearLayout) chat.getChildAt(2);
        assertEquals("Thanks!", ((TextView) last.getChildAt(0)).getText().toString());
    }

    /** Both pages drop their listeners, and their rows' ones, when the screen closes; a thread opened again keeps one. */
    @Test
    public void messagesPagesReleaseTheirListenersWhenClosed() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        writeThread(TestSupport.signIn("guest@example.com", "Guest"));
        int before = TestSupport.listeners();

        ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class,
                ScreenSupport.menuIntent("messages", location)).setup();
        // Builds the first page so that its listeners are counted too.
        tabList(screen.get(), 0);
        View header = shownRow(tabList(screen.get(), 1), "Gate code").findViewById(R.id.list_header);
        header.performClick();
        TestSupport.idle();
        // The count is taken with the thread open. Two more taps close it and open it again, and
        // the count must come back to this value.
        int open = TestSupport.listeners();
        header.performClick();
        header.performClick();
        TestSupport.idle();
        assertEquals(open, TestSupport.listeners());

        screen.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }

    /** A recycled row takes its title colour from its own message's read flag only. */
    @Test
    public void aRecycledRowFollowsOnlyItsOwnReadFlag() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        String uid = TestSupport.signIn("guest@example.com", "Guest");
        // unread titles in yellow, read ones in white
        TestSupport.prefs().edit().putInt("colorHighlightedText", Color.YELLOW).apply();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessagesAdapter adapter = adapter(host, location, null, note("First"), note("Second"));
        // One holder bound first to position 0 and then to position 1 stands in for a row that the
        // list reuses.
        MessagesAdapter.MyHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(holder, 0);
        TestSupport.idle();
        adapter.onBindViewHolder(holder, 1);
        TestSupport.idle();
        // Marks m0 read after the holder has moved on to m1. The holder must keep m1's unread
        // yellow instead of reacting to m0's flag.
        TestSupport.read("users/" + uid + "/campground-locations/sample-campground/messages/m0").getRef()
                .child("read").setValue(true);
        TestSupport.idle();
        assertEquals(Color.YELLOW, holder.titleTextView.getCurrentTextColor());
    }

    /** Staff who can scan open a QR message before the rewards config arrives, and one with no effective time. */
    @Test
    public void aQrMessageOpensForStaffBeforeTheConfigAndWithoutAnEffectiveTime() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        TestSupport.signIn("ranger@example.com", "Rita Ranger");
        // The scan flag that staff sign-in stores. Without it, the scanner image is not expected
        // to show.
        TestSupport.prefs().edit().putBoolean("canScan", true).apply();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Message qr = note("Gate pass");
        qr.setDisplayQR(true);
        MessagesAdapter adapter = adapter(host, location, "m0", qr);
        MessagesAdapter.MyHolder holder = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        // The first bind runs before idling, which is before the rewards config arrives. The
        // second bind after idling must still show the scanner.
        adapter.onBindViewHolder(holder, 0);
        TestSupport.idle();
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.scannerImageView.getVisibility());
    }

    /** A messages-page adapter over these messages (keys m0, m1, ...), the one with this key open. */
    private static MessagesAdapter adapter(Activity host, CampgroundLocation location, String openKey,
                                           Message... messages) {
        // A LinkedHashMap keeps insertion order, so key "m" + i stays at adapter position i and
        // matches the key list passed to the constructor.
        LinkedHashMap<String, Message> map = new LinkedHashMap<>();
        for (int i = 0; i < messages.length; i++) {
            map.put("m" + i, messages[i]);
        }
        // The only topic is "all"; the remaining arguments are passed as shown.
        return new MessagesAdapter(host, map, "messages", openKey, location, Collections.singleton("all"),
                new RecyclerView(host), new ArrayList<>(map.keySet()), false, null);
    }

    /** A message for all guests with this title and no dates. */
    private static Message note(String title) {
        Message message = new Message();
        message.setTitle(title);
        // No topics, dates or buttons are set, only a title and a description derived from it.
        message.setDescription("About " + title);
        return message;
    }

    /** The user's private thread with the office: the opening message, a reply and an unseen answer. */
    private static void writeThread(String uid) {
        DatabaseReference userWritten = TestSupport.read("user-written/sample-campground").getRef();
        // The thread's header entry goes under "message-threads" for the user, and its messages go
        // under "messages/office-staff" for the user with the same thread key.
        userWritten.child("message-threads").child(uid).child("-NthrGate0001")
                .setValue(message("Gate code", "Your gate code is 4455.", "office-staff", uid, true));
        DatabaseReference thread = userWritten.child("messages/office-staff").child(uid).child("-NthrGate0001");
        thread.child("-NthrMsg00001").setValue(message("Gate code", "Your gate code is 4455.", "office-staff", uid, true));
        // The user's question swaps the sender and the recipient. Only the office's last answer is
        // left unseen.
        thread.child("-NthrMsg00002").setValue(message(null, "Does it work at night too?", uid, "office-staff", true));
        thread.child("-NthrMsg00003").setValue(message(null, "Yes, all night.", "office-staff", uid, false));
        TestSupport.idle();
    }

    /**
     * HashMap accepts a null title, which the replies use. "creator" is always set to the sender.
     */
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
