/*
 * Fills the shared item-detail screen from ItemDetailActivity with a single Reservation taken from
 * the launching intent. getModel has to run first, because it sets the reservation, the campground
 * location and the tab that setHeader, createButtons and setRightColumn read later. The title
 * joins the reservation's type and title, and the call button prefers the reservation's own phone
 * number over the location's. The right column lists the reservation's rates through RateAdapter.
 */
package com.galrodor.resortnavigator.reservations;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.Reservation;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ReservationDetailActivity extends ItemDetailActivity{
    private Reservation reservation;
    private CampgroundLocation mLocation;
    private String tab;

    @Override
    protected Boolean getModel() {
        Bundle extras = getIntent().getExtras(); //get intent extras (from activity which called this one)
        if (extras != null) {
            reservation = extras.getParcelable("itemDetailParcelable");
            mLocation = getCampgroundLocation();
            tab = extras.getString("ReservationTab");
        }
        // Returns false when there are no extras or no parcelable, so callers can tell that no
        // reservation was loaded.
        return (reservation != null);
    }

    @Override
    protected void setHeader() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getReservationTitle());
        }
        // Logs the same title through StyleUtils under the "SetTitle" tag.
        StyleUtils.debugText("SetTitle", getReservationTitle());

        //Set the header image from the reservation's local or remote drawable
        SimpleDraweeView mImageView = findViewById(R.id.expandedImage);
        ResortNavigatorUtils.setLocalOrRemoteDrawable(mImageView, mContext, reservation.getLocalDrawable(), reservation.getDrawable());

    }

    @Override
    protected void setDescription() {
        TextView view = findViewById(R.id.description);
        su.htmlToTextView(view, reservation.getDescription());
    }

    @Override
    protected void createButtons() {

        String reservationTitle = getReservationTitle();
        // mLocation is dereferenced here, so it must be set by getModel before the buttons are
        // created.
        String phone_number = getReservationPhoneNumber(reservation, mLocation.getPhone());

        //Create Action Buttons
        LinearLayout button_bar = findViewById(R.id.button_bar);
        createCallButton(phone_number, reservationTitle, button_bar);
        createReserveButton(reservation, button_bar);
        createPhotosButton(reservation, tab, button_bar);
        createRatesButton(reservation, button_bar);

    }

    @Override
    protected void setRightColumn() {
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        //get rates for items
        if(reservation.getRates() != null) {
            // The rates are copied into a new ArrayList, so the adapter works on its own list
            // rather than on the reservation's.
            ArrayList<Rate> list = new ArrayList<>(reservation.getRates());
            recyclerView.setAdapter(new RateAdapter(this, list));
            // The right-hand details pane is shown only when rates exist; otherwise the list stays
            // visible but has no adapter.
            findViewById(R.id.right_details).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins type and title with " - " only when both are non-empty: type "Cabin" and title
     * "Lakeview" give "Cabin - Lakeview", and an empty type gives just the title.
     */
    private String getReservationTitle() {
        String title = reservation.getType();
        if(reservation.getTitle() != null && !reservation.getTitle().equals("")
                && reservation.getType() != null && !reservation.getType().equals("")) {
            title += " - ";
        }
        title += reservation.getTitle();
        return title;
    }

    private String getReservationPhoneNumber(Reservation reservation, String phoneNumber) {
        // The reservation's own phone number wins when it is non-null and non-empty; otherwise the
        // location's number passes through unchanged.
        if(reservation.getPhone()!= null && !reservation.getPhone().equals("")) {
            phoneNumber = reservation.getPhone();
        }
        return phoneNumber;
    }

    /**
     * The Rates button is added only when a rates URL is set; its link gets the reservation title
     * and the "rates_click" tag.
     */
    private void createRatesButton(final Reservation reservation, LinearLayout button_bar) {
        //Rate URL
        if(reservation.getRatesURL() != null){
            TextView handle = su.createButton(getString(R.string.rates), getString(R.string.usd_svg), button_bar, this);
            createLinkButton(reservation.getRatesURL(), reservation.getTitle(), "rates_click", handle);
        }

    }
}
