/*
 * Shows one business and its action buttons. getModel takes the business from one of three
 * sources. A location parcel also saves that location's colours and restyles the toolbar. A
 * business parcel is shown as passed. A database path gets a persistent listener that rebuilds the
 * content on each change. setElementsFromModel copies the business into the shared detail fields,
 * and createButtons fills the button bar plus a separate favourite bar; several of these buttons
 * read or write preferences and the user's database nodes. The item listener is removed in
 * onDestroy.
 */
package com.galrodor.resortnavigator.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.business.SpecialDialog;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class BusinessDetailActivity extends BaseDetailActivity {
    /**
     * The business being shown; every button and description method reads it, so it must be set
     * before buildContent runs.
     */
    private Business business;
    /**
     * Local favourite state, set by one read in createFavoriteButton and flipped on each click.
     */
    private Boolean isfavorite = false;
    /**
     * Set only on the database-path branch of getModel and null otherwise, which is why onDestroy
     * checks it.
     */
    private DatabaseReference mItemRef;
    private ValueEventListener mItemListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mItemRef != null) {
            mItemRef.removeEventListener(mItemListener);
        }
    }

    @Override
    protected void getModel() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The location parcel takes priority over every other extra.
            CampgroundLocation cLocation = bundle.getParcelable("currentLocationParcel");
            if (cLocation != null) {
                business = new Business(cLocation);
                setCommunityLocationColors(cLocation);
                buildContent();
            } else {
                // A business parcel is shown exactly as passed, with no database listener.
                if (bundle.containsKey("itemDetailParcelable")) {
                    business = bundle.getParcelable("itemDetailParcelable");
                    buildContent();
                } else {
                    String itemDetailPath = null;
                    if (bundle.containsKey("itemDetailPath")) {
                        itemDetailPath = bundle.getString("itemDetailPath");
                    }
                    // A gridMenuItem replaces any itemDetailPath; for example, context dining with
                    // id 7 gives the path dining/7.
                    if (bundle.containsKey("gridMenuItem")) {
                        GridMenuItem currentGridMenuItem = getIntent().getExtras().getParcelable("gridMenuItem");
                        itemDetailPath = currentGridMenuItem.getDbContext() + "/" + currentGridMenuItem.getUniqueId();
                    }

                    // With no path from either extra, the screen closes.
                    if (TextUtils.isEmpty(itemDetailPath)) {
                        finish();
                        return;
                    }

                    // This is a persistent listener, so every remote change rebuilds the content
                    // until the screen is destroyed. Null snapshots are ignored, which keeps the
                    // last shown business.
                    mItemRef = FirebaseUtils.getDatabaseLocationRef(this).child(itemDetailPath);
                    // addValueEventListener returns the listener it was given, so mItemListener is
                    // the same object that onDestroy removes.
                    mItemListener = mItemRef.addValueEventListener(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    business = dataSnapshot.getValue(Business.class);
                                    if (business != null) {
                                        buildContent();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                }
            }
        }
    }

    @Override
    protected void createButtons() {
        LinearLayout parent = (LinearLayout) findViewById(R.id.button_bar);
        // Clearing first lets a repeated call rebuild the bar instead of adding to it.
        parent.removeAllViews();
        // Buttons are added in this order, which sets their order in the bar; the favourite and
        // notifications buttons go to their own bar instead.
        createCallButton(business.getPhone(), business.getTitle(), parent);
        createMapButton(business, parent);
        createWebsiteButton(business.getWebsite(), business.getTitle(), parent);
        createMenuButton(business.getMenu(), business.getTitle(), parent);
        createSpecialButton(business, parent);
        createReserveButton(business, parent);
        createFavoriteButton(business);
        addDetailButtons(detailButtons, parent);

        // The bar is hidden when no button was added to it; the favourite bar is not counted.
        if (parent.getChildCount() == 0) {
            parent.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setDescriptionColumn() {
        // Hours are shown only when present, while the address and description are always set.
        if (business.getHours() != null) {
            setHours();
        }
        setAddress(business);
        TextView description = (TextView) findViewById(R.id.description);
        su.htmlToTextView(description, this.description);
    }

    @Override
    public void setElementsFromModel() {
        // Copies the business into the fields the base screen renders from, including the
        // description that setDescriptionColumn shows.
        title = business.getTitle();
        displayName = business.getDisplayName();
        drawable = business.getDrawable();
        localDrawable = business.getLocalDrawable();
        always = business.getAlways();
        hours = business.getHours();
        description = business.getDescription();
        detailButtons = business.getDetailButtons();
    }

    private void setCommunityLocationColors(CampgroundLocation cLocation) {
        SharedPreferences pref = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Accent, background and primary come from the location only if all three are non-empty;
        // otherwise all three take the app defaults, so the two sets are never mixed.
        if (!TextUtils.isEmpty(cLocation.getColorAccent()) &&
                !TextUtils.isEmpty(cLocation.getColorBackground()) &&
                !TextUtils.isEmpty(cLocation.getColorPrimary())) {
            edit.putInt("colorAccent", Color.parseColor(cLocation.getColorAccent()));
            edit.putInt("colorBackground", Color.parseColor(cLocation.getColorBackground()));
            edit.putInt("colorPrimary", Color.parseColor(cLocation.getColorPrimary()));
        } else {
            edit.putInt("colorAccent", ContextCompat.getColor(this, R.color.app_colorAccent));
            edit.putInt("colorBackground", ContextCompat.getColor(this, R.color.app_background));
            edit.putInt("colorPrimary", ContextCompat.getColor(this, R.color.app_colorPrimary));
        }

        // Highlighted text falls back first to the location accent, then to the app accent.
        if (!TextUtils.isEmpty(cLocation.getColorHighlightedText())) {
            edit.putInt("colorHighlightedText", Color.parseColor(cLocation.getColorHighlightedText()));
        } else {
            if (!TextUtils.isEmpty(cLocation.getColorAccent())) {
                edit.putInt("colorHighlightedText", Color.parseColor(cLocation.getColorAccent()));
            } else {
                edit.putInt("colorHighlightedText", ContextCompat.getColor(this, R.color.app_colorAccent));
            }
        }
        // Without an icon colour this key is not written, so any value stored earlier remains.
        if (!TextUtils.isEmpty(cLocation.getColorIcon())) {
            edit.putInt("colorIcon", Color.parseColor(cLocation.getColorIcon()));
        }

        // apply updates the in-memory preferences at once, so any read made by the StyleUtils
        // created next already sees these colours; that StyleUtils then restyles the collapsing
        // toolbar.
        edit.apply();
        su = new StyleUtils(this);

        CollapsingToolbarLayout collapsableToolbar = (CollapsingToolbarLayout) mContext.findViewById(R.id.collapsing_toolbar);
        su.setCollapsableToolbarAndBackground(collapsableToolbar);
    }

    private void createMapButton(final Business business, LinearLayout parent) {
        if (business == null)
            return;

        // The map button is left out when address and city are both empty and latitude or
        // longitude is missing.
        if (TextUtils.isEmpty(business.getAddress())
                && TextUtils.isEmpty(business.getCity())
                && (TextUtils.isEmpty(business.getLatitude()) || TextUtils.isEmpty(business.getLongitude()))) {
            return;
        }

        TextView item = su.createButton(getString(R.string.map), getString(R.string.map_svg), parent, this);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logViewItemEvent("map_click", business.getTitle(), mContext);
                String address = null;
                try {
                    StringBuilder addressBuilder = new StringBuilder();
                    // Coordinates are used when both are set, giving for example 44.1, -85.2;
                    // otherwise the address parts are joined, so 1 Main St, Lakeside, MI and 49000
                    // give 1 Main St Lakeside, MI 49000.
                    if (business.getLatitude() != null &&
                            business.getLongitude() != null) {
                        addressBuilder.append(business.getLatitude());
                        addressBuilder.append(", ");
                        addressBuilder.append(business.getLongitude());
                    } else {
                        if (!TextUtils.isEmpty(business.getAddress())) {
                            addressBuilder.append(business.getAddress());
                            addressBuilder.append(" ");
                        }

                        if (!TextUtils.isEmpty(business.getCity())) {
                            addressBuilder.append(business.getCity());
                            addressBuilder.append(", ");
                        }

                        if (business.getState() != null) {
                            addressBuilder.append(business.getState());
                            addressBuilder.append(" ");
                        }

                        if (business.getZip() != null) {
                            addressBuilder.append(business.getZip());
                        }
                    }
                    // The query text is URL-encoded as UTF-8 and placed into a Google Maps search
                    // link, which is opened with ACTION_VIEW.
                    address = String.format(Locale.ENGLISH, "https://www.google.com/maps/search/?api=1&query=%s", URLEncoder.encode(addressBuilder.toString(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                mContext.startActivity(mapIntent);
            }
        });
    }

    private void openSpecialAlert(Business business) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle arguments = new Bundle();
        // The dialog receives the whole business as a parcelable under the business-type key.
        arguments.putParcelable("business-type", business);
        SpecialDialog specialDialog = new SpecialDialog();
        specialDialog.setArguments(arguments);
        specialDialog.show(fragmentManager, "Special Dialog");
    }

    private void createSpecialButton(final Business business, LinearLayout parent) {
        if (business.getHasSpecial()) {
            // The button is added whenever hasSpecial is true, before any popup decision is made.
            TextView item = su.createButton(getString(R.string.special), R.drawable.ic_new_releases_white_36dp, parent, this);
            // popup behavior: 0 = never, 1 = once, 2 = always
            if (business.getSpecialPopupBehavior() != 0) {

                SharedPreferences pref = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                // The identifier joins the id and the description's hash, for example id 12 and
                // hash 345 give 12_345, so a changed description counts as a new special and shows
                // once again.
                String identifier = business.getId() + "_" + business.getSpecialDescription().hashCode();

                // A stored flag blocks only behaviour 1; behaviour 2 ignores it, and only
                // behaviour 1 writes it.
                if (!pref.contains(identifier) || business.getSpecialPopupBehavior() == 2) {
                    FirebaseUtils.logViewItemEvent("special_display", business.getTitle(), mContext);
                    openSpecialAlert(business);
                    if (business.getSpecialPopupBehavior() == 1) {
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean(identifier, true);
                        edit.apply();
                    }
                }
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click always opens the dialog, whatever the popup behaviour, and logs both
                    // a click event and a display event.
                    FirebaseUtils.logViewItemEvent("special_click", business.getTitle(), mContext);
                    FirebaseUtils.logViewItemEvent("special_display", business.getTitle(), mContext);
                    openSpecialAlert(business);
                }
            });
        }
    }

    private void createMenuButton(final String menu, final String title, LinearLayout parent) {
        // No menu button appears for a null or empty menu; otherwise the link, title and event
        // name go to createLinkButton.
        if (!TextUtils.isEmpty(menu)) {
            String event = "menu_click";

            TextView item = su.createButton(getString(R.string.menu), getString(R.string.restaurant_menu_svg), parent, this);
            createLinkButton(menu, title, event, item);
        }
    }

    private void createFavoriteButton(final Business business) {
        // The favourite bar is left untouched unless favourites are allowed and a user is signed
        // in.
        if (!business.getAllowFavorite())
            return;

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null)
            return;


        final String userId = user.getUid();

        LinearLayout parent = findViewById(R.id.favorite_bar);
        // Clearing first keeps a repeated call from stacking buttons in the favourite bar.
        parent.removeAllViews();
        parent.setVisibility(View.VISIBLE);

        TextView item = su.createButton(getString(R.string.drawer_item_notifications), R.drawable.baseline_notifications_white_36, parent, this);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the messages screen and passes it the business id and title.
                Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
                intent.putExtra("detailId", business.getId());
                intent.putExtra("detailTitle", business.getTitle());
                mContext.startActivity(intent);
            }
        });

        final TextView favoriteButton = su.createButton(getString(R.string.action_favorite), R.drawable.baseline_star_white_36, parent, this);

        //get firebase ref
        DatabaseReference databaseReference = FirebaseUtils.getUserRef(mContext);
        // Both checks come after the two buttons are added, so when either value is null the
        // favourite button keeps its initial text and the read and click handler below are
        // skipped.
        if (databaseReference == null) return;

        String location = FirebaseUtils.getCampgroundLocationId(mContext);
        if (location == null) return;

        //read the current favorite state
        databaseReference.child("detail-pages").child("favorites").child(business.getId())
            .addListenerForSingleValueEvent(
            new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // A missing value counts as not a favourite; a stored value is cast to
                    // Boolean.
                    isfavorite = dataSnapshot.getValue() != null && (Boolean) dataSnapshot.getValue();
                    favoriteButton.setText(getFavoriteText(isfavorite));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("EventDetailActivity", databaseError.toString());
                }
            });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle writes under user-written/detail-pages/favorites/<business id>/<user
                // id>, starting from the root reference.
                DatabaseReference favoriteRef = FirebaseUtils.getDatabaseRef(mContext).child("user-written")
                        .child("detail-pages")
                        .child("favorites")
                        .child(business.getId())
                        .child(userId);

                // The local state flips first and updateDetailFavorites receives the new value;
                // the label then follows, and no write result is checked here.
                isfavorite = !isfavorite;
                FirebaseUtils.updateDetailFavorites(favoriteRef, business,
                        mContext, isfavorite);
                favoriteButton.setText(getFavoriteText(isfavorite));
            }
        });
    }

    private int getFavoriteText(Boolean isfavorite) {
        // Returns a string resource id, which setText resolves to the label text.
        if (isfavorite) {
            return R.string.remove_favorite;
        } else {
            return R.string.add_favorite;
        }
    }

    private void createReserveButton(final Business business, LinearLayout parent) {
        // The reserve button appears only for a non-null, non-empty URL, and reservation_click is
        // passed to createLinkButton as its event name.
        if (business.getReservationURL() != null && !business.getReservationURL().equals("")) {
            TextView button = su.createButton(getString(R.string.reserve), getString(R.string.calendar_day_svg), parent, this);
            String event = "reservation_click";
            createLinkButton(business.getReservationURL(), business.getTitle(), event, button);
            button.setVisibility(View.VISIBLE);
        }
    }
}
