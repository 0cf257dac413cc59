/*
 * Shows the detail screen for one event: it gets the event from intent extras, from saved state or
 * from a database read, resolves the venue, then fills the header, buttons, description and
 * date/time column. getModel picks the source and calls buildEventScreen, either directly or from
 * a single-value database callback, so the screen is built only after event has been assigned. The
 * header, favorite, scan and hunt controls each start their own database reads and update their
 * views when those reads return. event, inCampgroundLocation and locationName are fields that the
 * build steps and the click listeners read later, and the first two are saved and restored when
 * the activity is recreated.
 */
package com.galrodor.resortnavigator.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.detail.BaseDetailActivity;
import com.galrodor.resortnavigator.hunts.HuntDetailActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Hunt;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.rewards.EventScanActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventDetailActivity extends BaseDetailActivity {
    /**
     * The event being shown; every build step dereferences it, so it must be non-null before
     * buildEventScreen runs.
     */
    private Event event;
    /**
     * Root reference for the current campground's data, set in getModel; the location lookups and
     * the event-by-URL read are made relative to it.
     */
    private DatabaseReference mLocationDatabase;
    /**
     * Text for the location row. While the header's lookup is pending it holds the resort location
     * id with '/' replaced by '_'. Afterwards it holds the resolved title, the event's own
     * location text, or an empty string. The favorite click reads it at click time.
     */
    private String locationName;
    /**
     * Venue record for the event: passed in by the caller, restored from state, or read from the
     * locations node; null when none was found.
     */
    private Location inCampgroundLocation;
    /**
     * The campground this screen belongs to; it supplies the time zone for formatting, the ID used
     * in favorite paths and the member-hosted flag.
     */
    private CampgroundLocation mLocation;
    /**
     * True when either the canScan or the isAdmin preference is set; decides whether a scan button
     * is created at all.
     */
    private Boolean userCanScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState stored. getModel uses the restored event only when the
        // intent carries neither an event nor an EVENT_URL extra.
        if (savedInstanceState != null) {
            event = savedInstanceState.getParcelable("event");
            inCampgroundLocation = savedInstanceState.getParcelable("campgroundLocation");
        }
    }

    @Override
    protected void buildContent() {
        getModel();
    }

    /**
     * Chooses the event source in priority order: an event extra, then an EVENT_URL extra, then a
     * previously restored event. The preferences are read first, so userCanScan is set before any
     * path reaches createScanButton.
     */
    @Override
    protected void getModel() {
        mLocation = getCampgroundLocation();
        mLocationDatabase = FirebaseUtils.getDatabaseLocationRef(this);
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // Either preference grants scanning; both default to false when absent.
        userCanScan = mSharedPreferences.getBoolean("canScan", false) || mSharedPreferences.getBoolean("isAdmin", false);

        Bundle intentData = getIntent().getExtras();
        if (null != intentData && getIntent().hasExtra("event")) {
            event = intentData.getParcelable("event");
            if (getIntent().hasExtra("campgroundLocation")) {
                inCampgroundLocation = intentData.getParcelable("campgroundLocation");
                // An explicit location from the caller skips the database read. Without that extra
                // and without a resort location id, the event's own location text is shown.
                buildEventScreen();
            } else if (event.getResortLocationId() != null && !event.getResortLocationId().equals("")) {
                // Looks the venue up once by the raw resort location id. A missing node leaves
                // inCampgroundLocation null, and setHeader then makes its own lookup with the
                // slash-replaced id.
                mLocationDatabase.child("locations").child(event.getResortLocationId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    inCampgroundLocation = dataSnapshot.getValue(Location.class);
                                }
                                buildEventScreen();
                            }

                            // If the read is cancelled, buildEventScreen is never called and the
                            // screen stays empty.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                //no data to set
                            }
                        });
            } else {
                buildEventScreen();
            }
        } else if (null != intentData && getIntent().hasExtra("EVENT_URL")) {
            // The extra is a path under the campground root, and the event stored there carries no
            // start date of its own.
            String eventUrl = intentData.getString("EVENT_URL");
            if (eventUrl != null) {
                mLocationDatabase.child(eventUrl)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A snapshot for a missing path still has a key, so the value is
                                // checked; with no event there the screen is not built.
                                if (dataSnapshot.getValue() != null) {
                                    event = dataSnapshot.getValue(Event.class);
                                    // The node's key must be numeric, because it becomes the start
                                    // date in milliseconds; for example, key 1500 gives startDate
                                    // 1500. Long.parseLong throws NumberFormatException for any
                                    // other key. Favorites are keyed by this same value.
                                    event.setStartDate(Long.parseLong(dataSnapshot.getKey()));
                                    buildEventScreen();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                //no data to set
                            }
                        });
            }
        } else if (event  != null) {
            buildEventScreen();
        }
    }

    /**
     * Fills the title, header image and location row. The image comes from the event first, then
     * from the venue. When neither supplies one, the app bar is collapsed and nested scrolling is
     * turned off, so the empty header area does not open.
     */
    @Override
    protected void setHeader() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(event.getTitle());
        }
        boolean noImage = true;
        //the location text is set later by the database callback
        boolean locationPending = false;
        final TextView eventLocation = findViewById(R.id.event_location);

        // A null or empty drawable leaves noImage true, so the venue's image can be tried instead.
        if (event.getDrawable() != null && !event.getDrawable().equals("")) {
            noImage = false;
            try {
                //a remote drawable is a valid URL, otherwise it names a local resource
                //noinspection unused
                URL url = new URL(event.getDrawable());
                Uri uri = Uri.parse(event.getDrawable());
                final SimpleDraweeView image = findViewById(R.id.expandedImage);
                image.setImageURI(uri);
            } catch (MalformedURLException e) {
                final SimpleDraweeView image = findViewById(R.id.expandedImage);
                image.setImageResource(getResources().getIdentifier(event.getDrawable(), "drawable", getPackageName()));
            }
        }

        // Three cases: a known venue gives the title directly, a resort location id triggers a
        // lookup, and otherwise the event's free-text location is used.
        if (inCampgroundLocation != null) {
            locationName = inCampgroundLocation.getTitle();
            if (noImage) {
                ResortNavigatorUtils.setLocalOrRemoteDrawable(findViewById(R.id.expandedImage), mContext, inCampgroundLocation.getLocalDrawable(),
                        inCampgroundLocation.getDrawable());
            }
        } else if (event.getResortLocationId() != null && !event.getResortLocationId().equals("")) {
            // Marked pending so the placeholder below is not written to the view; the callback
            // sets the text itself.
            locationPending = true;
            // Copied to a final local so the callback can read it.
            final boolean drawableNotSet = noImage;
            // Slashes are replaced before the id is used as a child key, so an id "area/pool"
            // reads locations/area_pool. The placeholder is non-empty, so the row is not hidden
            // while the lookup is running.
            locationName = (event.getResortLocationId().replaceAll("/", "_"));
            mLocationDatabase.child("locations/" + locationName)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                Location location = dataSnapshot.getValue(Location.class);
                                //make no image collapse the image
                                if (drawableNotSet && location != null && location.getDrawable() != null && !location.getDrawable().equals("")) {
                                    ResortNavigatorUtils.setLocalOrRemoteDrawable(findViewById(R.id.expandedImage), mContext, location.getLocalDrawable(), location.getDrawable());
                                } else if (drawableNotSet) {
                                    final AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
                                    appBarLayout.setExpanded(false);
                                    final NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);
                                    nestedScrollView.setNestedScrollingEnabled(false);
                                }

                                // A blank or missing venue title falls back to the event's own
                                // location text.
                                if (location != null && location.getTitle() != null && !location.getTitle().equals("")) {
                                    locationName = (location.getTitle());
                                } else {
                                    locationName = (event.getLocation());
                                }
                            } else {
                                //make no image collapse the image
                                if (drawableNotSet) {
                                    final AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
                                    appBarLayout.setExpanded(false);
                                    final NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);
                                    nestedScrollView.setNestedScrollingEnabled(false);
                                }
                                locationName = (event.getLocation());
                            }
                            eventLocation.setText(locationName);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        } else  {
            if (event.getLocation() != null) {
                //make no image collapse the image
                if (noImage) {
                    final AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
                    appBarLayout.setExpanded(false);
                    final NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);
                    nestedScrollView.setNestedScrollingEnabled(false);
                }
                locationName = (event.getLocation());
            } else {
                //make no image collapse the image
                if (noImage) {
                    final AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
                    appBarLayout.setExpanded(false);
                    final NestedScrollView nestedScrollView = findViewById(R.id.nested_scroll_view);
                    nestedScrollView.setNestedScrollingEnabled(false);
                }
                locationName = "";
            }
        }
        // Writes the text only in the synchronous cases; a pending lookup writes it in its
        // callback.
        if (!locationPending && locationName != null && !locationName.equals("")) {
            eventLocation.setText(locationName);
        }
        // Hides both the value and its label when there is nothing to show.
        if (locationName == null || locationName.equals("")) {
            eventLocation.setVisibility(View.GONE);
            findViewById(R.id.event_location_label).setVisibility(View.GONE);
        }
    }

    @Override
    protected void setDescriptionColumn() {
        final TextView eventDescription = findViewById(R.id.description);
        su.htmlToTextView(eventDescription, event.getDescription());
    }

    /**
     * The favorite button gets its view id before createRSVPButton looks that id up to hide it, so
     * these two calls must stay in this order.
     */
    @Override
    protected void createButtons() {
        final LinearLayout buttonBar = findViewById(R.id.button_bar);
        createScanButton(buttonBar);
        createFavoriteButton(buttonBar);
        createRSVPButton(buttonBar);
        createCallButton(event.getPhone(), event.getTitle(), buttonBar);
        createMapButton(event, inCampgroundLocation, buttonBar);
        createWebsiteButton(event.getWebsite(), event.getTitle(), buttonBar);
        createTicketingButton(event.getTicketing(), event.getTitle(), buttonBar);
        createHuntButton(event.getHuntKey(), buttonBar);
        addDetailButtons(event.getDetailButtons(), buttonBar, event.getStartDate());

    }

    /**
     * Formats the start and end in the campground's time zone, not the device's. The end is the
     * start plus getEndDateDuration. When both print the same day string, the date line shows it
     * once; an event that crosses midnight in that zone shows "start - end". The time line always
     * shows both times.
     */
    @Override
    protected void setRightColumn() {
        findViewById(R.id.event_details).setVisibility(View.VISIBLE);
        findViewById(R.id.right_details).setVisibility(View.VISIBLE);
        final DateTimeFormatter time = DateTimeFormat.forPattern(getString(R.string.default_time_format));
        final DateTimeFormatter date = DateTimeFormat.forPattern("E M/d");
        // DateTimeZone.forID throws IllegalArgumentException for an unknown id, so the
        // campground's time zone must be a valid zone id.
        final DateTimeZone formatTimeZone = DateTimeZone.forID(mLocation.getTimeZone());
        final DateTimeFormatter fTime = time.withZone(formatTimeZone);
        final DateTimeFormatter fDate = date.withZone(formatTimeZone);
        final TextView eventAudience = findViewById(R.id.event_audience);
        eventAudience.setText(ResortNavigatorUtils.upperFirstLetter(event.getAudience()));
        // Only campgrounds that allow member-hosted events show who hosts the event, and that text
        // is taken from the event type.
        if (mLocation.getAllowMemberHosted()) {
            StyleUtils.debugText("mLocation.getAllowMemberHosted()", mLocation.getAllowMemberHosted());
            final TextView eventHostedBy = findViewById(R.id.event_hosted_by);
            eventHostedBy.setText(ResortNavigatorUtils.upperFirstLetter(event.getType()));
            eventHostedBy.setVisibility(View.VISIBLE);
            findViewById(R.id.event_hosted_by_label).setVisibility(View.VISIBLE);
        }
        final TextView eventDate = findViewById(R.id.event_time_date);
        String start = fDate.print(event.getStartDate());
        // endLong is reused for the time line, so a zero duration prints the same time on both
        // sides of the dash.
        long endLong = event.getStartDate() + event.getEndDateDuration();
        String end = fDate.print(endLong);
        if (!start.equals(end)) {
            eventDate.setText(start + " - " + end);
        } else {
            eventDate.setText(start);
        }
        final TextView eventTime = findViewById(R.id.event_time_time);
        eventTime.setText(fTime.print(event.getStartDate()) + " - " + fTime.print(endLong));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same keys that onCreate reads back.
        savedInstanceState.putParcelable("event", event);
        savedInstanceState.putParcelable("campgroundLocation", inCampgroundLocation);
        super.onSaveInstanceState(savedInstanceState);
    }

    //build screen from info
    private void buildEventScreen() {
        // Marks the result OK for the caller, then runs setHeader before createButtons, so
        // locationName is already assigned, or pending, when any button listener can read it.
        setResult(RESULT_OK, new Intent());
        setHeader();
        createButtons();
        setDescriptionColumn();
        setRightColumn();
    }

    private void createRSVPButton(LinearLayout buttonBar) {
        // Offered only for events that request RSVPs. The RSVP button replaces the favorite
        // button, which must already exist with the id favorite_button.
        if (event.getRsvpRequest()) {
            final TextView rsvpButton = su.createButton(getString(R.string.rsvp), R.drawable.ic_person_add_white_36dp, buttonBar, this);
            findViewById(R.id.favorite_button).setVisibility(View.GONE);//take out favorite button if rsvp button is present
            rsvpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the event and venue under the same extra keys that getModel reads.
                    final Intent intent = new Intent(mContext, EventRSVPActivity.class);
                    intent.putExtra("event", event);
                    intent.putExtra("campgroundLocation", inCampgroundLocation);
                    mContext.startActivity(intent);
                }
            });
        }
    }

    private void createHuntButton(String huntKey, LinearLayout buttonBar) {
        // Compared with the event start in milliseconds since the epoch, so the button appears
        // only once the event has started. The check runs once per build, so a screen left open
        // past the start does not gain the button.
        Long now = Calendar.getInstance().getTimeInMillis();
        if (huntKey != null && !huntKey.equals("") && now > event.getStartDate()) {
            final TextView huntButton = su.createButton(getString(R.string.start_hunt), getString(R.string.search_svg), buttonBar, this);
            huntButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hunt is fetched on click rather than in advance, by querying the hunts
                    // whose key child equals the event's hunt key.
                    Query query = FirebaseUtils.getDatabaseLocationRef(mContext).child("hunts").orderByChild("key").equalTo(event.getHuntKey());
                    StyleUtils.debugText("query", query.getRef().toString());
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            StyleUtils.debugText("dataSnapshot", String.valueOf(dataSnapshot.getChildrenCount()));
                            // Only the first matching hunt is opened, because the loop breaks
                            // after one; if nothing matches, nothing opens.
                            for (DataSnapshot hunt : dataSnapshot.getChildren()) {
                                //only should be one hunt with this key
                                Hunt huntFound = hunt.getValue(Hunt.class);
                                Intent intent = new Intent(mContext, HuntDetailActivity.class);
                                intent.putExtra("itemDetailParcelable", huntFound);
                                intent.putExtra("itemType", "hunt");
                                mContext.startActivityForResult(intent, 5014);
                                break;
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            //no data to set
                        }
                    });
                }
            });
        }
    }

    /**
     * The ticketing button is created whatever the url is; the url, which may be null or empty, is
     * handed to createLinkButton together with the label "ticketing_click".
     */
    private void createTicketingButton(final String url, String title, LinearLayout buttonBar) {
        final TextView ticketingButton = su.createButton(getString(R.string.ticketing), getString(R.string.ticket_alt_svg), buttonBar, this);
        createLinkButton(url, title, "ticketing_click", ticketingButton);
    }

    private void createScanButton(LinearLayout buttonBar) {
        // The button is created first, then shown or hidden once the rewards config value
        // eventMinutesBefore arrives. addValueEventListener keeps listening, so each later change
        // to that value re-runs the check.
        if (userCanScan) {
            final TextView scanButton = su.createButton(getString(R.string.scan_event), getString(R.string.barcode_read_svg), buttonBar, this);
            FirebaseUtils.getRewardsDBRef(this).child("rewards")
                    .child("config")
                    .child("eventMinutesBefore")
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            long scanMsBefore;
                            //remember this is in milliseconds
                            if (dataSnapshot.getValue() != null) {
                                // Minutes become milliseconds; for example, 30 gives 30 × 60 ×
                                // 1000 = 1,800,000. The value is cast to Long, the type the
                                // database returns for whole numbers.
                                scanMsBefore = (Long) dataSnapshot.getValue() * 60 * 1000;
                            } else {
                                //if not set the scan button is hidden
                                scanMsBefore = -1;
                            }
                            long now = Calendar.getInstance().getTimeInMillis();
                            Long eventAvailable = now + scanMsBefore;
                            // With a window of 30 minutes, the button shows when now + 1,800,000
                            // is past the start, so from 30 minutes before the start onward. A
                            // window of 0 shows it at any time, and the -1 from a missing value
                            // always hides it.
                            if (scanMsBefore >= 0 && (eventAvailable > event.getStartDate() || scanMsBefore == 0)) {
                                scanButton.setText(R.string.scan_event);
                                scanButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final Intent intent = new Intent(v.getContext(), EventScanActivity.class);
                                        intent.putExtra("event", event);
                                        // The scan screen receives only the event, not the venue.
                                        mContext.startActivityForResult(intent, 1); //typical activity result
                                    }
                                });
                            } else {
                                scanButton.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            //no data to set
                        }
                    });
        }
    }
    private void createFavoriteButton(LinearLayout buttonBar) {
        // The button is created and given its id before the sign-in check, so it exists for
        // createRSVPButton even for signed-out users, who get no listener and keep the add text.
        final TextView favoriteButton = su.createButton(getString(R.string.add_favorite), R.drawable.baseline_star_white_36, buttonBar, this);
        favoriteButton.setId(R.id.favorite_button);

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            final String userId = user.getUid();
            String eventType;
            // Only the type "local" maps to events-local; every other type, including null, is
            // treated as a resort event.
            if (event.getType() != null && event.getType().equals("local")) {
                eventType = "events-local";
            } else {
                eventType = "events-resort";
            }
            final DatabaseReference userRef = FirebaseUtils.getUserRef(mContext);
            // The favorite flag is read once from the user's own node, while clicks write to a
            // user-written node keyed by campground ID, event category, start time and user id.
            // The start date string serves as the event's key in both paths.
            if (userRef != null) {
                //set the starting text
                userRef
                        .child("campground-locations")
                        .child(mLocation.getID())
                        .child("favorites")
                        .child(eventType)
                        .child(event.getStartDate().toString())
                        .child("favorite")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A missing or false value shows the add text; the cast expects
                                // the stored value to be a boolean.
                                if (dataSnapshot.getValue() != null && (boolean) dataSnapshot.getValue()) {
                                    event.setFavorite(true);
                                    favoriteButton.setText(R.string.remove_favorite);
                                } else {
                                    event.setFavorite(false);
                                    favoriteButton.setText(R.string.add_favorite);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.e("EventDetailActivity", databaseError.toString());
                            }
                        });
                //set the favorites update when button is clicked
                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatabaseReference eventReferenceRef = FirebaseUtils.getDatabaseRef(mContext)
                                .child("user-written")
                                .child(mLocation.getID())
                                .child("favorites")
                                .child(eventType)
                                .child(event.getStartDate().toString())
                                .child(userId);
                        // The local flag is flipped before updateFavorites is called, so that call
                        // receives the new state, and the label is then set from the same flag.
                        event.setFavorite(!event.getFavorite());
                        // locationName is read at click time. If the header lookup has finished,
                        // it holds the resolved title and the tag is, for example, "@Pool"; if
                        // not, it may still hold the id placeholder.
                        FirebaseUtils.updateFavorites(eventReferenceRef, event, mContext, "@" + locationName, String.valueOf(event.getStartDate()));
                        favoriteButton.setText(event.getFavorite() ? R.string.remove_favorite : R.string.add_favorite);
                    }
                });
            }
        }
    }
}
