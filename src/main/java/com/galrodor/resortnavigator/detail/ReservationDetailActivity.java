/*
 * Shows a single reservation on a detail screen. getModel takes the reservation either from a
 * parcelable extra or from a live database listener on a path built from the extras, and calls
 * buildContent each time a reservation is in hand. setElementsFromModel copies the title, images,
 * description and detail buttons into inherited fields. createButtons, setDescriptionColumn and
 * setRightColumn then use the reservation and those fields to fill the button bar, the description
 * and the rates list. The listener and its reference are kept in fields so onDestroy can detach
 * them.
 */
package com.galrodor.resortnavigator.detail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.Reservation;
import com.galrodor.resortnavigator.reservations.PhotoDialog;
import com.galrodor.resortnavigator.reservations.RateAdapter;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ReservationDetailActivity extends BaseDetailActivity {
  private CampgroundLocation mCLocation;
  private Reservation reservation;
  /**
   * Tab name passed on to PhotoDialog; it stays null when the reservation is loaded by path or the
   * extra has no ReservationTab key.
   */
  private String tab;
  /**
   * mItemRef and mItemListener are set only on the database branch of getModel, so onDestroy skips
   * detaching when the reservation arrived as a parcelable.
   */
  private DatabaseReference mItemRef;
  private ValueEventListener mItemListener;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (mItemRef != null) {
      mItemRef.removeEventListener(mItemListener);
    }
  }

  protected void getModel() {
    // Set first, because createButtons dereferences it for the fallback phone number.
    mCLocation = getCampgroundLocation();

    // this activity is called from other activities
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("itemDetailParcelable")) {
        reservation = extras.getParcelable("itemDetailParcelable");
        tab = extras.getString("ReservationTab");
        buildContent();
      }
      else {
        String itemPath = null;
        if (extras.containsKey("itemDetailPath")) {
          itemPath = extras.getString("itemDetailPath");
        } else if (extras.containsKey("gridMenuItem")) {
          GridMenuItem grid = getIntent().getExtras().getParcelable("gridMenuItem");
          itemPath = grid.getDbContext() + "/" + grid.getUniqueId();
        }
        // With neither key present, or an empty path string, there is nothing to load, so the
        // screen closes and returns before any listener is attached.
        if(TextUtils.isEmpty(itemPath)) {
          finish();
          return;
        }

        DatabaseReference ref = FirebaseUtils.getDatabaseLocationRef(this);
        // The listener stays attached until the screen is destroyed, so every later change at this
        // path replaces the reservation and calls buildContent again; the path is the db context
        // plus unique id, e.g. "reservations/abc".
        mItemRef = ref.child(itemPath);
        mItemListener = mItemRef.addValueEventListener(new ValueEventListener() {
          @Override public void onDataChange(DataSnapshot dataSnapshot) {
            reservation = dataSnapshot.getValue(Reservation.class);
            // A path with no reservation (or one removed since) keeps what is shown.
            if (reservation != null) {
              buildContent();
            }
          }

          @Override public void onCancelled(DatabaseError databaseError) {
            // no op
          }
        });
      }
    }
  }

  @Override protected void setRightColumn() {
    RecyclerView recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setVisibility(View.VISIBLE);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    // Without rates the list is made visible but gets no adapter, and right_details keeps whatever
    // visibility the layout gives it.
    if(reservation.getRates() != null) {
      // The rates are copied into a new ArrayList for the adapter.
      recyclerView.setAdapter(new RateAdapter(this, new ArrayList<>(reservation.getRates())));
      findViewById(R.id.right_details).setVisibility(View.VISIBLE);
    }
  }

  protected void createButtons() {
    // getReservationTitle joins type and title: type "Cabin" and title "Lakeside" give "Cabin -
    // Lakeside", and with either one null or empty the result is the type alone.
    title = getReservationTitle();
    if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);

    // The reservation's own phone is used when non-empty; otherwise the campground location's
    // phone is used.
    String sPhone = getReservationPhoneNumber(reservation, mCLocation.getPhone());

    LinearLayout buttonBar = findViewById(R.id.button_bar);
    createCallButton(sPhone, title, buttonBar);
    createReserveButton(reservation, buttonBar);
    createPhotosButton(reservation, tab, buttonBar);
    createRatesButton(reservation, buttonBar);
    addDetailButtons(detailButtons, buttonBar);
  }

  protected void setDescriptionColumn() {
    setHours();
    su.htmlToTextView((TextView) findViewById(R.id.description), description);
  }

  public void setElementsFromModel() {
    title = reservation.getTitle();
    drawable = reservation.getDrawable();
    localDrawable = reservation.getLocalDrawable();
    description = reservation.getDescription();
    detailButtons = reservation.getDetailButtons();
  }

  protected void createPhotosButton(final Reservation reservation, final String tab, LinearLayout buttons) {
    // No photos button is made when the photo list is null or empty.
    if (reservation.getPhotos() != null && reservation.getPhotos().size() > 0) {
      TextView button = su.createButton(getString(R.string.label_photos), getString(R.string.file_image_svg), buttons, this);
      button.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          FragmentManager fm = getSupportFragmentManager();
          Bundle bundle = new Bundle();
          // The photos are copied into an ArrayList because putParcelableArrayList takes that
          // type.
          bundle.putParcelableArrayList("photos", new ArrayList<>(reservation.getPhotos()));
          bundle.putString("ReservationTab", tab);
          PhotoDialog dlg = new PhotoDialog();
          dlg.setArguments(bundle);
          dlg.show(fm, "Photos Dialog");
        }
      });
    }
  }

  protected void createReserveButton(final Reservation reservation, LinearLayout buttons) {
    // A non-empty url takes priority over a form key, and the url button opens a link. With
    // neither, no reserve button is made and call_text is set to the call-to-reserve string
    // instead.
    if ((reservation.getUrl() != null && !reservation.getUrl().equals("")) || (reservation.getFormKey() != null && !reservation.getFormKey().equals(""))) {
      TextView button = su.createButton(getString(R.string.reserve), getString(R.string.calendar_day_svg), buttons, this);
      if (reservation.getUrl() != null && !reservation.getUrl().equals("")) {
        createLinkButton(reservation.getUrl(), reservation.getType() + " " + reservation.getTitle(), "reservation_click", button);
      }
      else {
        // The network is checked once, when the button is built, not at click time. When offline,
        // the button is hidden and a long toast asks the user to call.
        if(ResortNavigatorUtils.isNetworkAvailable(this)){
          button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
              FirebaseUtils.logViewItemEvent("reservation_click", reservation.getType() + " " + reservation.getTitle(), mContext);
              // The form screen receives only the form key, under formId.
              Intent in = new Intent(mContext, CustomFormActivity.class);
              in.putExtra("formId", reservation.getFormKey());
              mContext.startActivity(in);
            }
          });
        } else {
          button.setVisibility(View.GONE);
          Toast.makeText(mContext, R.string.no_network_connection_please_call, Toast.LENGTH_LONG).show();
        }
      }
    }
    else {
      TextView text = findViewById(R.id.call_text);
      text.setText(getString(R.string.call_to_reserve));
    }
  }

  private String getReservationTitle() {
    String type = reservation.getType();
    if(reservation.getTitle() != null && !reservation.getTitle().equals("")  && reservation.getType() != null && !reservation.getType().equals("") ) {
      type = type + " - " + reservation.getTitle();
    }

    return type;
  }

  private String getReservationPhoneNumber(Reservation reservation, String locationPhone) {
    String phone = locationPhone;
    if (reservation.getPhone() != null && !reservation.getPhone().equals("")) {
      phone = reservation.getPhone();
    }

    return phone;
  }

  private void createRatesButton(final Reservation reservation, LinearLayout buttons) {
    // Only null is checked, so any non-null ratesURL gets a button, and clicks are logged under
    // the reservation title alone.
    if (reservation.getRatesURL() != null) {
      TextView button = su.createButton(getString(R.string.rates), getString(R.string.usd_svg), buttons, this);
      createLinkButton(reservation.getRatesURL(), reservation.getTitle(), "rates_click", button);
    }
  }
}
