/*
 * Shows the detail screen for one business or campground. onCreate sets up the toolbar, styling
 * and analytics, then buildContent loads the model from the launching intent. Only if a model was
 * found does it fill the header, a row of action buttons, the description and an overridable right
 * column. Every builder reads the shared business field, so they must run after getModel succeeds.
 * When a campground location is passed, its colours are saved to the "resort_navigator"
 * preferences and the toolbar is restyled before anything is drawn. Subclasses can swap layoutId
 * and override the protected builders.
 */
package com.galrodor.resortnavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.galrodor.resortnavigator.business.SpecialDialog;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.model.Reservation;
import com.galrodor.resortnavigator.reservations.PhotoDialog;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ItemDetailActivity extends LoginRequiredActivity {

    protected FirebaseAnalytics mFirebaseAnalytics;
    protected StyleUtils su;
    /**
     * Read by onCreate before anything is inflated, so a subclass that assigns a different layout
     * in its field initializer gets that layout instead.
     */
    protected int layoutId = R.layout.activity_item_detail;
    /**
     * Maps a DetailButton icon name to a drawable. onCreate fills it with the single "event"
     * entry, so any other name looks up null.
     */
    Map<String, Integer> buttonIconMap = new HashMap<>();
    /**
     * Null until getModel finds a parcel. Every builder method assumes it is set.
     */
    private Business business;
    /**
     * Assigned in onCreate before buildContent runs. getModel calls mContext.getSharedPreferences,
     * so assigning it later would fail with a NullPointerException.
     */
    protected Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before buildContent so that generic buttons can resolve the "event" icon.
        buttonIconMap.put("event", R.drawable.ic_event_white_36dp);
        // The layout is set before the toolbar and view lookups that follow.
        setContentView(layoutId);
        super.onCreate(savedInstanceState);
        setSupportActionBar( (Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A menu tile's screen takes its name, and asks for sign-in when the tile requires it.
        setupMenuItem();
        su = new StyleUtils(this);
        su.setCollapsableToolbarAndBackground(this);

        mContext = this;

        // On extra-large displays the right-hand details column is narrowed to 300 pixels by
        // editing its existing layout params.
        if (StyleUtils.checkExtraLargeDisplay(this)) {
            View rightDetails = findViewById(R.id.right_details);
            ViewGroup.LayoutParams params = rightDetails.getLayoutParams();
            params.width = 300;
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Runs last, after the StyleUtils, mContext and analytics fields it depends on are set.
        buildContent();
    }

    /**
     * Header, buttons, description and right column are built in that order, and none of them run
     * when getModel returns false.
     */
    protected void buildContent() {
        if (getModel()) {
            setHeader();
            createButtons();
            setDescription();
            setRightColumn();
        }
    }

    /**
     * Empty hook that subclasses can fill. It runs after the description.
     */
    protected void setRightColumn() {}

    /**
     * Prefers a campground parcel under "currentLocationParcel" and wraps it in a Business.
     * Otherwise it takes a Business from "itemDetailParcelable". It returns true only when a
     * business was obtained, so with no extras the screen shows nothing.
     */
    protected Boolean getModel() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            CampgroundLocation cLocation = extras.getParcelable("currentLocationParcel");

            if (cLocation != null) {
                business = new Business(cLocation);
                SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                // The three theme colours are taken from the location only as a set. For example,
                // if only the primary colour is empty, all three fall back to the app's resource
                // colours. Color.parseColor throws IllegalArgumentException on a string it cannot
                // parse.
                if (!TextUtils.isEmpty(cLocation.getColorAccent()) && !TextUtils.isEmpty(cLocation.getColorBackground()) && !TextUtils.isEmpty(cLocation.getColorPrimary())) {
                    prefsEditor.putInt("colorAccent", Color.parseColor(cLocation.getColorAccent()));
                    prefsEditor.putInt("colorBackground", Color.parseColor(cLocation.getColorBackground()));
                    prefsEditor.putInt("colorPrimary", Color.parseColor(cLocation.getColorPrimary()));
                } else {
                    prefsEditor.putInt("colorAccent", ContextCompat.getColor(this, R.color.app_colorAccent));
                    prefsEditor.putInt("colorBackground", ContextCompat.getColor(this, R.color.app_background));
                    prefsEditor.putInt("colorPrimary", ContextCompat.getColor(this, R.color.app_colorPrimary));
                }

                // Falls back first to the location's accent, even when the theme set fell back.
                // For example, an accent of #FF0000 with an empty primary stores the app accent as
                // colorAccent but #FF0000 as colorHighlightedText.
                if (!TextUtils.isEmpty(cLocation.getColorHighlightedText())) {
                    StyleUtils.debugText("cLocation.getColorHighlightedText()", cLocation.getColorHighlightedText());
                    prefsEditor.putInt("colorHighlightedText", Color.parseColor(cLocation.getColorHighlightedText()));
                } else if (!TextUtils.isEmpty(cLocation.getColorAccent())) {
                    prefsEditor.putInt("colorHighlightedText", Color.parseColor(cLocation.getColorAccent()));
                } else {
                    prefsEditor.putInt("colorHighlightedText", ContextCompat.getColor(this, R.color.app_colorAccent));
                }

                // Written only when present, so otherwise the colorIcon value saved by an earlier
                // location stays in preferences.
                if (!TextUtils.isEmpty(cLocation.getColorIcon())) {
                    prefsEditor.putInt("colorIcon", Color.parseColor(cLocation.getColorIcon()));
                }

                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the StyleUtils built next sees the new colours.
                prefsEditor.apply();

                // StyleUtils is rebuilt after the colours are saved and then applied to the
                // collapsing toolbar.
                su = new StyleUtils(this);
                CollapsingToolbarLayout mCollapsingToolbarLayout = (CollapsingToolbarLayout) mContext.findViewById(R.id.collapsing_toolbar);
                su.setCollapsableToolbarAndBackground(mCollapsingToolbarLayout);
            } else {
                business = extras.getParcelable("itemDetailParcelable");
            }
        }

        return business != null;
    }

    protected void setHeader() {
        // When the business asks for its name, it goes in the action bar. Otherwise the title is
        // blanked, the scrims are hidden, and the name appears only while the app bar is fully
        // collapsed.
        if(business.getDisplayName()) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(business.getTitle());
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(" ");
            }

            findViewById(R.id.scrim_bottom).setVisibility(View.GONE);
            findViewById(R.id.scrim_top).setVisibility(View.GONE);

            final CollapsingToolbarLayout mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                boolean isShow = false;
                int scrollRange = -1;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The scroll range is measured on the first callback, because the layout is
                    // laid out by then.
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }

                    // verticalOffset runs from 0 when expanded to minus the scroll range when
                    // collapsed. With a range of 400, an offset of -400 gives 0 and shows the
                    // title. A later offset of -399 clears it, and isShow keeps the blank title
                    // from being set again on every scroll step.
                    if (scrollRange + verticalOffset == 0) {
                        mCollapsingToolbarLayout.setTitle(business.getTitle());
                        isShow = true;
                    } else if(isShow) {
                        mCollapsingToolbarLayout.setTitle(" ");
                        isShow = false;
                    }
                }
            });
        }

        // Fills the expanded header image from the business's local drawable or its remote
        // drawable.
        ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) findViewById(R.id.expandedImage), mContext, business.getLocalDrawable(), business.getDrawable());
    }

    protected void setDescription() {
        // The always-open flag wins over any hours list and shows the open 24/7 text instead. With
        // no hours and no flag, the hours container keeps the visibility it has in the layout.
        if(!business.getHours().isEmpty() && !business.getAlways()) {
            findViewById(R.id.hours_container).setVisibility(View.VISIBLE);
            su.buildHoursText(business.getHours(), (TextView) findViewById(R.id.hours), (TextView) findViewById(R.id.days), false);
        } else if(business.getAlways()) {
            findViewById(R.id.hours_container).setVisibility(View.VISIBLE);
            TextView days = ((TextView) findViewById(R.id.days));
            days.setVisibility(View.VISIBLE);
            days.setText(getString(R.string.open_24_7));
        }

        // The address container is always shown. What it contains is left to
        // StyleUtils.buildAddress.
        RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.address_container);
        addressLayout.setVisibility(View.VISIBLE);
        su.buildAddress(business, addressLayout);

        su.htmlToTextView((TextView) findViewById(R.id.description), business.getDescription());
    }

    /**
     * Buttons appear in the bar in the order they are created here, and the call button gets the
     * call_text id that other methods look up.
     */
    protected void createButtons() {
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);

        createCallButton(business.getPhone(), business.getTitle(), buttonBar);
        createMapButton(business, buttonBar);
        createWebsiteButton(business.getWebsite(), business.getTitle(), buttonBar);
        // Unlike the website button, the menu button is added without checking its URL.
        createMenuButton(business.getMenu(), business.getTitle(), buttonBar);
        createSpecialButton(business, buttonBar);
        createReserveButton(business, buttonBar);
        addDetailButtons(business.getDetailButtons(), buttonBar);
    }

    /**
     * Uses 0 as the dateTime passed on to each button's action intent.
     */
    protected void addDetailButtons(List<DetailButton> detailButtons, LinearLayout buttonBar) {
        addDetailButtons(detailButtons, buttonBar, 0L);
    }

    /**
     * Does nothing for a null list. A button without an analytics title gets one made from the
     * business and button titles, such as "Pool_Hours", and this changes the DetailButton objects
     * themselves.
     */
    protected void addDetailButtons(List<DetailButton> detailButtons, LinearLayout buttonBar, long dateTime) {
        if(detailButtons != null) {
            for(DetailButton detailButton : detailButtons) {
                if(TextUtils.isEmpty(detailButton.getAnalyticsTitle())) {
                    detailButton.setAnalyticsTitle(business.getTitle() + "_" + detailButton.getTitle());
                }

                createGenericButton(detailButton, buttonBar, dateTime);
            }
        }
    }

    /**
     * An SVG from the icon data is preferred. Otherwise the icon name is looked up in
     * buttonIconMap.
     */
    protected void createGenericButton(final DetailButton detailButton, LinearLayout buttonBar, final long dateTime) {
        TextView genericButton = null;

        if(detailButton.getIconData() != null && !TextUtils.isEmpty(detailButton.getIconData().getSvg())) {
            genericButton = su.createButton(detailButton.getTitle(), detailButton.getIconData().getSvg(), buttonBar, this);
        } else {
            genericButton = su.createButton(detailButton.getTitle(), buttonIconMap.get(detailButton.getIcon()), buttonBar, this);
        }

        genericButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FirebaseUtils.logViewItemEvent("button_click", detailButton.getAnalyticsTitle(), mContext);
                // The target intent is built from the button's action, key and parameters,
                // together with the dateTime given when the button was made.
                Intent actionIntent =  ResortNavigatorUtils.getActionIntent(detailButton.getAction(), detailButton.getActionKey(), mContext, dateTime, detailButton.getActionParams());

                /*  Pass the type and path from this activity to the next one. */
                Bundle extras = getIntent().getExtras();

                if(extras != null) {
                    if(extras.containsKey("itemDetailPath")) {
                        actionIntent.putExtra("itemDetailPath", extras.getString("itemDetailPath"));
                    }
                    if(extras.containsKey("itemType")) {
                        actionIntent.putExtra("itemType", extras.getString("itemType"));
                    }
                }

                mContext.startActivity(actionIntent);
            }
        });
    }

    /**
     * The business is handed to SpecialDialog under the "business-type" argument key.
     */
    private void openSpecialAlert(Business business) {
        FragmentManager fm = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putParcelable("business-type", business);
        SpecialDialog specialDialog = new SpecialDialog();
        specialDialog.setArguments(bundle);
        specialDialog.show(fm, "Special Dialog");
    }

    /**
     * Added only for a non-empty URL. It gets the website_button id and logs its clicks as
     * "website_click" through the shared link handler.
     */
    protected void createWebsiteButton(String website, String title, LinearLayout buttonBar) {
        if(checkNotEmpty(website)) {
            TextView websiteButton = su.createButton(getString(R.string.website), getString(R.string.link_svg), buttonBar, this);
            websiteButton.setId(R.id.website_button);
            createLinkButton(website, title, "website_click", websiteButton);
        }
    }

    /**
     * The call_text id set here is what the Reservation overload of createReserveButton later
     * relabels.
     */
    protected void createCallButton(String number, String title, LinearLayout buttonBar) {
        if(checkNotEmpty(number)) {
            TextView call = su.createButton(getString(R.string.call), getString(R.string.call_svg), buttonBar, this);
            call.setId(R.id.call_text);
            ResortNavigatorUtils.manageCallButton(number, mContext, call, title);
        }
    }

    /**
     * Shown when there is an address, a city, or both coordinates. A lone latitude or longitude is
     * not enough.
     */
    private void createMapButton(final Business business, LinearLayout buttonBar) {
        if(business != null && (!TextUtils.isEmpty(business.getAddress())
                || !TextUtils.isEmpty(business.getCity())
                || (!TextUtils.isEmpty(business.getLatitude()) && !TextUtils.isEmpty(business.getLongitude())))) {
            TextView mapButton = su.createButton(getString(R.string.map), getString(R.string.map_svg), buttonBar, this);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logViewItemEvent("map_click", business.getTitle(), mContext);
                    String url = null;

                    try {
                        StringBuilder mapsURL = new StringBuilder();

                        // Coordinates take priority over the postal fields. For example, latitude
                        // "44.1" and longitude "-73.2" become "44.1, -73.2", which is encoded as
                        // "44.1%2C+-73.2".
                        if(!TextUtils.isEmpty(business.getLatitude()) && !TextUtils.isEmpty(business.getLongitude())) {
                            mapsURL.append(business.getLatitude());
                            mapsURL.append(", ");
                            mapsURL.append(business.getLongitude());
                        } else {
                            // Otherwise the query is assembled as "address city, state zip", and
                            // each part is added only if present. State and zip are checked only
                            // for null, so an empty state still adds its trailing space.
                            if(!TextUtils.isEmpty(business.getAddress())) {
                                mapsURL.append(business.getAddress());
                                mapsURL.append(" ");
                            }

                            if(!TextUtils.isEmpty(business.getCity())) {
                                mapsURL.append(business.getCity());
                                mapsURL.append(", ");
                            }

                            if(business.getState() != null) {
                                mapsURL.append(business.getState());
                                mapsURL.append(" ");
                            }

                            if(business.getZip() != null) {
                                mapsURL.append(business.getZip());
                            }
                        }

                        url = String.format(Locale.ENGLISH,"https://www.google.com/maps/search/?api=1&query=%s", URLEncoder.encode(mapsURL.toString(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(websiteIntent);
                }
            });
        }
    }

    /**
     * Whitespace-only strings count as not empty.
     */
    private Boolean checkNotEmpty(String string) {
        return string != null && !string.equals("");
    }

    /**
     * This overload works from two Location objects and leaves building the button to StyleUtils.
     */
    protected void createMapButton(final Location location, final Location inCampgroundLocation, LinearLayout buttonBar) {
        su.createMapButton(mContext, location, inCampgroundLocation, buttonBar);
    }

    /**
     * All link-style buttons go through here. The event name tells their clicks apart in
     * analytics.
     */
    protected void createLinkButton(final String url, final String title, final String eventName, TextView view) {
        StyleUtils.createLinkButton(mContext, url, title, eventName, view);
    }

    private void createMenuButton(final String url, final String title, LinearLayout buttonBar) {
        TextView menu = su.createButton(getString(R.string.menu), getString(R.string.restaurant_menu_svg), buttonBar, this);
        createLinkButton(url, title, "menu_click", menu);
    }

    /**
     * The popup behaviour decides the automatic display. 0 never opens it. 1 opens it once and
     * records a key such as "42_12345", built from the business id and the hash of the special's
     * description, so a changed description shows the popup again. 2 opens it every time.
     */
    private void createSpecialButton(final Business business, LinearLayout buttonBar) {
        if(business.getHasSpecial()) {
            TextView special = su.createButton(getString(R.string.special), R.drawable.ic_new_releases_white_36dp, buttonBar, this);

            if (business.getSpecialPopupBehavior() != 0)  {
                SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                String key = business.getId() + "_" + business.getSpecialDescription().hashCode();

                // Any other nonzero value also opens the popup when no key is stored, but never
                // records one.
                if(!prefs.contains(key) || (business.getSpecialPopupBehavior() == 2)) {
                    FirebaseUtils.logViewItemEvent("special_display", business.getTitle(), mContext);
                    openSpecialAlert(business);

                    if (business.getSpecialPopupBehavior() == 1) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean(key, true);
                        prefsEditor.apply();
                    }
                }
            }

            special.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logViewItemEvent("special_click", business.getTitle(), mContext);
                    // A tap counts both as a click and as a display, matching the event logged
                    // when the popup opens automatically.
                    FirebaseUtils.logViewItemEvent("special_display", business.getTitle(), mContext);
                    openSpecialAlert(business);
                }
            });
        }
    }

    /**
     * Added only when the reservation has at least one photo. The list is copied into an ArrayList
     * because Bundle.putParcelableArrayList needs one, and the tab name goes with it to
     * PhotoDialog.
     */
    protected void createPhotosButton(final Reservation reservation, final String tab, LinearLayout buttonBar) {
        if(reservation.getPhotos() != null && reservation.getPhotos().size() > 0) {
            TextView photos = su.createButton(getString(R.string.label_photos), getString(R.string.file_image_svg), buttonBar, this);
            photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("photos", new ArrayList<>(reservation.getPhotos()));
                    bundle.putString("ReservationTab", tab);
                    PhotoDialog photoDialog = new PhotoDialog();
                    photoDialog.setArguments(bundle);
                    photoDialog.show(fm, "Photos Dialog");
                }
            });
        }
    }

    /**
     * Added only for a non-empty reservation URL. Clicks are logged as "reservation_click".
     */
    protected void createReserveButton(final Business business, LinearLayout buttonBar) {
        if(business.getReservationURL() != null && !business.getReservationURL().equals("")) {
            TextView button = su.createButton(getString(R.string.reserve), getString(R.string.calendar_day_svg), buttonBar, this);
            createLinkButton(business.getReservationURL(), business.getTitle(), "reservation_click", button);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A reservation URL is preferred over a form key. A form needs the network, and that is
     * checked once when the button is built, not when it is tapped.
     */
    protected void createReserveButton(final Reservation reservation, LinearLayout buttonBar) {
        if((reservation.getUrl() != null && !reservation.getUrl().equals("")) || (reservation.getFormKey() != null && !reservation.getFormKey().equals(""))) {
            TextView button = su.createButton(getString(R.string.reserve), getString(R.string.calendar_day_svg), buttonBar, this);

            if (reservation.getUrl() != null && !reservation.getUrl().equals("")) {
                createLinkButton(reservation.getUrl(), reservation.getType() + " " + reservation.getTitle(), "reservation_click", button);
            } else {
                if(ResortNavigatorUtils.isNetworkAvailable(ItemDetailActivity.this)) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FirebaseUtils.logViewItemEvent("reservation_click", reservation.getType() + " " + reservation.getTitle(), mContext);
                            Intent myIntent = new Intent(mContext, CustomFormActivity.class);
                            myIntent.putExtra("formId", reservation.getFormKey());
                            mContext.startActivity(myIntent);
                        }
                    });
                } else {
                    // With no network, the form button is hidden and the user is asked to call
                    // instead.
                    button.setVisibility(View.GONE);
                    Toast.makeText(mContext, R.string.no_network_connection_please_call, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // With neither a URL nor a form key, the call button is relabelled "call to reserve".
            // This relies on createCallButton having added the call_text view first, and
            // findViewById returns null if it did not.
            TextView callText = (TextView) findViewById(R.id.call_text);
            callText.setText(getString(R.string.call_to_reserve));
        }
    }

    /**
     * Uses the intent's campground parcel when present. Otherwise it reads the JSON saved under
     * "currentLocationJson" with Gson, and returns null when neither exists.
     */
    protected CampgroundLocation getCampgroundLocation() {
        Bundle extras = getIntent().getExtras();
        CampgroundLocation cLocation = null;

        if (extras != null && getIntent().hasExtra("currentLocationParcel")) {
            cLocation = getIntent().getParcelableExtra("currentLocationParcel");
        } else {
            SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            String json = prefs.getString("currentLocationJson", null);

            if (json != null) {
                cLocation = new Gson().fromJson(json, CampgroundLocation.class);
            }
        }

        return cLocation;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //respond to menu item selection
        if (id == android.R.id.home) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to the existing parent instance instead of stacking
            // a new one. When no parent is declared, the event falls through to the superclass.
            Intent upIntent = NavUtils.getParentActivityIntent(this);

            if (upIntent != null) {
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the asset manager of the activity's resources.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }
}
