/*
 * Shows a signed-in user's rewards screen: a QR code built from the user's uid and display name, a
 * description read once from the rewards config, and a live points total with buttons that open
 * RewardsListActivity. getModel sends a missing or anonymous user to AuthUIActivity, and
 * onActivityResult either leaves the screen or rebuilds the content once a real account is back.
 * createButtons attaches a continuous listener on the user's total, and each update redraws the
 * points and recreates the earn, redeem and history buttons. The listener and its reference are
 * kept in fields so a rebuild or onDestroy can detach the previous one.
 */
package com.galrodor.resortnavigator.rewards;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.user.AuthUIActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's rewards QR code, current points and links to the rewards lists.
 */
public class RewardsDetailActivity extends ItemDetailActivity {

  /**
   * Request code matched in onActivityResult to tell the login result apart from other results.
   */
  private static final int RC_LOGIN = 1500;
  /**
   * Set by getModel and again when login returns; setHeader reads its uid and display name for the
   * QR code.
   */
  FirebaseUser user;
  /** The user's total and its listener: replaced when the content is built again. */
  DatabaseReference totalRef;
  ValueEventListener totalListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Toolbar mToolbar = findViewById(R.id.toolbar);
    // The navigation icon is tinted with the accent colour only when the toolbar has one.
    if (mToolbar.getNavigationIcon() != null) {
      mToolbar.getNavigationIcon()
          .setColorFilter(su.getColorAccent(), PorterDuff.Mode.SRC_ATOP);
    }
  }

  /**
   * Get the current firebase user, starting the login if there is none or it is anonymous.
   *
   * @return whether a firebase user is present.
   */
  @Override
  protected Boolean getModel() {
    user = FirebaseAuth.getInstance().getCurrentUser();
    // Anonymous users count as not logged in here, so login is started; the return value only
    // checks for null, so an anonymous user still yields true while the login screen runs.
    if (user == null || user.isAnonymous()) {
      Intent startLogin = new Intent(this, AuthUIActivity.class);
      startActivityForResult(startLogin, RC_LOGIN);
    }
    return user != null;
  }

  /**
   * Set the title and show the user's QR code.
   */
  @Override
  protected void setHeader() {

    String menuName = "Rewards";
    // A "menuName" extra replaces the default "Rewards" title.
    if (getIntent().getExtras() != null && getIntent().hasExtra("menuName")) {
      menuName = getIntent().getExtras().getString("menuName");
    }
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(menuName);
    }

    // set qr code info
    JSONObject qrCodeInfo = new JSONObject();
    try {
      // The QR payload is a two-key JSON object, {"qrCodeUID": uid, "qrCodeUserName": display
      // name}, passed as text to getQRCode.
      qrCodeInfo.put("qrCodeUID", user.getUid());
      qrCodeInfo.put("qrCodeUserName", user.getDisplayName());

      SimpleDraweeView expandedImageView = findViewById(R.id.expandedImage);
      expandedImageView.setScaleType(ImageView.ScaleType.CENTER);
      expandedImageView.setBackgroundColor(Color.WHITE);
      expandedImageView.setScrollY(50);
      ResortNavigatorUtils
          .getQRCode(qrCodeInfo.toString(), expandedImageView, mContext);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void setDescription() {
    // Reads the description once from the rewards database at rewards/config/description; a
    // missing value leaves the description view unchanged.
    FirebaseUtils.getRewardsDBRef(this).child("rewards").child("config")
        .child("description")
        .addListenerForSingleValueEvent(new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {

            Object configData = dataSnapshot.getValue();

            // check for description
            if (dataSnapshot.getValue() != null) {
              TextView descripTextView = findViewById(R.id.description);
              // The value is rendered as HTML into the description view.
              su.htmlToTextView(descripTextView, (String) configData);
            }
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
          }
        });
  }

  /**
   * Show the current points and add the earn, redeem and history links.
   */
  @Override
  protected void createButtons() {

    // The points total comes from the scanned-location database, not the rewards database the
    // description is read from.
    DatabaseReference locationDatabase = FirebaseUtils
        .getDatabaseScannedLocationRef(RewardsDetailActivity.this);

    if (locationDatabase != null) {
      String userUid = FirebaseAuth.getInstance().getUid();
      if (userUid != null) {
        // Detaching the earlier listener before replacing it keeps repeated builds from stacking
        // listeners that all redraw the same views.
        if (totalListener != null) {
          totalRef.removeEventListener(totalListener);
        }
        totalRef = locationDatabase.child("rewards").child(userUid).child("total");
        totalListener = totalRef.addValueEventListener(new ValueEventListener() {
              @Override
              public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing total is shown as 0.
                long  totalPoints = 0;
                if (dataSnapshot.getValue() != null) {
                  totalPoints = (long) dataSnapshot.getValue();
                }
                TextView pointsTextView = findViewById(R.id.points);
                pointsTextView.setTextSize(22f);
                // Formatted for the default locale, so 12345 shows as "12,345" under US English.
                pointsTextView.setText(
                    NumberFormat
                        .getNumberInstance(Locale.getDefault())
                        .format(totalPoints));
                pointsTextView.setVisibility(View.VISIBLE);

                TextView pointsLabelTextView = findViewById(R.id.points_label);
                pointsLabelTextView.setText(R.string.current_points);
                pointsLabelTextView.setVisibility(View.VISIBLE);

                LinearLayout parent = findViewById(R.id.button_bar);
                // Clearing the bar first makes each update rebuild the three buttons instead of
                // appending more.
                parent.removeAllViews();
                TextView button = su.createButton(getString(R.string.earn),
                    getString(R.string.chart_line_svg), parent, mContext);
                // Each button carries the total from this snapshot; a later change recreates the
                // buttons with the new value.
                final long finalTotalPoints = totalPoints;
                createRewardsButton("rewards/earn", "How To Earn", button, finalTotalPoints);

                button = su.createButton(getString(R.string.redeem),
                    getString(R.string.gift_svg), parent, mContext);
                createRewardsButton("rewards/redeem", "How To Redeem", button, finalTotalPoints);

                button = su.createButton(getString(R.string.history),
                    getString(R.string.history_svg), parent, mContext);
                createRewardsButton("rewards/history", "Points History", button, finalTotalPoints);
              }

              @Override
              public void onCancelled(DatabaseError databaseError) {
              }
            });
      }
    } else {
      // With no scanned-location database no points or buttons are shown and the description text
      // is replaced with empty text.
      TextView descripTextView = findViewById(R.id.description);
      su.htmlToTextView(descripTextView, "");
    }
  }

  @Override
  protected void onDestroy() {
    // Detaches the live total listener so it stops updating this activity's views after it is
    // destroyed.
    if (totalListener != null) {
      totalRef.removeEventListener(totalListener);
    }
    super.onDestroy();
  }

  // handle rewards links click
  private void createRewardsButton(final String menuId,
      final String menuName,
      TextView button,
      final long totalPoints) {

    // The menuId strings match the cases RewardsListActivity switches on, and totalPoints is the
    // extra it reads for the history title.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent rewardsListActivity = new Intent(view.getContext(), RewardsListActivity.class);
        rewardsListActivity.putExtra("menuId", menuId);
        rewardsListActivity.putExtra("menuName", menuName);
        rewardsListActivity.putExtra("totalPoints", totalPoints);
        mContext.startActivity(rewardsListActivity);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes are left to the superclass only.
    if (requestCode == RC_LOGIN) {
      user = FirebaseAuth.getInstance().getCurrentUser();
      if (user == null || user.isAnonymous()) {
        // Without a real account after login the screen is left; otherwise the content is built
        // again, which replaces the total listener.
        onBackPressed();
      } else {
        buildContent();
      }
    }
  }
}
