/*
 * Lists the user's agenda for the stored campground location by overriding the SimpleActivity
 * hooks for title, database context, reference, query and adapter. The reference points at the
 * user's agenda node under that location. The query reaches eight days back so that items which
 * started earlier but may still be running are fetched. AgendaAdapter then hides the ones that
 * have ended.
 */
package com.galrodor.resortnavigator.events;

import android.os.Bundle;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.AgendaItem;
import com.galrodor.resortnavigator.simple.SimpleActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

public class AgendaActivity extends SimpleActivity {
    public AgendaActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.my_agenda);
        }
    }

    @Override
    protected void setDbContext() {
        dbContext = "my-agenda";
    }

    @Override
    protected DatabaseReference getDBRef() {
        String cLocationId = FirebaseUtils.getCampgroundLocationId(this);
        DatabaseReference topRef = FirebaseUtils.getUserRef(this);
        // Without a stored location or a user reference there is no agenda path, so the activity
        // closes itself and returns null to its caller.
        if (cLocationId == null || topRef == null) {
            finish();
            return null;
        }

        return topRef.child("campground-locations").child(cLocationId).child("agenda");
    }

    @Override
    protected Query getQuery(DatabaseReference dbRef) {
        // 8 days is 1000*60*60*24*8 = 691,200,000 ms, which still fits in an int, so the product
        // does not overflow before it is subtracted from the long.
        long eightDaysAgo = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 8;
        return dbRef.orderByChild("startDate").startAt(eightDaysAgo);
    }

    @Override
    protected FirebaseRecyclerAdapter createAdapter(Query query) {
        FirebaseRecyclerOptions<AgendaItem> options = new FirebaseRecyclerOptions.Builder<AgendaItem>()
                .setQuery(query, AgendaItem.class)
                .build();
        // The adapter gets the activity itself because it starts detail screens for a result and
        // looks up the empty and list views by id.
        return new AgendaAdapter(options, this);
    }
}
