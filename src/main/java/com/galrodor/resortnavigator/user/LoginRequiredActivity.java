/*
 * Base activity that sends anyone without a non-anonymous account to AuthUIActivity and leaves the
 * screen if they come back still without one. Login is demanded when a subclass sets
 * requiresLogin, when the requires_login resource is true, or when setupMenuItem finds a menu item
 * or extra asking for it.
 */
package com.galrodor.resortnavigator.user;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.BaseAppCompatActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class LoginRequiredActivity extends BaseAppCompatActivity {
    private final static int RC_LOGIN = 1500;
    protected FirebaseUser user;
    protected Boolean requiresLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate, so a subclass must set requiresLogin in its field
        // initializer for it to count.
        if(requiresLogin || getResources().getBoolean(R.bool.requires_login)) {
            checkForLogin();
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; only the user's state after the sign-in screen closes
        // decides.
        if(requestCode == RC_LOGIN){
            user = FirebaseAuth.getInstance().getCurrentUser();
            if(user == null || user.isAnonymous()){
                // Leaves the protected screen as though the user had pressed back.
                onBackPressed();
            }
        }
    }

    protected void checkForLogin(){
        user = FirebaseAuth.getInstance().getCurrentUser();
        if(user == null  || user.isAnonymous()){

            // No "signout" extra is passed, so AuthUIActivity shows the sign-in screen.
            Intent resultIntent = new Intent(this, AuthUIActivity.class);
            startActivityForResult(resultIntent, RC_LOGIN);
        }
    }

    protected void setupMenuItem(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(getIntent().getExtras() != null) {
            // A gridMenuItem extra takes precedence; the menuName and requiresLogin extras are
            // read only without it.
            if(getIntent().hasExtra("gridMenuItem")){
                GridMenuItem gridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                getSupportActionBar().setTitle(gridMenuItem.getName());
                if(gridMenuItem.getRequiresLogin())
                    checkForLogin();
            } else {
                String menuName = "";
                if(getIntent().hasExtra("menuName")) {
                    menuName = getIntent().getExtras().getString("menuName");
                    getSupportActionBar().setTitle(menuName);
                }
                // Only the extra's presence matters; its value is never read.
                if(getIntent().hasExtra("requiresLogin")) {
                    checkForLogin();
                }
            }
        }
        StyleUtils styleUtils = new StyleUtils(this);
        styleUtils.setToolbarAndBackground(toolbar);
    }


}
