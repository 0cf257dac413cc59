/*
 * Tests sign-in and sign-out through AuthUIActivity and the sign-in screen it starts, and the
 * staff flags that are stored as a result. Each test loads the communities and staff sample data
 * and selects the sample community. answerSignIn plays the sign-in screen and then hands its
 * result to AuthUIActivity; the screen must finish first, because the result exists only after
 * that. The tests cover a staff sign-in that writes the user record and sets isAdmin and canScan,
 * sign-out back to an anonymous guest, and screens or menu tiles marked as requiring login that
 * start AuthUIActivity.
 */
package com.galrodor.resortnavigator.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.ScreenSupport;
import com.galrodor.resortnavigator.TestSupport;
import com.galrodor.resortnavigator.hunts.HuntDetailActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Hunt;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * J4: signing in and out through the sign-in stand-in, and the staff flags it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthUIActivityTest {

    /**
     * Both are read when the test object is created, before setUp runs.
     */
    private final Context mContext = TestSupport.context();
    private final SharedPreferences mPrefs = TestSupport.prefs();
    private CampgroundLocation mLocation;

    @Before
    public void setUp() {
        // Only the community and staff files are loaded, which is enough for the menus and the
        // staff lookup.
        TestSupport.loadData("stubs/sample-data/communities.json", "stubs/sample-data/staff.json");
        mLocation = TestSupport.selectCommunity("sample-campground");
    }

    /** Runs the sign-in screen AuthUIActivity started: types the account or presses back. */
    private static void answerSignIn(Activity authUi, String email, String name) {
        // The sign-in screen must already have been started by AuthUIActivity.
        Intent signInIntent = ScreenSupport.nextStarted(authUi);
        SignInActivity signIn = ScreenSupport.open(signInIntent);
        // A null email means the guest backs out without signing in.
        if (email == null) {
            signIn.onBackPressed();
        } else {
            View screen = signIn.getWindow().getDecorView();
            ((EditText) screen.findViewWithTag(SignInActivity.TAG_EMAIL)).setText(email);
            ((EditText) screen.findViewWithTag(SignInActivity.TAG_NAME)).setText(name);
            screen.findViewWithTag(SignInActivity.TAG_SIGN_IN).performClick();
        }
        // Either path, sign-in or back, must finish the sign-in screen before its result is read.
        assertTrue(signIn.isFinishing());
        // Robolectric does not route results between activities, so the sign-in result is handed
        // back by hand; idle then lets the sign-in callbacks finish.
        shadowOf(authUi).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        TestSupport.idle();
    }

    @Test
    public void staffSignInBringsTheStaffMenuAndSignOutTakesItAway() {
        GridMenuActivity menu = ScreenSupport.open(new Intent(mContext, GridMenuActivity.class)
                .putExtra("currentLocationParcel", mLocation));
        ScreenSupport.clickDrawerEntry(menu, "Sign in");
        AuthUIActivity authUi = ScreenSupport.open(ScreenSupport.nextStarted(menu));
        // the sample data lists this address as staff: isAdmin app-wide, canScan for the community
        answerSignIn(authUi, "manager@pinelake.example", "Sam Staff");
        // Read after the sign-in result is handled, so it is the staff account's uid.
        String staffUid = FirebaseAuth.getInstance().getUid();
        DataSnapshot user = TestSupport.read("users/" + staffUid);
        assertEquals("Sam Staff", user.child("name").getValue());
        assertNotNull(user.child("lastLogin").getValue());
        assertNotNull(user.child("fcmToken").getValue());
        // Both flags come from the staff data file.
        assertTrue(mPrefs.getBoolean("isAdmin", false));
        assertTrue(mPrefs.getBoolean("canScan", false));
        // AuthUIActivity closes itself after a successful sign-in.
        assertTrue(authUi.isFinishing());

        // A new menu is opened so its drawer reflects the signed-in staff.
        GridMenuActivity signedIn = ScreenSupport.open(new Intent(mContext, GridMenuActivity.class)
                .putExtra("currentLocationParcel", mLocation));
        ScreenSupport.clickDrawerEntry(signedIn, "Staff menu");
        GridMenuActivity staffMenu = ScreenSupport.open(ScreenSupport.nextStarted(signedIn));
        RecyclerView staffGrid = staffMenu.findViewById(R.id.gridview);
        // The staff grid lists exactly these two tiles, in this order.
        assertEquals(Arrays.asList("Send Notification", "Scan Points"), ScreenSupport.rows(staffGrid));

        ScreenSupport.clickDrawerEntry(staffMenu, "Sign out");
        // Signing out opens AuthUIActivity, which finishes straight away.
        assertTrue(ScreenSupport.open(ScreenSupport.nextStarted(staffMenu)).isFinishing());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertFalse(mPrefs.getBoolean("isAdmin", true));
        assertFalse(mPrefs.getBoolean("canScan", true));
        ScreenSupport.backTo(staffMenu);
        // Back on the staff menu, the grid is now empty, and the drawer offers no way back to the
        // guest menu.
        assertEquals(Collections.emptyList(), ScreenSupport.rows(staffGrid));
        assertFalse(ScreenSupport.drawerEntries(staffMenu).contains("Guest menu"));
    }

    @Test
    public void aScreenRequiringLoginBacksOutWhenTheGuestDoesNotSignIn() {
        // The hunt is built in code so only its requiresLogin flag decides what happens.
        Hunt hunt = new Hunt();
        hunt.setKey("lake-hunt");
        hunt.setTitle("Lake Hunt");
        hunt.setRequiresLogin(true);
        HuntDetailActivity huntScreen = ScreenSupport.open(new Intent(mContext, HuntDetailActivity.class)
                .putExtra("itemDetailParcelable", hunt));

        // Opening the hunt starts AuthUIActivity at once.
        Intent login = ScreenSupport.nextStarted(huntScreen);
        assertEquals(AuthUIActivity.class.getName(), login.getComponent().getClassName());
        AuthUIActivity authUi = ScreenSupport.open(login);
        answerSignIn(authUi, null, null);
        assertTrue(authUi.isFinishing());
        // The cancelled sign-in, passed back to the hunt screen, makes it finish too.
        shadowOf(huntScreen).receiveResult(login, shadowOf(authUi).getResultCode(), shadowOf(authUi).getResultIntent());
        assertTrue(huntScreen.isFinishing());
    }

    @Test
    public void aMenuTileRequiringLoginAsksTheGuestToSignIn() {
        // The details file is loaded so the main menu's about tile exists.
        TestSupport.loadData("stubs/sample-data/communities.json", "stubs/sample-data/details.json");
        GridMenuItem tile = TestSupport.read("location-data/sample-campground/main-menu/20-about").getValue(GridMenuItem.class);
        // The flag is set on the local copy only; the tile's intent is then built from that copy.
        tile.setRequiresLogin(true);
        ItemDetailActivity about = ScreenSupport.open(ScreenSupport.menuIntent(tile, TestSupport.selectCommunity("sample-campground")));
        assertEquals(AuthUIActivity.class.getName(), ScreenSupport.nextStarted(about).getComponent().getClassName());
    }

    /** Signing out sets up the anonymous guest even though the screen closes straight away. */
    @Test
    public void signOutSetsUpTheAnonymousGuestAfterTheScreenCloses() {
        // The account is signed in and isAdmin is set first, so clearing both on sign-out can be
        // seen.
        TestSupport.signIn("manager@pinelake.example", "Sam Staff");
        mPrefs.edit().putBoolean("isAdmin", true).apply();
        // The screen is destroyed before idle runs, so the anonymous sign-in completes after the
        // activity is gone.
        Robolectric.buildActivity(AuthUIActivity.class, new Intent(mContext, AuthUIActivity.class)
                .putExtra("signout", true)).create().start().resume().pause().stop().destroy();
        TestSupport.idle();

        String uid = FirebaseAuth.getInstance().getUid();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // The new anonymous uid still gets lastLogin and fcmToken written.
        assertNotNull(TestSupport.read("users/" + uid + "/lastLogin").getValue());
        assertNotNull(TestSupport.read("users/" + uid + "/fcmToken").getValue());
        assertFalse(mPrefs.getBoolean("isAdmin", true));
    }
}
