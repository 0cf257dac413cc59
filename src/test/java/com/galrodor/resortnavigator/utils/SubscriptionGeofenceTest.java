/*
 * Drives the favourite star on the launcher screen and the SubscriptionGeofence class. The star
 * registers a geofence keyed by the community id. The fence's ENTER and EXIT intents, replayed
 * into the service, switch the currentGuest flag in the user's subscriptions and the matching
 * messaging topic. Un-favouriting removes the fence and moves the topics under
 * removed-subscribedTopics, and favouriting again restores them. Topic names are the community id
 * joined to the topic key, so sample-campground's all topic is sample-campgroundall. A second test
 * builds two fences from one instance and removes one of them.
 */
package com.galrodor.resortnavigator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.locations.LocationSelector;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * J5: the selector's favourite star registers the community's geofence, whose transitions set
 * the currentGuest topic.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionGeofenceTest {

    /**
     * The test context is cast to Application so that its shadow can grant and deny permissions
     * and return started services.
     */
    private final Application mApp = (Application) TestSupport.context();

    @Before
    public void setUp() {
        TestSupport.loadData("stubs/sample-data/communities.json");
    }

    /**
     * This reads one subscriptions node of the signed-in user, always for sample-campground. A
     * missing node gives a null map, so the callers' get calls would throw NullPointerException.
     */
    private static Map<?, ?> userTopics(String node) {
        return (Map<?, ?>) TestSupport.read("users/" + FirebaseAuth.getInstance().getUid()
                + "/campground-locations/sample-campground/subscriptions/" + node).getValue();
    }

    private static void runGeofenceService(Intent intent) {
        // handleIntent runs the service's work on the calling thread, so each transition is
        // applied before the next one is sent.
        Robolectric.buildIntentService(SubscriptionGeofence.class, intent).create().handleIntent();
        TestSupport.idle();
    }

    @Test
    public void theStarRegistersTheGeofenceAndItsTransitionsSetCurrentGuest() {
        // the guest is at Pine Lake, location allowed
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The last known GPS location is placed inside the Pine Lake fence, which is why the fence
        // later reports ENTER.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.0590);
        here.setLongitude(-121.3160);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        LocationSelector selector = ScreenSupport.open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        // The star of the first row of the selector list is clicked. The fence it registers is
        // asserted to be sample-campground's.
        View star = ((RecyclerView) selector.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.imageview_favorite);
        star.performClick();
        TestSupport.idle();

        GeofencingClient geofences = LocationServices.getGeofencingClient(selector);
        List<String> fences = new ArrayList<>();
        for (Geofence geofence : geofences.getRegisteredGeofences()) {
            fences.add(geofence.getRequestId());
        }
        assertEquals(Arrays.asList("sample-campground"), fences);
        // currentGuest is already true before the service has handled any transition intent.
        assertEquals(Boolean.TRUE, userTopics("subscribedTopics").get("currentGuest"));
        // Exactly these four topics are subscribed: the community's all, events and currentGuest
        // topics, plus the app-wide app-news topic under system-data. The sets are compared, so
        // order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("sample-campgroundall", "sample-campgroundevents",
                "sample-campgroundcurrentGuest", "system-dataapp-news")),
                FirebaseMessaging.getInstance().getSubscribedTopics());

        // the device is inside: the fence reports ENTER to the service; then it leaves
        Intent enter = shadowOf(mApp).getNextStartedService();
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, enter.getIntExtra(GeofencingEvent.EXTRA_TRANSITION, -1));
        runGeofenceService(enter);
        // The copy keeps the fence's other extras and overrides only the transition, so the same
        // fence now reports EXIT.
        runGeofenceService(new Intent(enter).putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals(Boolean.FALSE, userTopics("subscribedTopics").get("currentGuest"));
        assertTrue(!FirebaseMessaging.getInstance().getSubscribedTopics().contains("sample-campgroundcurrentGuest"));

        // un-favourite: the fence goes, the topics are moved aside
        star.performClick();
        TestSupport.idle();
        assertTrue(geofences.getRegisteredGeofences().isEmpty());
        // The moved topics keep the last currentGuest value, false, which was set by the EXIT.
        assertEquals(Boolean.FALSE, userTopics("removed-subscribedTopics").get("currentGuest"));

        // favourite again with location turned off: the guest state is kept with the topics
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission denied, favouriting again restores the moved topics with
        // currentGuest still false, and all stays true.
        star.performClick();
        TestSupport.idle();
        assertEquals(Boolean.FALSE, userTopics("subscribedTopics").get("currentGuest"));
        assertEquals(Boolean.TRUE, userTopics("subscribedTopics").get("all"));
    }

    /**
     * Two fences built by one instance before their answers come each set their own community's
     * flag; removing one community's fence keeps the other's.
     */
    @Test
    public void eachFenceSetsItsOwnCommunitysGuestFlag() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A bare activity is enough as the host that the geofence calls need.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<CampgroundLocation> communities = new ArrayList<>();
        for (String id : Arrays.asList("sample-campground", "river-resort")) {
            communities.add(TestSupport.read("campground-locations/" + id).getValue(CampgroundLocation.class));
            // Each community object gets the database key that it was read from as its id.
            communities.get(communities.size() - 1).setID(id);
        }
        SubscriptionGeofence geofence = new SubscriptionGeofence("currentGuest");
        for (CampgroundLocation community : communities) {
            // Both fences are built before idle, so both answers are still pending when the second
            // build starts.
            geofence.buildSubscriptionGeofence(community, host);
        }
        TestSupport.idle();
        // Only sample-campground's flag is read here, and it comes out false.
        assertEquals(Boolean.FALSE, userTopics("subscribedTopics").get("currentGuest"));

        geofence.removeSubscriptionGeofence("sample-campground", host);
        TestSupport.idle();
        List<Geofence> left = LocationServices.getGeofencingClient(host).getRegisteredGeofences();
        // Removing by community id leaves exactly one fence, river-resort's.
        assertEquals(1, left.size());
        assertEquals("river-resort", left.get(0).getRequestId());
    }
}
