/*
 * Shows the current location's regulations as a list read from the regulations child of the
 * location database, and offers a button to open the full document. The button is wired only when
 * a location saved as JSON in shared preferences carries a non-empty regulations URL that
 * java.net.URL accepts. A tap then hands that URL to any app that can view it. An ad is requested
 * for the regulations screen at the end of onCreate.
 */
package com.galrodor.resortnavigator.regulations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Simple;
import com.galrodor.resortnavigator.simple.SimpleAdapter;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Regulations Activity shows the location's regulations list.
 */
public class RegulationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regulations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if(getIntent().getExtras() != null) {
            if (getIntent().hasExtra("menuName")) {
                getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
            }
        }

        StyleUtils utils = new StyleUtils(this);
        utils.setToolbarAndBackground(toolbar);

        AppCompatButton downloadAllButton = findViewById(R.id.download_all);
        // Tints the download button with the accent colour from StyleUtils so it matches the
        // styled toolbar.
        ViewCompat.setBackgroundTintList(downloadAllButton, ColorStateList.valueOf(utils.getColorAccent()));

        DatabaseReference mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);
        DatabaseReference regulations = mLocationDatabase.child("regulations");
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        FirebaseRecyclerOptions<Simple> options =
                new FirebaseRecyclerOptions.Builder<Simple>()
                        .setQuery(regulations, Simple.class)
                        .build();
        SimpleAdapter adapter = new SimpleAdapter(options);
        adapter.startListening();

        mRecyclerView.setAdapter(adapter);

        final SharedPreferences prefs = getSharedPreferences(
                "resort_navigator", Context.MODE_PRIVATE);
        // Null when no location has been stored, in which case the button is left untouched.
        String storedLocation = prefs.getString("currentLocationJson", null);
        if(storedLocation != null) {
            Gson gson = new Gson();
            // Rebuilds the location object from the stored JSON to read its regulations URL.
            final CampgroundLocation cLocation = gson.fromJson(storedLocation, CampgroundLocation.class);
            // Null and empty URLs skip the button setup entirely.
            if (cLocation.getRegulationsURL() != null && !cLocation.getRegulationsURL().equals("")) {
                try {
                    // Only show the button when the URL is well-formed
                    URL url = new URL(cLocation.getRegulationsURL());
                    downloadAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click reads the URL from the stored location again and parses it
                            // with Uri; the URL object above serves only to check the format.
                            Uri parseURL = Uri.parse(cLocation.getRegulationsURL());
                            Intent intent = new Intent(Intent.ACTION_VIEW,parseURL);
                            startActivity(intent);
                        }
                    });
                    downloadAllButton.setVisibility(View.VISIBLE);
                } catch (MalformedURLException e) {
                    // A malformed URL skips both the listener and setVisibility, so the button
                    // keeps whatever visibility the layout gives it.
                    e.printStackTrace();
                }
            }
        }

        // No view is passed here, whereas RecreationActivity passes its pager.
        ResortNavigatorUtils.displayAd(null,"regulations",mLocationDatabase,this);
    }
}
