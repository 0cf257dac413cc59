/*
 * Lists scavenger hunts for the current location and can also jump straight to one hunt. The item
 * key from the intent or saved state picks the mode. "hunts" shows only hunts marked listed,
 * "hunts-admin" shows all hunts with the adapter in admin mode, and any other key is looked up
 * once as a hunt key, opening HuntDetailActivity for the first match. When that detail screen
 * returns a result, this activity goes back too, so a direct link does not leave the list behind.
 */
package com.galrodor.resortnavigator.hunts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class ScavengerHuntActivity extends AppCompatActivity {
    /**
     * Mode selector and, outside "hunts" and "hunts-admin", the key of the hunt to open; it must
     * be non-null by the equals checks below.
     */
    String itemKey;
    /**
     * Stays empty when the activity is started with only an itemKey extra.
     */
    String title = "";
    StyleUtils su;
    HuntAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_simple_item);

        super.onCreate(savedInstanceState);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        su = new StyleUtils(this);
        su.setToolbarAndBackground(toolbar);
        // Extras take precedence; saved state is read only when the intent has no extras at all.
        if (getIntent().getExtras() != null ) {
            if (getIntent().hasExtra("gridMenuItem")) {
                GridMenuItem model = getIntent().getExtras().getParcelable("gridMenuItem");
                itemKey = model.getUniqueId();
                title = model.getName();
            } else if (getIntent().hasExtra("itemKey")){
                itemKey = getIntent().getStringExtra("itemKey");
            }
        } else if (savedInstanceState != null) {
            itemKey = savedInstanceState.getString("itemKey");
            title = savedInstanceState.getString("title");
        }
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(title);

        final DatabaseReference databaseRef = FirebaseUtils.getDatabaseLocationRef(this);

        // Any key other than the two list modes is treated as one hunt's key to open directly,
        // while the full list is still built below.
        if (!itemKey.equals("hunts") && !itemKey.equals("hunts-admin")) {
            final Activity context = this;
            FirebaseUtils.getDatabaseLocationRef(this)
                    .child("hunts")
                    .orderByChild("key")
                    .equalTo(itemKey)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Only the first matching hunt is opened; with no match nothing opens
                            // and the list stays.
                            for (DataSnapshot huntSnapshot : dataSnapshot.getChildren()) {
                                Hunt hunt = huntSnapshot.getValue(Hunt.class);
                                Intent intent = new Intent(context, HuntDetailActivity.class);
                                intent.putExtra("itemDetailParcelable", hunt);
                                intent.putExtra("itemType", "hunt");

                                // 5014 is the request code onActivityResult checks to close this
                                // screen once the detail screen finishes.
                                context.startActivityForResult(intent, 5014);
                                break;
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Do nothing
                        }
                    });
        }

        // Query the hunts; the public list only shows listed ones
        Query huntRef = databaseRef.child("hunts");
        //noinspection ConstantConditions
        if (itemKey.equals("hunts")) {
            // Public mode keeps only hunts whose listed child equals true; the other modes query
            // the whole hunts node.
            huntRef = huntRef.orderByChild("listed").equalTo(true);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        FirebaseRecyclerOptions<Hunt> options = new FirebaseRecyclerOptions.Builder<Hunt>()
                .setQuery(huntRef, Hunt.class)
                .build();

        // The last argument turns admin mode on only for "hunts-admin".
        adapter = new HuntAdapter(options, this, itemKey.equals("hunts-admin"));
        // Listening starts here and stops in onDestroy, so updates keep arriving while the
        // activity exists.
        adapter.startListening();
        recyclerView.setAdapter(adapter);
        ResortNavigatorUtils.displayAd(null, itemKey, databaseRef, this);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.stopListening();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so a recreated activity started without extras can restore its mode and title.
        savedInstanceState.putString("itemKey", itemKey);
        savedInstanceState.putString("title", title);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for 5014 triggers back navigation, whatever the resultCode.
        if (requestCode == 5014) {
            onBackPressed();
        }
    }
}
