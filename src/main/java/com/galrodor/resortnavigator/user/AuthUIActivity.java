/*
 * Runs the app's sign-in flow and then loads the user's permission flags into the
 * "resort_navigator" preferences before closing. onCreate takes one of three paths: a "signout"
 * extra starts an anonymous sign-in and closes at once; no user or an anonymous user gets the
 * FirebaseUI sign-in screen (Google or email), whose result returns in onActivityResult; an
 * already signed-in user goes straight to loading authorizations. Loading first resets every known
 * flag to false, then runs two database reads, one per location and one app-wide, that share one
 * preferences editor and the totalAsyncs countdown, and the activity finishes only when both have
 * answered. updateUser separately records the login time and FCM token under a user node.
 */
package com.galrodor.resortnavigator.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.StringConstants;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import java.util.Arrays;

public class AuthUIActivity extends AppCompatActivity {
    private static final String TAG = "AuthUIActivity";
    /**
     * Request code for the FirebaseUI sign-in screen; onActivityResult only handles results
     * carrying this code.
     */
    private final static int RC_SIGN_IN = 4001;

    private Activity mActivity;
    private View mRootView;
    /**
     * Count of authorization reads still outstanding: setUserAuthorization sets it to 2, and each
     * successful read lowers it in testAndCompleteLogin, which finishes the activity at zero.
     */
    private int totalAsyncs;
    /**
     * Constant value for the google Terms of Service URL.
     */
    private final static String GOOGLE_TOS_URL =
            "https://www.google.com/policies/terms/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_ui);
        setTitle(R.string.app_name);
        mActivity = this;
        mRootView = findViewById(R.id.root);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // A sign-out request switches the user to a fresh anonymous account; finish() runs before
        // that sign-in completes, so the work happens in the detached listener.
        boolean signOut = getIntent().getBooleanExtra("signout", false);
        if(signOut) {
            signInAnonymously(mActivity);
            finish();
        } else if(user == null || user.isAnonymous()) {
            // SmartLock is enabled for both credential saving and hints, and the result comes back
            // to onActivityResult under RC_SIGN_IN.
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setAvailableProviders(Arrays.asList(
                                    new AuthUI.IdpConfig.GoogleBuilder().build(),
                                    new AuthUI.IdpConfig.EmailBuilder().build()
                            ))
                            .setLogo(R.mipmap.ic_launcher)
                            .setTosUrl(GOOGLE_TOS_URL)
                            .setIsSmartLockEnabled(true, true)
                            .setTheme(R.style.AppTheme) /* theme */
                            .build(),
                    RC_SIGN_IN);
        } else
            setUserAuthorization(FirebaseAuth.getInstance().getUid(), mActivity);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The response is null when the user backed out of the sign-in screen, which the
            // failure branch checks first.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                final DatabaseReference dbUsers = FirebaseUtils.getUserRef(mActivity);

                FirebaseAuth auth = FirebaseAuth.getInstance();
                dbUsers.child("name").setValue(auth.getCurrentUser().getDisplayName());
                if(dbUsers != null) {
                    updateUser(mActivity, dbUsers);
                    // With the campground selector off there is only the default location, so its
                    // campground-locations entry also gets the login time and token.
                    if(!Boolean.parseBoolean(getString(R.string.campground_selector_enable))) {
                        String cLocation = getString(R.string.app_db_location);
                        DatabaseReference dr = dbUsers.child("campground-locations").child(cLocation);
                        updateUser(mActivity, dr);
                    }
                    // Returning here skips the unknown-response toast; the activity closes later,
                    // once both authorization reads have answered.
                    setUserAuthorization(auth.getUid(), mActivity);
                    return;
                }
            } else {
                // Sign in failed
                if (response == null) {
                    // User pressed back button
                    showToast(getString(R.string.sign_in_cancelled));
                    finish();
                    return;
                }

                // Error codes other than these two fall through to the generic toast below without
                // finishing the activity.
                if (response.getError() != null){
                    if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                        showToast(getString(R.string.no_internet_connection));
                        finish();
                        return;
                    }
                    if(response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR){
                        showToast(getString(R.string.unknown_error));
                        finish();
                        return;
                    }
                }

            }

            // Reached for a failed sign-in with no error or an unhandled error code; the activity
            // stays open after the toast.
            showToast(getString(R.string.unknown_sign_in_response));
        }
    }

    private void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the login time now; the FCM token is written later if the instance-ID lookup
     * succeeds, even when the activity has closed by then.
     */
    public static void updateUser(Activity mContext, final DatabaseReference dbUsers){
        // Stored as epoch milliseconds.
        dbUsers.child("lastLogin").setValue(System.currentTimeMillis());
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        dbUsers.child("fcmToken").setValue(newToken);
                    }
                });

    }

    private void setUserAuthorization(String uid, Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // Holds the selected CampgroundLocation as JSON, or null when no location has been chosen
        // yet.
        String cLocation = sharedPref.getString("currentLocationJson", null);
        // Reset first so flags from an earlier user or location do not carry over into the new
        // login.
        removeUserAuthorization(uid, sharedPref);
        if(cLocation == null){
            // Need to choose location, so use default
            cLocation = context.getString(R.string.app_db_location);
        } else {
            Gson gson = new Gson();
            CampgroundLocation location = gson.fromJson(cLocation, CampgroundLocation.class);
            // Only the location's ID is kept, because it is the key used under the user's
            // authorization node.
            cLocation = location.getID();
        }
        setUserAuthorization(uid, cLocation, sharedPref, context);
    }

    public void setUserAuthorization(final String uid, final String cLocation, final SharedPreferences sharedPref, final Context context){
        // Set before either read starts so that both replies are needed before
        // testAndCompleteLogin finishes the activity.
        totalAsyncs = 2;
        final SharedPreferences.Editor editor = sharedPref.edit();

        // Get authorizations for user @ location
        FirebaseUtils.getDatabase().getReference().child("user-authorization/users/" ).child(uid).child(cLocation).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data : dataSnapshot.getChildren()){
                    Boolean value = data.getValue(Boolean.class);
                    // A missing or non-boolean value is stored as false, so every key under the
                    // location is written explicitly.
                    editor.putBoolean(data.getKey(), value == null ? false: value);
                }
                editor.apply();
                testAndCompleteLogin(uid, cLocation, context);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.toString());
            }
        });

        // Get appwide authorizations for user
        FirebaseUtils.getDatabase().getReference().child("user-authorization/users/" ).child(uid).child(context.getString(R.string.app_db)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot data : dataSnapshot.getChildren()){
                    Boolean value = data.getValue(Boolean.class);
                    // App-wide entries can only turn a flag on; a false or missing value writes
                    // nothing.
                    if(value != null && value)
                    editor.putBoolean(data.getKey(), true);
                }
                // Each listener applies the shared editor, so the flags are saved whichever read
                // returns first.
                editor.apply();
                testAndCompleteLogin(uid, cLocation, context);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, databaseError.toString());
            }
        });
    }
    private void testAndCompleteLogin(final String uid, final String cLocation, final Context context){
        // Example: the countdown starts at 2, the first reply brings it to 1 and does nothing, and
        // the second brings it to 0 and completes the login.
        totalAsyncs--;
        if(totalAsyncs == 0) { // Login flow complete
            // Subscribe user to the location's topics
            if(context.getResources().getBoolean(R.bool.favorite_all_communities) || !Boolean.parseBoolean(context.getString(R.string.campground_selector_enable))){
                DatabaseReference dr = FirebaseUtils.getDatabaseRef(context).child("users").child(uid).child("campground-locations").child(cLocation);
                FirebaseUtils.subscribeToTopics(dr, FirebaseUtils.getDatabaseRef(context).child("location-data").child(cLocation), cLocation, context);
            }

            // Closing here hands control back to whatever started this activity, such as
            // LoginRequiredActivity waiting on RC_LOGIN.
            finish();
        }
    }
    public static void removeUserAuthorization(String uid, final SharedPreferences sharedPref){
        SharedPreferences.Editor editor = sharedPref.edit();

        // Every known authorization key is written as false rather than removed; uid is not used.
        for(String s : StringConstants.USER_AUTHORIZATION_ITEMS){
            editor.putBoolean(s, false);
        }
        editor.apply();
    }



    /**
     * onCreate calls finish() right after starting this, so the listener is not bound to the
     * activity: it still updates the user's records once the sign-in completes.
     */
    private static void signInAnonymously(final Activity activity) {

        // Points at the root of all users, so the signed-in user's uid is appended to it below.
        final DatabaseReference dbUsers = FirebaseUtils.getDatabaseRef(activity).child("users");
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update the user's records

                            FirebaseUser user = auth.getCurrentUser();
                            if(user != null) {
                                // keepSynced keeps this user's node cached and up to date locally.
                                dbUsers.child(auth.getCurrentUser().getUid()).keepSynced(true);
                                updateUser(activity, dbUsers.child(user.getUid()));
                                // An anonymous account gets every authorization flag reset, since
                                // no authorization read follows on this path.
                                removeUserAuthorization(user.getUid(), activity.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE));

                                if(activity.getResources().getBoolean(R.bool.favorite_all_communities) || !Boolean.parseBoolean(activity.getString(R.string.campground_selector_enable))) {
                                    String cLocation = activity.getString(R.string.app_db_location);
                                    DatabaseReference dr = dbUsers.child(user.getUid()).child("campground-locations").child(cLocation);
                                    updateUser(activity, dr);
                                    FirebaseUtils.subscribeToTopics(dr, FirebaseUtils.getDatabaseRef(activity).child("location-data").child(cLocation), cLocation, activity);
                                }
                            }
                        }
                    }
                });
    }

}
