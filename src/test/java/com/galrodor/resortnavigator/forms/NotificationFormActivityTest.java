/*
 * Tests the staff message form. The test loads data, picks the sample community, signs in, marks
 * the prefs as admin and opens the form through the staff menu's item. It then checks
 * required-field validation and the record stored under the community's messages, found by title
 * through a scan. Afterwards a guest is signed in and the message screens reached from the menu
 * must list the message on their first tab.
 */
package com.galrodor.resortnavigator.forms;

import static com.galrodor.resortnavigator.ScreenSupport.choose;
import static com.galrodor.resortnavigator.ScreenSupport.shownTitles;
import static com.galrodor.resortnavigator.ScreenSupport.submit;
import static com.galrodor.resortnavigator.ScreenSupport.tabList;
import static com.galrodor.resortnavigator.ScreenSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationFormActivityTest {

    /** The staff member's form, opened from the staff menu's item. */
    private static NotificationFormActivity openForm(CampgroundLocation location) {
        // commit writes the flag synchronously, so it is in place before the form is opened on the
        // next line.
        TestSupport.prefs().edit()
                .putBoolean("isAdmin", true).commit();
        return ScreenSupport.open(ScreenSupport.menuItemIntent("staff-menu", "01", location));
    }

    /** The community's message with this title (null when there is none). */
    private static DataSnapshot stored(String title) {
        // Scans every message in key order and returns the first whose title matches, so with
        // duplicate titles the lowest key wins. Calling equals on the argument means a message
        // with no title is skipped rather than failing, but the argument itself must not be null.
        for (DataSnapshot message : TestSupport.read("location-data/sample-campground/messages").getChildren()) {
            if (title.equals(message.child("title").getValue())) {
                return message;
            }
        }
        return null;
    }

    /** J14: required fields are checked; a message to "All" is stored and a guest sees it. */
    @Test
    public void staffSendAMessageToAllAndAGuestSeesIt() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        String staff = TestSupport.signIn("office@example.com", "Office");
        NotificationFormActivity form = openForm(location);

        type(form, "Title", "Pancakes moved");
        // Only Title is filled: Description, Type and User Group are still blank, so the submit is
        // refused. The null lookup below confirms nothing was written.
        submit(form, "Submit");
        assertEquals("Please fill in the required fields", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(stored("Pancakes moved"));

        type(form, "Description", "Sunday's pancake breakfast is at the pavilion.");
        choose(form, "Type", 0); // Activities
        choose(form, "User Group", 0); // All
        submit(form, "Submit");
        assertTrue(form.isFinishing());
        DataSnapshot sent = stored("Pancakes moved");
        assertEquals("Pancakes moved", sent.child("title").getValue());
        // The first Type option is stored as the lowercase key, not as the label shown in the
        // form.
        assertEquals("activities", sent.child("category").getValue());
        assertEquals("all", sent.child("userGroup").getValue());
        assertEquals(staff, sent.child("creator").getValue());
        assertEquals(true, sent.child("needsSentViaCF").getValue());
        // A message sent without an end time stores 0 here rather than omitting the child.
        assertEquals(0L, sent.child("endTime").getValue());

        // Switches the current user to a guest. The messages screen is then opened through its
        // menu intent, as a guest would reach it.
        TestSupport.signIn("guest@example.com", "Guest");
        MessagesActivity messages = ScreenSupport.open(ScreenSupport.menuIntent("messages", location));
        assertTrue(shownTitles(tabList(messages, 0)).contains("Pancakes moved"));
    }

    /**
     * J14: the "Current Guests" group is the topic every guest's list holds, and a giveaway type
     * puts the message in the giveaways list.
     */
    @Test
    public void aGiveawayForCurrentGuestsShowsInTheirMessagesAndGiveaways() {
        TestSupport.loadData();
        CampgroundLocation location = TestSupport.selectCommunity("sample-campground");
        TestSupport.signIn("office@example.com", "Office");
        NotificationFormActivity form = openForm(location);
        type(form, "Title", "Free firewood");
        type(form, "Description", "One bundle per site at the store today.");
        choose(form, "Type", 2); // Promotions, a giveaway type
        choose(form, "User Group", 1); // Current Guests
        submit(form, "Submit");
        assertEquals("currentGuest", stored("Free firewood").child("userGroup").getValue());
        // The giveaway flag comes from the chosen Type alone; nothing else on the form sets it.
        assertEquals(true, stored("Free firewood").child("giveaway").getValue());

        TestSupport.signIn("guest@example.com", "Guest");
        // The same message must appear on the first tab of both the messages and the giveaways
        // screens. The failure text names the menu and the titles it showed.
        for (String menuId : new String[]{"messages", "giveaways"}) {
            MessagesActivity messages = ScreenSupport.open(ScreenSupport.menuIntent(menuId, location));
            List<String> shown = shownTitles(tabList(messages, 0));
            assertTrue(menuId + " " + shown, shown.contains("Free firewood"));
        }
    }
}
