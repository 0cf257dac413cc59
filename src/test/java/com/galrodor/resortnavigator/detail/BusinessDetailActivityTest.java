/*
 * Drives the business detail screen, opened by database path through the same action intent an
 * "open item" action builds, over the sample campground that is selected before each test. The
 * tests cover the always-open layout with its map and reserve buttons, favourites written under
 * the signed-in user together with the matching messaging topic, the special popup's three
 * behaviours, and listener cleanup for this screen and for the reservation detail screen. The
 * nested DatabaseRefs helper returns the store's reference so a test can change its data between
 * openings. Each change is followed by idle so that the next screen opened reads the new values.
 */
package com.galrodor.resortnavigator.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.facebook.drawee.view.SimpleDraweeView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BusinessDetailActivityTest {

    /**
     * Path of the store within the community data; open() and DatabaseRefs.store() both use it, so
     * changing it moves every test that works on the store.
     */
    private static final String STORE = "businesses/general-store";

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with freshly loaded data and the same
        // selected community.
        TestSupport.loadData();
        TestSupport.selectCommunity("sample-campground");
    }

    /** Opens the store as an "open item" action does: by its path, read from the database. */
    private ActivityController<BusinessDetailActivity> open() {
        Intent intent = ResortNavigatorUtils.getActionIntent("business", TestSupport.context(), STORE);
        ActivityController<BusinessDetailActivity> controller =
                Robolectric.buildActivity(BusinessDetailActivity.class, intent).setup();
        // Idling after setup lets the read by path finish, so callers get a screen that is already
        // filled in.
        TestSupport.idle();
        return controller;
    }

    private static DialogFragment special(BusinessDetailActivity detail) {
        // Returns null when no fragment with this tag is attached, which the popup test reads as
        // the special not being shown.
        return (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Special Dialog");
    }

    /**
     * A business open around the clock shows so instead of hours, its own header picture, a map
     * search by coordinates and a reserve button opening its booking page.
     */
    @Test
    public void alwaysOpenBusinessWithCoordinatesAndReservations() {
        Intent intent = ResortNavigatorUtils.getActionIntent("business", TestSupport.context(), "businesses/bike-rental");
        // This test opens bike-rental instead of the store, so it builds its own intent rather
        // than calling open().
        BusinessDetailActivity detail = Robolectric.buildActivity(BusinessDetailActivity.class, intent).setup().get();
        TestSupport.idle();
        assertEquals("Open 24/7", ((TextView) detail.findViewById(R.id.days)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.hours).getVisibility());
        // The header picture is a local drawable, addressed by the res:/ scheme followed by its
        // resource id.
        assertEquals("res:/" + R.drawable.vintage_recreation,
                ScreenSupport.imageUri((SimpleDraweeView) detail.findViewById(R.id.expandedImage)));

        View bar = detail.findViewById(R.id.button_bar);
        ScreenSupport.withText(bar, "Map").performClick();
        // Latitude and longitude form a single query joined by a comma and a space, encoded as
        // %2C+, so "44.0601, -121.3189" becomes "44.0601%2C+-121.3189".
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.0601%2C+-121.3189",
                shadowOf(detail).getNextStartedActivity().getDataString());
        ScreenSupport.withText(bar, "Reserve").performClick();
        Intent reserve = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reserve.getAction());
        assertEquals("https://example.com/pine-lake/bikes/reserve", reserve.getDataString());
    }

    /** A signed-in guest's favourite is stored, subscribes the business topic and is read back. */
    @Test
    public void favouriteSurvivesReopening() {
        String uid = TestSupport.signIn("dana@example.com", "Dana");
        // Sign-in comes before open() so that the screen is built for a signed-in user.
        BusinessDetailActivity detail = open().get();
        View favorites = detail.findViewById(R.id.favorite_bar);
        assertEquals(View.VISIBLE, favorites.getVisibility());
        ScreenSupport.withText(favorites, "Add Favorite").performClick();
        TestSupport.idle();

        // The favourite is stored as true under the user's detail-pages favourites, keyed by the
        // business id without its "businesses/" prefix, and the subscribed topic is that same id.
        assertEquals(Boolean.TRUE, TestSupport.read("users/" + uid + "/detail-pages/favorites/general-store").getValue());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("general-store"));

        // A second screen opened afterwards reads the stored favourite back and offers removal
        // instead.
        BusinessDetailActivity again = open().get();
        assertNotNull(ScreenSupport.find(again.findViewById(R.id.favorite_bar), "Remove Favorite"));

        ScreenSupport.withText(again.findViewById(R.id.favorite_bar), "Notifications").performClick();
        Intent messages = shadowOf(again).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), messages.getComponent().getClassName());
        // Notifications passes the business id to the messages screen as detailId.
        assertEquals("general-store", messages.getStringExtra("detailId"));
    }

    /** Popup behaviour 1 shows the special on the first visit only, 2 on every visit, 0 never. */
    @Test
    public void specialPopsUpOnceAlwaysOrNever() {
        // With the store's data as loaded, the special shows on the first opening, and its
        // description is loaded into the dialog's web view.
        BusinessDetailActivity first = open().get();
        WebView web = special(first).getView().findViewById(R.id.special_description_web_view);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("two for $10"));
        special(first).dismiss();
        // After the dismissal, a fresh opening shows no dialog, because this behaviour shows the
        // special only once.
        assertNull(special(open().get()));

        // With behaviour 2 the dialog is expected on each opening, so it is checked on two
        // openings in a row.
        DatabaseRefs.store().child("specialPopupBehavior").setValue(2);
        TestSupport.idle();
        assertNotNull(special(open().get()));
        assertNotNull(special(open().get()));

        DatabaseRefs.store().child("specialPopupBehavior").setValue(0);
        // A new description together with behaviour 0 still shows nothing, so changed content does
        // not bring the popup back.
        DatabaseRefs.store().child("specialDescription").setValue("<p>A new special</p>");
        TestSupport.idle();
        assertNull(special(open().get()));
    }

    /**
     * Detail screens read by path let go of the database when they close; a reservation removed
     * while shown leaves the screen as it was.
     */
    @Test
    public void closedDetailScreensLeaveNoListenersBehind() {
        // The count is taken before either screen opens, so a listener left behind by either one
        // shows up as a difference.
        int before = TestSupport.listeners();
        open().pause().stop().destroy();
        Intent intent = new Intent(TestSupport.context(), ReservationDetailActivity.class)
                .putExtra("itemDetailPath", "lodging/lakeside-cabin");
        ActivityController<ReservationDetailActivity> reservation =
                Robolectric.buildActivity(ReservationDetailActivity.class, intent).setup();
        TestSupport.idle();
        // The reservation's data is removed while the screen is shown; the title it already loaded
        // has to stay.
        FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child("lodging/lakeside-cabin").removeValue();
        TestSupport.idle();
        assertEquals("Cabin - Lakeside", reservation.get().getSupportActionBar().getTitle().toString());
        reservation.pause().stop().destroy();
        TestSupport.idle();
        assertEquals(before, TestSupport.listeners());
    }

    /**
     * Gives the store's reference under the selected community's location data through
     * FirebaseUtils, for the tests that rewrite the store's fields.
     */
    private static final class DatabaseRefs {
        static com.google.firebase.database.DatabaseReference store() {
            return FirebaseUtils.getDatabaseLocationRef(TestSupport.context()).child(STORE);
        }
    }
}
