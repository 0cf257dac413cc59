package com.galrodor.resortnavigator.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.store.StoreListingActivity;
import com.galrodor.resortnavigator.user.LoginRequiredActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared detail screen for items loaded from intent extras or from the database. A subclass loads
 * its model in getModel, copies it into the fields below in setElementsFromModel, and then calls
 * buildContent, which fills the header, button bar, description and right column of
 * activity_business_detail.
 */
public abstract class BaseDetailActivity extends LoginRequiredActivity {

    protected StyleUtils su;
    protected Activity mContext;

    // Header and body values, set by the subclass in setElementsFromModel. A null displayName
    // shows the title in the toolbar, as true does.
    protected String title;
    protected Boolean displayName = true;
    protected String drawable;
    protected String localDrawable;
    protected Boolean always = false;
    protected Map<String, List<Hours>> hours;
    protected String description;
    protected List<DetailButton> detailButtons;

    /**
     * Icon names a detail button may give in place of SVG data. onCreate puts only "event" here,
     * so any other name looks up null.
     */
    private Map<String, Integer> buttonIconMap = new HashMap<>();
    /**
     * Kept so a rebuild can remove it. It is null while the title shows in the toolbar.
     */
    private AppBarLayout.OnOffsetChangedListener mTitleOffsetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before getModel, so every later createGenericButton call can read it.
        buttonIconMap.put("event", R.drawable.ic_event_white_36dp);
        // The layout is set before super.onCreate, because the parent classes look up the
        // toolbar during their own onCreate.
        setContentView(R.layout.activity_business_detail);
        super.onCreate(savedInstanceState);
        // A menu tile's screen takes its name, and asks for sign-in when the tile requires it.
        setupMenuItem();

        // mContext must be set before getModel, which reads preferences through it.
        mContext = this;
        su = new StyleUtils(this);
        su.setCollapsableToolbarAndBackground(this);

        if (StyleUtils.checkExtraLargeDisplay(this)) {
            View rightDetails = findViewById(R.id.right_details);
            ViewGroup.LayoutParams params = rightDetails.getLayoutParams();
            // Pixels, as layout params widths are.
            params.width = 300;
        }

        // Hours and address stay hidden until setHours or setAddress has something to show.
        findViewById(R.id.hours_container).setVisibility(View.GONE);
        findViewById(R.id.address_container).setVisibility(View.GONE);

        // The model may load asynchronously; the subclass calls buildContent once it has it.
        getModel();
    }

    /**
     * Loads the item to show and calls buildContent when it is available. A subclass with nothing
     * to load finishes instead.
     */
    protected abstract void getModel();

    /**
     * Copies the loaded model into the header and body fields.
     */
    public void setElementsFromModel() {
        // Nothing to copy here; each subclass knows its own model.
    }

    /**
     * Builds (or rebuilds, on a later database change) every part of the screen in order. The
     * subclass's createButtons may read fields that setElementsFromModel has just set.
     */
    protected void buildContent() {
        setElementsFromModel();
        setHeader();
        createButtons();
        setDescriptionColumn();
        // Runs last, so a subclass's setRightColumn can show right_details, which the default
        // hides.
        setRightColumn();
    }

    /**
     * The title goes to the toolbar or waits for the header to collapse, depending on displayName.
     * The header image is set in both cases.
     */
    protected void setHeader() {
        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

        // A rebuild replaces the earlier title listener rather than stacking another one.
        if (mTitleOffsetListener != null) {
            appBarLayout.removeOnOffsetChangedListener(mTitleOffsetListener);
            mTitleOffsetListener = null;
        }

        if (displayName == null || displayName) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        } else {
            // With display name off the title shows only once the header has collapsed, and the
            // image scrims are removed.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(" ");
            }
            findViewById(R.id.scrim_bottom).setVisibility(View.GONE);
            findViewById(R.id.scrim_top).setVisibility(View.GONE);

            mTitleOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
                boolean isShow = false;
                // -1 means not yet measured. The range is read on the first offset change and then
                // kept, so with a 400 px range the title appears at offset -400.
                int scrollRange = -1;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }

                    // Fully collapsed when the offset is minus the scroll range.
                    if (scrollRange + verticalOffset == 0) {
                        collapsingToolbarLayout.setTitle(title);
                        isShow = true;
                    } else if (isShow) {
                        collapsingToolbarLayout.setTitle(" ");
                        isShow = false;
                    }
                }
            };
            appBarLayout.addOnOffsetChangedListener(mTitleOffsetListener);
        }

        ResortNavigatorUtils.setLocalOrRemoteDrawable((SimpleDraweeView) findViewById(R.id.expandedImage), mContext, localDrawable, drawable);
    }

    /**
     * The default bar holds only the item's generic detail buttons.
     */
    protected void createButtons() {
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        addDetailButtons(detailButtons, buttonBar);
    }

    protected void setDescriptionColumn() {
        setHours();
        if (description != null) {
            su.htmlToTextView((TextView) findViewById(R.id.description), description);
        }
    }

    /**
     * The right column stays hidden unless a subclass fills it.
     */
    protected void setRightColumn() {
        findViewById(R.id.right_details).setVisibility(View.GONE);
    }

    /**
     * Lists the opening hours, grouped by StyleUtils, unless the item is always open, which shows
     * the 24/7 text instead. No hours and not always open leaves the block hidden.
     */
    protected void setHours() {
        // always is a Boolean. Null counts as false here, where unboxing it directly would throw.
        boolean isAlways = always != null && always;
        View hoursContainer = findViewById(R.id.hours_container);

        // Always open takes precedence over any listed hours.
        if (hours != null && !hours.isEmpty() && !isAlways) {
            hoursContainer.setVisibility(View.VISIBLE);
            su.buildHoursText(hours, (TextView) findViewById(R.id.hours), (TextView) findViewById(R.id.days), false);
        } else if (isAlways) {
            hoursContainer.setVisibility(View.VISIBLE);
            // Only the days view carries the 24/7 text.
            findViewById(R.id.hours).setVisibility(View.GONE);
            TextView days = (TextView) findViewById(R.id.days);
            days.setVisibility(View.VISIBLE);
            days.setText(getString(R.string.open_24_7));
        } else {
            hoursContainer.setVisibility(View.GONE);
        }
    }

    protected void setAddress(Business business) {
        RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.address_container);
        // Shown first; StyleUtils.buildAddress hides what the business does not have.
        addressLayout.setVisibility(View.VISIBLE);
        su.buildAddress(business, addressLayout);
    }

    /**
     * The campground passed as "currentLocationParcel", else the one stored as JSON in the
     * preferences, else null.
     */
    protected CampgroundLocation getCampgroundLocation() {
        CampgroundLocation cLocation = null;

        // The intent extra takes precedence over the stored campground, even when both exist.
        if (getIntent().getExtras() != null && getIntent().hasExtra("currentLocationParcel")) {
            cLocation = getIntent().getParcelableExtra("currentLocationParcel");
        } else {
            // The same preferences file that EventRSVPActivity reads the campground time zone from
            // and CustomFormActivity writes form times to.
            SharedPreferences prefs = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
            String json = prefs.getString("currentLocationJson", null);

            if (json != null) {
                cLocation = new Gson().fromJson(json, CampgroundLocation.class);
            }
        }

        return cLocation;
    }

    protected void createCallButton(String phone, String title, LinearLayout buttonBar) {
        // A null or empty phone adds no call button.
        if (!TextUtils.isEmpty(phone)) {
            TextView call = su.createButton(getString(R.string.call), getString(R.string.call_svg), buttonBar, this);
            // The id lets a reserve or order button relabel it later.
            call.setId(R.id.call_text);
            ResortNavigatorUtils.manageCallButton(phone, mContext, call, title);
        }
    }

    protected void createWebsiteButton(String website, String title, LinearLayout buttonBar) {
        // A null or empty website adds no button.
        if (!TextUtils.isEmpty(website)) {
            TextView websiteButton = su.createButton(getString(R.string.website), getString(R.string.link_svg), buttonBar, this);
            websiteButton.setId(R.id.website_button);
            createLinkButton(website, title, "website_click", websiteButton);
        }
    }

    /**
     * Opens the URL in a browser on click and logs eventName. A blank URL hides the button, so
     * callers may create the button first and let this decide.
     */
    protected void createLinkButton(final String url, final String title, final String eventName, TextView button) {
        StyleUtils.createLinkButton(mContext, url, title, eventName, button);
    }

    protected void addDetailButtons(List<DetailButton> detailButtons, LinearLayout buttonBar) {
        // 0 is passed on to getActionIntent for buttons with no time of their own.
        addDetailButtons(detailButtons, buttonBar, 0L);
    }

    protected void addDetailButtons(List<DetailButton> detailButtons, LinearLayout buttonBar, long dateTime) {
        // A null list adds no buttons.
        if (detailButtons != null) {
            for (DetailButton detailButton : detailButtons) {
                // A blank analytics title becomes "<item title>_<button title>".
                if (TextUtils.isEmpty(detailButton.getAnalyticsTitle())) {
                    // The default is written back into the DetailButton, so later rebuilds keep it
                    // even if the title changes. A null title gives the prefix "null".
                    detailButton.setAnalyticsTitle(title + "_" + detailButton.getTitle());
                }
                createGenericButton(detailButton, buttonBar, dateTime);
            }
        }
    }

    private void createGenericButton(final DetailButton detailButton, LinearLayout buttonBar, final long dateTime) {
        TextView genericButton;

        // An SVG icon wins; otherwise the icon name is looked up in buttonIconMap.
        if (detailButton.getIconData() != null && !TextUtils.isEmpty(detailButton.getIconData().getSvg())) {
            genericButton = su.createButton(detailButton.getTitle(), detailButton.getIconData().getSvg(), buttonBar, this);
        } else {
            genericButton = su.createButton(detailButton.getTitle(), buttonIconMap.get(detailButton.getIcon()), buttonBar, this);
        }

        genericButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logViewItemEvent("button_click", detailButton.getAnalyticsTitle(), mContext);
                // dateTime is fixed when the button is created, not when it is clicked.
                Intent actionIntent = ResortNavigatorUtils.getActionIntent(detailButton.getAction(), detailButton.getActionKey(), mContext, dateTime, detailButton.getActionParams());

                // The item's type and path go on to the next screen, e.g. to a booking made from it.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.containsKey("itemDetailPath")) {
                        actionIntent.putExtra("itemDetailPath", extras.getString("itemDetailPath"));
                    }
                    if (extras.containsKey("itemType")) {
                        actionIntent.putExtra("itemType", extras.getString("itemType"));
                    }
                }

                mContext.startActivity(actionIntent);
            }
        });
    }

    /**
     * Map button for a location. When an in-campground location is given, every address field
     * comes from it. An address, city or coordinates open a map search; otherwise an action key
     * or searchable name opens the resort's own map.
     */
    protected void createMapButton(final Location location, final Location inCampgroundLocation, LinearLayout buttonBar) {
        su.createMapButton(mContext, location, inCampgroundLocation, buttonBar);
    }

    /**
     * Map button for a location of the community, named by its key under "locations". The
     * location is read once; the button takes the place in the bar it was asked for, even though
     * it arrives after the buttons created after this call.
     */
    protected void createMapButton(final LinearLayout buttonBar, String communityLocationKey) {
        // The count is taken now, before the read returns. For example, with call and website in
        // the bar (index 0 and 1) and a store button added after this call, the map button is
        // appended fourth and then moved to index 2, between website and store.
        final int position = buttonBar.getChildCount();

        FirebaseUtils.getDatabaseLocationRef(mContext).child("locations").child(communityLocationKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Location location = dataSnapshot.getValue(Location.class);
                        // A missing location adds no button.
                        if (location == null) {
                            return;
                        }

                        // createMapButton may add nothing, so only a new child is moved.
                        int before = buttonBar.getChildCount();
                        // The location is its own in-campground location, so one without an
                        // address can still open the resort map.
                        createMapButton(location, location, buttonBar);
                        if (buttonBar.getChildCount() > before) {
                            View mapButton = buttonBar.getChildAt(buttonBar.getChildCount() - 1);
                            buttonBar.removeView(mapButton);
                            // Math.min keeps the index in range if the bar now has fewer children
                            // than when the position was taken.
                            buttonBar.addView(mapButton, Math.min(position, buttonBar.getChildCount()));
                        }
                    }

                    // A failed read adds no button.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Opens the store item with this key, as a message's "view item" button does.
     */
    protected void createStoreButton(LinearLayout buttonBar, final String storeKey) {
        TextView storeButton = su.createButton(getString(R.string.view_item), getString(R.string.shopping_cart_svg), buttonBar, this);
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A booking made from a menu tile has no item, so no title: the store item names it then.
                FirebaseUtils.logViewItemEvent("store_click", title != null ? title : storeKey, mContext);
                Intent intent = new Intent(mContext, StoreListingActivity.class);
                intent.putExtra("storeItemKey", storeKey);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Opens the custom form with this key.
     */
    protected void createFormButton(LinearLayout buttonBar, final String formKey) {
        TextView formButton = su.createButton(getString(R.string.open_form), getString(R.string.file_alt_svg), buttonBar, this);
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A booking made from a menu tile has no item, so no title: the form names it then.
                FirebaseUtils.logViewItemEvent("form_click", title != null ? title : formKey, mContext);
                Intent intent = new Intent(mContext, CustomFormActivity.class);
                intent.putExtra("formId", formKey);
                mContext.startActivity(intent);
            }
        });
    }
}
