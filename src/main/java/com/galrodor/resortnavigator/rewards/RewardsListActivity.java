/*
 * Lists rewards data for one of three paths: earn, redeem or history. onCreate reads the optional
 * totalPoints extra before calling super.onCreate, and createAdapter chooses the adapter from
 * dbContext. Earn and redeem both bind RewardItem rows found at that path in the rewards database
 * with a RewardConfigAdapter. History puts the current points in the title and binds the user's
 * history entries from the scanned-location database with a RewardHistoryAdapter. Any other
 * context, or a history request without a database or signed-in user, yields null.
 */
package com.galrodor.resortnavigator.rewards;

import android.os.Bundle;

import com.galrodor.resortnavigator.model.RewardHistoryItem;
import com.galrodor.resortnavigator.model.RewardItem;
import com.galrodor.resortnavigator.simple.SimpleActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class extends SimpleActivity and displays a list of rewards items.
 */
public class RewardsListActivity extends SimpleActivity {

  /**
   * Kept as this activity and handed to the history adapter.
   */
  private SimpleActivity mContext;
  private Long totalPoints;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // totalPoints stays null when the extra is absent, and the history list then keeps its title.
    if (getIntent().getExtras() != null && getIntent().hasExtra("totalPoints")) {
      totalPoints = getIntent().getExtras().getLong("totalPoints");
    }

    mContext = this;
    super.onCreate(savedInstanceState);
  }

  /**
   * Create adapter according to type of list (earn, redeem, history).
   */
  @Override
  protected FirebaseRecyclerAdapter createAdapter(Query categoriesRef) {
    // dbContext is a slash path such as "rewards/earn", which child resolves as nested keys under
    // the rewards database.
    DatabaseReference locationDatabase = FirebaseUtils
        .getRewardsDBRef(RewardsListActivity.this).child(dbContext);

    switch (dbContext) {
      case "rewards/earn":
        FirebaseRecyclerOptions<RewardItem> rewardConfigOptions =
            new FirebaseRecyclerOptions.Builder<RewardItem>()
                .setQuery(locationDatabase, RewardItem.class)
                .build();

        return new RewardConfigAdapter(rewardConfigOptions);
      case "rewards/redeem":
        FirebaseRecyclerOptions<RewardItem> rewardRedeemOptions =
            new FirebaseRecyclerOptions.Builder<RewardItem>()
                .setQuery(locationDatabase, RewardItem.class)
                .build();

        return new RewardConfigAdapter(rewardRedeemOptions);
      case "rewards/history":
        if (getSupportActionBar() != null && totalPoints != null) {
          NumberFormat nf = NumberFormat
              .getNumberInstance(Locale.getDefault());
          String points;
          // Totals within int range are formatted normally, e.g. 1500 gives "Current Points:
          // 1,500" under US English; 3000000000 gives "Current Points: 2147483647+".
          if (totalPoints >= Integer.MIN_VALUE && totalPoints <= Integer.MAX_VALUE) {
            points = nf.format(totalPoints.intValue());
          } else if (totalPoints > Integer.MAX_VALUE) {
            points = "2147483647+";
          } else {
            points = "<-2147483648";
          }
          getSupportActionBar().setTitle("Current Points: " + points);
        }

        // History is read from rewards/<uid>/history in the scanned-location database, beside the
        // total the detail screen shows.
        DatabaseReference rewardsDatabase = FirebaseUtils.getDatabaseScannedLocationRef(this);

        if (rewardsDatabase != null) {
          String userUid = FirebaseAuth.getInstance().getUid();
          if (userUid != null) {
            DatabaseReference allRewardsDatabase = rewardsDatabase.child("rewards")
                .child(userUid).child("history");
            FirebaseRecyclerOptions<RewardHistoryItem> rewardHistoryOptions =
                new FirebaseRecyclerOptions.Builder<RewardHistoryItem>()
                    .setQuery(allRewardsDatabase, RewardHistoryItem.class)
                    .build();

            return new RewardHistoryAdapter(rewardHistoryOptions, mContext);
          }
        }
    }
    // Reached for an unknown dbContext and when the history case finds no database or uid.
    return null;
  }
}
