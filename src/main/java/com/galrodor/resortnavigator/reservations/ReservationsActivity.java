package com.galrodor.resortnavigator.reservations;

import com.galrodor.resortnavigator.model.Reservation;
import com.galrodor.resortnavigator.simple.SimpleActivity;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.Query;

/**
 * The lodging a community rents out: one row per reservation under the menu item's database
 * context, each opening its detail page. Title, context and ad come from SimpleActivity.
 */
public class ReservationsActivity extends SimpleActivity {

    /**
     * Builds the list from the query SimpleActivity makes for the menu item's context. Each row
     * maps to Reservation, so the stored field names must match its properties.
     */
    @Override
    protected FirebaseRecyclerAdapter createAdapter(Query query) {
        FirebaseRecyclerOptions<Reservation> options = new FirebaseRecyclerOptions.Builder<Reservation>()
                .setQuery(query, Reservation.class)
                .build();
        // The list's context names the tab the detail page and its photos came from.
        return new ReservationsAdapter(options, dbContext);
    }
}
