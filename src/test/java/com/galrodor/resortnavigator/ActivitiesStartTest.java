/*
 * Starts each listed screen once under Robolectric, one case per {name, Caller} pair from
 * screens(). setUp loads the sample data, merges DATA into the database by path, selects the
 * community, signs a user in and stores one booking for that user. The test builds the start
 * intent from a plain host activity and starts the class that intent names. If the screen asked
 * for a scan, the test answers it. It then checks that the screen finishes exactly when its name
 * is in FINISHING, and shows form rows exactly when its name is in FORMS. The helpers at the end
 * build the intents and models from JSON and from the loaded data.
 */
package com.galrodor.resortnavigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.AuthUI;
import com.galrodor.resortnavigator.activity.TakePictureActivity;
import com.galrodor.resortnavigator.delivery.CampsiteDeliveryDetailActivity;
import com.galrodor.resortnavigator.events.EventRSVPActivity;
import com.galrodor.resortnavigator.hunts.HuntDetailActivity;
import com.galrodor.resortnavigator.hunts.HuntGradingActivity;
import com.galrodor.resortnavigator.hunts.StepList;
import com.galrodor.resortnavigator.locations.ESPLocationSelector;
import com.galrodor.resortnavigator.locations.LocationSelector;
import com.galrodor.resortnavigator.mainmenu.SettingsActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampsiteDelivery;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.HuntSubmission;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.model.Reservation;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.rewards.EventScanActivity;
import com.galrodor.resortnavigator.rewards.RewardsListActivity;
import com.galrodor.resortnavigator.store.CheckoutActivity;
import com.galrodor.resortnavigator.store.StoreDetailActivity;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.ixnevia.formmaster.adapter.FormAdapter;

/**
 * Issue 4: every activity in the manifest starts, with the sample data loaded and a community
 * selected, from the intent its real caller builds, without an exception. The data a screen needs
 * beyond the sample is written here, as small as it can be.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivitiesStartTest {

    /** Builds the intent the screen's caller starts, from a host screen. */
    interface Caller {
        /**
         * Declared to throw Exception so a lambda can call Class.forName and other checked calls.
         * The returned intent must name a component, because the test reads its class name.
         */
        Intent start(Activity host) throws Exception;
    }

    /**
     * Prefix for this community's records. DATA keys and read() paths are joined to it, so it must
     * agree with the community id that setUp selects.
     */
    private static final String LOC = "location-data/sample-campground/";
    // Other areas' records, as small as the screens read them, by path below the app's root
    private static final String DATA = "{"
            + "'campground-locations/sample-campground/description': 'Lakeside sites under the pines.',"
            + "'rewards': {'config': {'allowScan': {'purchase': true, 'redeem': true}, 'eventPoints': 10},"
            + "  'earn': {'camp-store': {'id': 'camp-store', 'title': 'Camp Store', 'type': 'purchase', 'points': 1}},"
            + "  'redeem': {'mug': {'id': 'mug', 'title': 'Camp Mug', 'points': 100}}},"
            + "'" + LOC + "config/payments': {'billToSite': {'enabled': true}, 'billToCOD': {'enabled': true}},"
            + "'" + LOC + "locations': {'pavilion': {'title': 'Pavilion'}},"
            + "'" + LOC + "events-resort': {'1800000000000': {'title': 'Pancake Breakfast', 'type': 'resort', 'description': 'Hot off the griddle.',"
            + "  'startDate': 1800000000000, 'endDateDuration': 3600000, 'resortLocationId': 'pavilion', 'rsvpRequest': true}},"
            + "'" + LOC + "hunts': {'lake-hunt': {'title': 'Lake Hunt', 'listed': true, 'steps': ["
            + "  {'key': 'dock', 'title': 'The Dock', 'type': 'answer', 'clue': 'Where boats tie up', 'answer': 'dock'}]}},"
            + "'" + LOC + "store': {'firewood': {'key': 'firewood', 'title': 'Firewood Bundle', 'description': 'Dry pine.',"
            + "  'callOnly': false, 'always': false, 'rateDescription': 'Size', 'rates': [{'title': 'Bundle', 'rate': 8.5}]}},"
            + "'" + LOC + "store-general': {'01': {'id': 'firewood'}},"
            + "'" + LOC + "deliveries': {'ice': {'title': 'Ice Delivery', 'description': 'To your site.', 'rates': [{'title': 'Bag', 'rate': 4}]}},"
            + "'" + LOC + "reservations': {'cabin': {'title': 'Lakeside Cabin', 'description': 'Sleeps four.', 'type': 'cabin', 'sleeps': 4}},"
            + "'" + LOC + "businesses': {'bait-shop': {'title': 'Bait Shop', 'description': 'Worms and tackle.', 'phone': '5415550111'}},"
            + "'" + LOC + "searchablemap-detail': {'park': {'title': 'Park Map'}},"
            + "'" + LOC + "bookings': {'kayak': {'title': 'Kayak Rental', 'path': 'https://example.com/kayak'}}"
            + "}";
    // A booking the guest made, under user-written/<loc>/bookings/<uid>/<id>
    private static final String BOOKING = "{'id': 1234, 'type': 'Kayak Rental', 'date': 'July 14, 2027',"
            + " 'time': '10:00am', 'datetime': '2027-07-14T10:00:00-0700', 'duration': '60',"
            + " 'bookingKey': 'kayak', 'itemDetailPath': 'businesses/bait-shop', 'itemType': 'business'}";

    /**
     * "{0}" names each case by its first element, the screen name. The test also looks that name
     * up in FINISHING and FORMS, so the names there must match these exactly.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is {name, Caller} and goes to the constructor in that order. Callers run inside
        // the test, after setUp, so they can read the data loaded there, and a Caller that throws
        // fails only its own case. Most rows use menu() for a grid tile, action() for an action
        // key, or a direct intent carrying the extras the screen reads.
        return Arrays.asList(new Object[][]{
                {"LocationSelector", (Caller) host -> new Intent(host, LocationSelector.class)},
                {"ESPLocationSelector", (Caller) host -> new Intent(host, ESPLocationSelector.class)},
                {"GridMenuActivity", (Caller) host -> new Intent(host, GridMenuActivity.class)
                        .putExtra("currentLocationParcel", ResortNavigatorUtils.getCampgroundLocation(host))},
                {"GridMenuActivity staff", (Caller) host -> new Intent(host, GridMenuActivity.class)
                        .putExtra("gridDbContext", "staff-menu")},
                {"item-detail", menu("{type: 'item-detail', id: 'info', name: 'About'}")},
                {"business-detail", action("business", "businesses/bait-shop")},
                {"business-listing", menu("{type: 'business-listing', id: 'businesses', name: 'Local'}")},
                {"reservation", action("reservation", "reservations/cabin")},
                {"reservations", menu("{type: 'reservations', id: 'reservations', name: 'Stay'}")},
                {"reservations.ReservationDetailActivity", (Caller) host -> new Intent(host,
                        Class.forName(host.getString(R.string.activity_reservation_detail)))
                        .putExtra("itemDetailParcelable", read("reservations/cabin", Reservation.class))
                        .putExtra("itemType", "reservation").putExtra("ReservationTab", "reservations")},
                {"acuityBooking", action("acuityBooking", "1234")},
                {"booking", action("booking", "kayak")},
                {"TakePictureActivity", (Caller) host -> new Intent(host, TakePictureActivity.class)
                        .putExtra("shareText", "Found it #pinelake").putExtra("title", "The Dock")
                        .putExtra("firebaseDbPath", "user-written/sample-campground/hunts/lake-hunt/"
                                + FirebaseAuth.getInstance().getUid() + "/dock/drawable")
                        .putExtra("firebaseStoragePath", "user-written/sample-campground/hunts/lake-hunt")
                        .putExtra("phonePath", "scavengerhunts")
                        .putExtra("fileName", "dock" + FirebaseAuth.getInstance().getUid())},
                {"AuthUIActivity", (Caller) host -> new Intent(host, AuthUIActivity.class)},
                {"AuthUIActivity signout", (Caller) host -> new Intent(host, AuthUIActivity.class)
                        .putExtra("signout", true)},
                {"SignInActivity", (Caller) host -> AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.EmailBuilder().build()))
                        .build()},
                {"contacts", menu("{type: 'contacts', id: 'contacts', name: 'Contacts'}")},
                {"services", menu("{type: 'services', id: 'services', name: 'Services'}")},
                {"recreation", menu("{type: 'recreation', id: 'recreation', name: 'Recreation'}")},
                {"dining", menu("{type: 'dining', id: 'dining', name: 'Dining'}")},
                {"simple", menu("{type: 'simple', id: 'faq', name: 'FAQ'}")},
                {"regulations", menu("{type: 'regulations', id: 'regulations', name: 'Rules'}")},
                {"deliveries", menu("{type: 'deliveries', id: 'deliveries', name: 'Deliveries'}")},
                {"CampsiteDeliveryDetailActivity", (Caller) host -> new Intent(host, CampsiteDeliveryDetailActivity.class)
                        .putExtra("com.galrodor.resortnavigator.model.CampsiteDelivery",
                                read("deliveries/ice", CampsiteDelivery.class))},
                {"events", menu("{type: 'events', id: 'events', name: 'Events',"
                        + " tabs: [{id: 'resort', title: 'Resort'}, {id: 'local', title: 'Local'}]}")},
                {"event", action("event", "events-resort/1800000000000")},
                {"EventRSVPActivity", (Caller) host -> new Intent(host, EventRSVPActivity.class)
                        .putExtra("event", read("events-resort/1800000000000", Event.class))
                        .putExtra("campgroundLocation", read("locations/pavilion", Location.class))},
                {"agenda", menu("{type: 'agenda', id: 'agenda', name: 'Agenda'}")},
                {"NewEventFormActivity", (Caller) host -> new Intent(host,
                        Class.forName(host.getString(R.string.activity_new_event_form)))
                        .putExtra("userCreatedEventTab1", true).putExtra("userCreatedEventTab2", false)
                        .putParcelableArrayListExtra("itemTabs", new ArrayList<>(item("{tabs: [{id: 'resort',"
                                + " title: 'Resort'}, {id: 'local', title: 'Local'}]}").getTabs()))},
                {"notification-form", menu("{type: 'notification-form', id: 'notification-form', name: 'Notify'}")},
                {"form", menu("{type: 'form', id: 'feedback', uniqueId: 'guest-feedback', name: 'Feedback'}")},
                {"messages", menu("{type: 'messages', id: 'messages', name: 'Messages'}")},
                {"maps", menu("{type: 'maps', id: 'maps', name: 'Maps'}")},
                {"searchablemap-listing", menu("{type: 'searchablemap-listing', id: 'searchablemap', name: 'Maps'}")},
                {"searchablemap", action("searchablemap", "park")},
                {"store", menu("{type: 'store', id: 'store', uniqueId: 'store-general', name: 'Store'}")},
                {"StoreDetailActivity", (Caller) host -> new Intent(host, StoreDetailActivity.class)
                        .putExtra("itemDetailParcelable", read("store/firewood", StoreItem.class))},
                {"cart", menu("{type: 'cart', id: 'cart', name: 'Cart'}")},
                {"CheckoutActivity", (Caller) host -> new Intent(host, CheckoutActivity.class)
                        .putExtra("cartTotal", 8.5).putExtra("cartDeliveryFee", 0.0)},
                {"orders", menu("{type: 'orders', id: 'orders', name: 'Orders'}")},
                {"hunts", menu("{type: 'hunts', id: 'hunts', uniqueId: 'hunts', name: 'Hunts'}")},
                {"HuntDetailActivity", (Caller) host -> new Intent(host, HuntDetailActivity.class)
                        .putExtra("itemDetailParcelable", hunt()).putExtra("itemType", "hunt")},
                {"StepList", (Caller) host -> new Intent(host, StepList.class)
                        .putStringArrayListExtra("submissionKeys", new ArrayList<String>())
                        .putParcelableArrayListExtra("submissionValues", new ArrayList<HuntSubmission>())
                        .putExtra("itemDetailParcelable", hunt())},
                {"StepDetailActivity", (Caller) host -> {
                    // The step screen is opened as StepList opens it, for step index 0 of the
                    // hunt, and the intent this records on the host is captured below.
                    StepList.openActivity(0, hunt(), host, null);
                    // getNextStartedActivity returns the recorded intent and removes it. If
                    // nothing was started, it returns null and the test fails at getComponent.
                    return shadowOf(host).getNextStartedActivity();
                }},
                {"HuntGradingActivity", (Caller) host -> new Intent(host, HuntGradingActivity.class)
                        .putExtra("itemDetailParcelable", hunt()).putExtra("itemType", "hunt")},
                {"rewards", menu("{type: 'rewards', id: 'rewards', name: 'Rewards'}")},
                {"RewardsListActivity", (Caller) host -> new Intent(host, RewardsListActivity.class)
                        .putExtra("menuId", "rewards/earn").putExtra("menuName", "How To Earn").putExtra("totalPoints", 120L)},
                {"scan-earn", menu("{type: 'scan-earn', id: 'scan-earn', uniqueId: 'purchase', name: 'Earn'}")},
                {"scan-redeem", menu("{type: 'scan-redeem', id: 'scan-redeem', name: 'Redeem'}")},
                {"EventScanActivity", (Caller) host -> new Intent(host, EventScanActivity.class)
                        .putExtra("event", read("events-resort/1800000000000", Event.class))},
                {"QRCodeScannerActivity", (Caller) host -> new Intent(host, QRCodeScannerActivity.class)
                        .putExtra("qrSnackbarText", "Scan the code at The Dock")},
                {"PaymentRelayActivity", (Caller) host -> {
                    // The payment relay screen is reached by confirming a payment intent through
                    // the library from the host, and the intent this starts is captured below.
                    new Stripe(host, PaymentConfiguration.getInstance(host).getPublishableKey(), null)
                            .confirmPayment(host, ConfirmPaymentIntentParams.createWithPaymentMethodId("pm_1", "pi_1_secret"));
                    return shadowOf(host).getNextStartedActivity();
                }},
                {"SettingsActivity", (Caller) host -> new Intent(host, SettingsActivity.class)
                        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                SettingsActivity.NotificationPreferenceFragment.class.getName())
                        .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)},
        });
    }

    // Screens that close at once with these extras: a signed-in user's authorisation is
    // refreshed and the sign-out screen signs in anonymously; the billing relay hands its result back
    private static final Set<String> FINISHING = new HashSet<>(Arrays.asList(
            "AuthUIActivity", "AuthUIActivity signout", "PaymentRelayActivity"));
    // Screens that show a form of the library (the scan screens once a guest's code is scanned)
    private static final Set<String> FORMS = new HashSet<>(Arrays.asList("NewEventFormActivity",
            "notification-form", "form", "StoreDetailActivity", "CheckoutActivity", "scan-earn", "scan-redeem"));

    /**
     * Used as the assertion message and as the key into FINISHING and FORMS.
     */
    private final String mName;
    /**
     * Called once per test, with a fresh host activity.
     */
    private final Caller mCaller;

    public ActivitiesStartTest(String name, Caller caller) {
        mName = name;
        mCaller = caller;
    }

    /**
     * Runs before each case, so every screen starts from the same loaded data, the same community
     * and the same signed-in user.
     */
    @Before
    public void setUp() {
        // The sample data is loaded first, because the writes that follow add to it or overwrite
        // parts of it.
        TestSupport.loadData();
        // updateChildren treats each DATA key as a path below the root, so sibling records are
        // kept. Gson's fromJson accepts the single-quoted JSON, and numbers in the resulting Map
        // become doubles.
        FirebaseUtils.getDatabaseRef(TestSupport.context()).updateChildren(new Gson().fromJson(DATA, Map.class));
        TestSupport.selectCommunity("sample-campground");
        // signIn returns the new user's uid, which keys the booking written next.
        String uid = TestSupport.signIn("ann@example.com", "Ann Camper");
        // The booking goes under that uid with id 1234, the same key the "acuityBooking" case
        // passes to getActionIntent.
        FirebaseUtils.getDatabaseRef(TestSupport.context()).child("user-written/sample-campground/bookings")
                .child(uid).child("1234").setValue(new Gson().fromJson(BOOKING, Map.class));
        TestSupport.idle();
        TestSupport.allowMediaPlayer();
    }

    @Test
    public void startsWithoutAnException() throws Exception {
        // A bare activity, already set up, serves as the context for building intents, and as the
        // starter whose recorded intents the StepDetailActivity and PaymentRelayActivity cases
        // capture.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = mCaller.start(host);
        // The class comes from the intent's component, so an intent with only an action would
        // throw a NullPointerException here. asSubclass throws ClassCastException if the named
        // class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives the screen through create, start, resume and visible, so any exception in
        // those callbacks fails the case.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, ScreenSupport.parcelled(intent)).setup();
        TestSupport.idle();
        Activity activity = controller.get();
        // Only the first intent the screen started for a result is inspected. It is null when the
        // screen started none.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // Only request code 5010 gets a reply. Any other request is left unanswered.
        if (scan != null && scan.requestCode == 5010) {
            // The scanner reads the signed-in guest's code, as RewardsDetailActivity shows it
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("qrJsonResult",
                    "{\"qrCodeUID\": \"" + FirebaseAuth.getInstance().getUid() + "\", \"qrCodeUserName\": \"Ann Camper\"}"));
            // Idles again so the screen finishes handling the reply before the checks run.
            TestSupport.idle();
        }
        // Finishing must match membership in FINISHING exactly: a listed screen that stays open
        // fails, and so does an unlisted screen that closes.
        assertEquals(mName, FINISHING.contains(mName), activity.isFinishing());
        // The same two-way check for forms: for example, "form" must show at least one form row,
        // and "orders" must show none.
        assertEquals(mName, FORMS.contains(mName), formRows(activity.getWindow().getDecorView()) > 0);
        // Tearing the screen down runs its pause, stop and destroy callbacks, so an exception
        // there also fails this case. The idle afterwards runs any work those callbacks queued.
        controller.pause().stop().destroy();
        TestSupport.idle();
    }

    /** Rows drawn by the form library's adapter anywhere on the screen. */
    private static int formRows(View view) {
        // Walks the view tree depth first from the given view.
        int rows = 0;
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof FormAdapter) {
            // getChildCount counts the row views currently attached, not the adapter's item count.
            // That is enough for the caller, which only asks whether the count is above zero.
            rows += ((RecyclerView) view).getChildCount();
        }
        // A RecyclerView is also a ViewGroup, so its rows are searched as well, and a form list
        // nested inside a row would be counted too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows += formRows(((ViewGroup) view).getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Parses a grid tile from JSON. The returned Caller builds the tile's intent through
     * ScreenSupport.menuIntent, using the campground location current in the host's context.
     */
    private static Caller menu(String json) {
        return host -> ScreenSupport.menuIntent(item(json), ResortNavigatorUtils.getCampgroundLocation(host));
    }

    /**
     * Builds the intent through the app's getActionIntent, from an action name and a record key.
     * For example, ("business", "businesses/bait-shop") points at the bait-shop record in DATA.
     */
    private static Caller action(String action, String key) {
        return host -> ResortNavigatorUtils.getActionIntent(action, key, host);
    }

    /**
     * Gson accepts the unquoted keys and single-quoted strings used in the tile JSON above.
     */
    private static GridMenuItem item(String json) {
        return new Gson().fromJson(json, GridMenuItem.class);
    }

    /**
     * Reads the record at LOC + path and maps it to cls. For example, "store/firewood" reads the
     * firewood record under the sample community's store.
     */
    private static <T> T read(String path, Class<T> cls) {
        return TestSupport.read(LOC + path).getValue(cls);
    }

    /**
     * The hunt record in DATA has no key field, so the key is set by hand after reading. Each hunt
     * case is given "lake-hunt".
     */
    private static Hunt hunt() {
        Hunt hunt = read("hunts/lake-hunt", Hunt.class);
        hunt.setKey("lake-hunt");
        return hunt;
    }
}
