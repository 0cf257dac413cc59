/*
 * Shows a campground's events as list rows. The rows come from a Firebase query, and each child
 * key is the event's start time in milliseconds. Binding a row hides it once the event has ended.
 * It also puts a date header above the first event of each day and resolves the location text.
 * Favorite or RSVP state comes from the lists passed in, or from a live database listener for
 * events that began before the adapter was built. The constructor fixes the time zone, "today" and
 * "now" once. It reads scan rights from shared preferences and, for scanners, follows a config
 * value that opens scanning some minutes before an event, rebinding every row when it changes.
 * stopListening drops that config listener after the FirebaseUI listening it overrides.
 */
package com.galrodor.resortnavigator.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.rewards.EventScanActivity;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Binds each Event child of the query to a MyHolder row. Every child key must parse as a long,
 * because binding reads the start time from the key and not from the model.
 */
class EventAdapter
        extends FirebaseRecyclerAdapter<Event, EventAdapter.MyHolder> {

    /**
     * Both formatters carry the campground's zone, set in the constructor, so times and dates
     * print in campground time rather than device time.
     */
    private DateTimeFormatter dfEventStartTime, dfDateHeader;

    private Activity mContext;
    private String mLocationID, mUserId;
    /**
     * startOfDay is midnight in the campground zone when the adapter is built, and it never moves
     * forward. currentTimeInMillis is the build time; events that started before it get a database
     * lookup for their favorite or RSVP state.
     */
    private Long startOfDay, currentTimeInMillis;

    /**
     * setFirstEvent stays true only until the first bind of an unexpired event. That forces a
     * header onto the first visible row.
     */
    private Boolean setFirstEvent, allowMemberEvents, userCanScan;
    private int duration = Toast.LENGTH_LONG;
    private CharSequence toastText = "";

    /**
     * firstEvents holds the start times whose rows show a date header, and firstEventsFound holds
     * the header texts already claimed. Entries are never removed, so a row that once got a header
     * keeps it on every later bind.
     */
    private Set<Long> firstEvents = new HashSet<>();
    private Set<String> userFavorites, firstEventsFound = new HashSet<>();

    private Map<String, Location> inCampgroundLocations;
    /**
     * Keyed by the event's start time as a decimal string. True means attending and false means
     * the user answered no.
     */
    private Map<String, Boolean> userRSVPS;

    private int mColorAccent;
    private Boolean displayMemberHostedIcon;
    private Boolean hasSpecialEventIcon = false;
    private DatabaseReference dbUserRef;
    private DatabaseReference scanConfigRef;
    private ValueEventListener scanConfigListener;

    private Boolean sentOldEventCall = false;
    /**
     * -1 means the scan config has not arrived, which keeps the scan icon hidden.
     * currentTimePlusMinutes stays null until then; the scan check tests scanMsBefore first, so
     * the null is never read.
     */
    private Long scanMsBefore = -1L, currentTimePlusMinutes;

    /**
     * cLocation must give an ID and a time zone ID that Joda accepts. The Location map and the
     * favorites and RSVP collections are kept as passed, not copied here.
     */
    EventAdapter(FirebaseRecyclerOptions<Event> options, Activity context, Boolean allowMemberEvents, Map<String, Location> inCampgroundLocations, Set<String> userFavorites, Map<String, Boolean> userRSVPS, CampgroundLocation cLocation) {
        super(options);
        setFirstEvent = true;
        mContext = context;
        mLocationID = cLocation.getID();
        DateTimeZone zone = DateTimeZone.forID(cLocation.getTimeZone());
        dfEventStartTime = DateTimeFormat.forPattern(mContext.getString(R.string.default_time_format));
        dfDateHeader = DateTimeFormat.forPattern(mContext.getString(R.string.written_date_format));
        dfEventStartTime = dfEventStartTime.withZone(zone);
        dfDateHeader = dfDateHeader.withZone(zone);
        // Fixed at construction, so an adapter that lives past midnight still treats the old day
        // as today.
        startOfDay = new DateTime().withZone(zone).withTimeAtStartOfDay().getMillis();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // mUserId stays null while signed out. The star click then passes a null reference to
        // updateFavorites.
        if (user != null) {
            mUserId = user.getUid();
        }
        this.inCampgroundLocations = inCampgroundLocations;
        this.allowMemberEvents = allowMemberEvents;
        this.displayMemberHostedIcon = mContext.getResources().getBoolean(R.bool.display_member_hosted_icon);

        this.userFavorites = userFavorites;
        this.userRSVPS = userRSVPS;

        StyleUtils utils = new StyleUtils(context);
        mColorAccent = utils.getColorAccent();

        this.currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

        // user can scan if allowed to scan or an admin
        SharedPreferences prefs = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        // Either flag on its own is enough to see the scan icon.
        userCanScan = prefs.getBoolean("canScan", false) || prefs.getBoolean("isAdmin", false);
        if (userCanScan) {
            // get how many minutes before an event scanning is allowed
            scanConfigRef = FirebaseUtils.getRewardsDBRef(mContext).child("rewards").child("config").child("eventMinutesBefore");
            scanConfigListener = scanConfigRef.addValueEventListener(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            long minutesBefore = -1L;
                            // A missing value keeps -1. Multiplied by 60000 ms per minute this
                            // gives -60000, which is still negative, so the scan icon stays
                            // hidden.
                            if (dataSnapshot.getValue() != null) minutesBefore = (long) dataSnapshot.getValue();
                            scanMsBefore = minutesBefore * 60000L;
                            // For example, 15 minutes gives 900000 ms, so the threshold becomes
                            // now plus 900000. The threshold is recomputed only when the config
                            // changes, not on each bind.
                            currentTimePlusMinutes = Calendar.getInstance().getTimeInMillis() + scanMsBefore;
                            // Rebinds every row so the new scan window applies to rows already on
                            // screen.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    }
            );
        }
        // Base for the per-event favorite and RSVP lookups. The binds check it for null before
        // using it.
        dbUserRef = FirebaseUtils.getUserRef(mContext);
    }

    @Override
    protected void onBindViewHolder(final MyHolder holder, final int position, final Event model) {
        // A one-element array so the location lookup callback can fill in the name after bind
        // returns. The star click reads whatever value it holds at click time.
        final String[] locationName = new String[1];
        // A recycled row stops following the favorite or RSVP of the event it showed before.
        if (holder.favoriteListener != null) {
            holder.favoriteRef.removeEventListener(holder.favoriteListener);
            holder.favoriteListener = null;
        }
        // get orig start date as timestamp
        final Long timeInMillis = Long.parseLong(getRef(position).getKey());
        long endDateDuration = model.getEndDateDuration();
        // End equals start plus duration. For example, a start of 1000000 and a duration of
        // 3600000 give 4600000; the row hides only once the clock passes 4600000.
        Long tempEndEventTime = timeInMillis + endDateDuration;
        long currentDateTime = Calendar.getInstance().getTimeInMillis();

        if (tempEndEventTime < currentDateTime) {
            // don't display expired event
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(android.R.attr.width, 0));
            // only flag the first expired event
            if (!sentOldEventCall) {
                sentOldEventCall = true;
            }

        } else {
            // hasSpecialEventIcon is set in onCreateViewHolder, so it is known before any bind
            // runs.
            if (hasSpecialEventIcon) {
                // is this event flagged as having a special character?
                if (model.getCharacter()) {
                    // Looks up the drawable by the name held in a string resource, in this app's
                    // package.
                    int drawableResourceId = mContext.getResources().getIdentifier(mContext.getString(R.string.character_drawable), "drawable", mContext.getPackageName());
                    holder.imageViewCharacter.setImageResource(drawableResourceId);
                    holder.imageViewCharacter.setVisibility(View.VISIBLE);
                } else {
                    holder.imageViewCharacter.setVisibility(View.GONE);
                }
            } else {
                holder.imageViewCharacter.setVisibility(View.GONE);
            }

            if (model.getCost()) {
                holder.imageViewCost.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewCost.setVisibility(View.GONE);
            }

            // Copies the key's time into the model. Header grouping, eventId and the scan window
            // all read getStartDate.
            model.setStartDate(timeInMillis);
            String dateHeader = getDateHeader(timeInMillis);

            // For example, two events on the same day: the first claims the header and adds its
            // start time. The second finds the header taken, so its start time is not in
            // firstEvents and its header stays hidden.
            if (setFirstEvent || !firstEventsFound.contains(dateHeader)) {
                // this is the first time on screen this date header has been found
                firstEvents.add(model.getStartDate());
                firstEventsFound.add(dateHeader);
            }
            setFirstEvent = false;

            // Restores full size, because a recycled row may have been collapsed by an earlier
            // bind of an expired event.
            holder.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (firstEvents.contains(model.getStartDate())) {
                // if this is the first event at this start date range, add a start date range header
                holder.startDateTextView.setText(dateHeader);
                holder.startDateTextView.setVisibility(View.VISIBLE);
            } else {
                holder.startDateTextView.setVisibility(View.GONE);
            }
            holder.titleTextView.setText(model.getTitle());

            // Location text is chosen in order: a known in-campground ID, then free-form text,
            // then a database lookup when the text is null. Otherwise the text is blank.
            if (model.getResortLocationId() != null && !model.getResortLocationId().equals("") && inCampgroundLocations.containsKey(model.getResortLocationId())) {
                // this is an in campground location
                locationName[0] = "@" + inCampgroundLocations.get(model.getResortLocationId()).getTitle();
                holder.locationTextView.setText(locationName[0]);

            } else if (model.getLocation() != null && !model.getLocation().equals("")) {
                // this is an off campground or free form location
                locationName[0] = "@" + model.getLocation();
                holder.locationTextView.setText(locationName[0]);

            } else if (model.getLocation() == null) {
                // if there is no location, find location title in the database
                DatabaseReference mDatabase = FirebaseUtils.getDatabaseLocationRef(mContext);
                locationName[0] = "";
                // A single read, so this listener needs no removal. The row shows the title with
                // an @ prefix, or an empty text when the record or its title is missing.
                mDatabase.child("locations/" + model.getResortLocationId()).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    Location tempLocation = dataSnapshot.getValue(Location.class);
                                    if (tempLocation != null) if (tempLocation.getTitle() != null) {
                                        if (!tempLocation.getTitle().equals("")) {
                                            locationName[0] = "@" + tempLocation.getTitle();
                                        }
                                    }
                                }
                                holder.locationTextView.setText(locationName[0]);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        }
                );
            } else {
                // Reached when the location text is empty and the ID is not in the in-campground
                // map.
                holder.locationTextView.setText("");
            }

            holder.startTimeTextView.setText(dfEventStartTime.print(timeInMillis));

            // Hosted icons appear only when member events are allowed and the display resource
            // flag is on. The type must be exactly "resort" or "member".
            if (allowMemberEvents && model.getType() != null && model.getType().equals("resort") && displayMemberHostedIcon) {
                // display resort hosted icon
                holder.imageViewHosted.setImageResource(R.drawable.ic_store_white_24dp);
                holder.imageViewHosted.setVisibility(View.VISIBLE);
                // toastText is one field shared by all rows; each row's click keeps the text set by
                // its own bind.
                toastText = mContext.getString(R.string.toast_events_resort_hosted);

            } else if (allowMemberEvents && model.getType() != null && model.getType().equals("member") && displayMemberHostedIcon) {
                // display member hosted icon
                holder.imageViewHosted.setImageResource(R.drawable.ic_person_white_24dp);
                holder.imageViewHosted.setVisibility(View.VISIBLE);
                toastText = mContext.getString(R.string.toast_events_member_hosted);
            } else {
                // no member hosted icon so remove imageview
                holder.imageViewHosted.setVisibility(View.GONE);
            }

            // click to display toast on 'member hosted'
            final CharSequence hostedText = toastText;
            holder.imageViewHosted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mContext, hostedText, duration).show();
                }
            });

            // Only type "local" maps to events-local. Null, "resort", "member" and any other type
            // all use events-resort. This folder names the database paths and the detail path
            // below.
            String prefType = "events-resort";
            if (model.getType() != null && model.getType().equals("local")) {
                prefType = "events-local";
            }
            final String eventType = prefType;
            // Same text as the row key, so it matches the keys of the RSVP map and the favorites
            // set.
            final String eventId = model.getStartDate().toString();
            // Icon colors are: accent for attending, grey for an answered no, and white when there
            // is no RSVP record.
            if (model.getRsvpRequest()) {
                // event requires RSVP
                holder.imageViewFavorite.setImageResource(R.drawable.ic_person_add_white_36dp);

                // if we can avoid a database lookup using the already downloaded list of rsvps, lets do that
                if (userRSVPS != null && userRSVPS.containsKey(eventId)) {
                    // Unboxes the Boolean from the map; containsKey has already shown the key is
                    // present.
                    if (userRSVPS.get(eventId)) {
                        // event is a current rsvp
                        model.setFavorite(true);
                        holder.imageViewFavorite.setColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        // event has not been rsvp'd to
                        model.setFavorite(false);
                        holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.greyed_out), PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (dbUserRef != null && timeInMillis < currentTimeInMillis) {
                    // event started before the list was loaded, so lookup the value in the database
                    holder.favoriteRef = dbUserRef.child("campground-locations").child(mLocationID).child("user-rsvp").child(eventType).child(eventId);
                    // The listener is kept in the holder so the next bind of this row removes it
                    // before following another event.
                    holder.favoriteListener = holder.favoriteRef.addValueEventListener(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // Without an attending child the record counts as no RSVP and
                                    // the icon turns white, not grey.
                                    if (dataSnapshot.hasChild("attending")) {
                                        Boolean isFave = dataSnapshot.child("attending").getValue(Boolean.class);
                                        if (isFave == null) isFave = false; // treat a missing value as not attending

                                        if (isFave) {
                                            // event is a current rsvp
                                            model.setFavorite(true);
                                            holder.imageViewFavorite.setColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP);
                                        } else {
                                            // event has not been rsvp'd to
                                            model.setFavorite(false);
                                            holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.greyed_out), PorterDuff.Mode.SRC_ATOP);
                                        }
                                    } else {
                                        // no current rsvp
                                        model.setFavorite(false);
                                        holder.imageViewFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            }
                    );

                } else {
                    // not in our list of rsvps, so mark it as not rsvp'd
                    model.setFavorite(false);
                    holder.imageViewFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                // if user clicks on the rsvp icon, open the rsvp screen
                holder.imageViewFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), EventRSVPActivity.class);
                        intent.putExtra("event", model);
                        // The campground extra is the in-campground Location for the event's ID,
                        // or null when the map lacks it.
                        intent.putExtra("campgroundLocation", (Parcelable) inCampgroundLocations.get(model.getResortLocationId()));
                        // Request code 2 is used only for the RSVP screen; the scan and detail
                        // screens use 1.
                        mContext.startActivityForResult(intent, 2);
                    }
                });

            } else {
                // event doesn't require RSVP
                holder.imageViewFavorite.setImageResource(R.drawable.ic_star_white_24dp);

                // if we can avoid a database lookup using the already downloaded list of favorites, lets do that
                if (userFavorites != null && userFavorites.contains(eventId)) {
                    model.setFavorite(true);
                    holder.imageViewFavorite.setColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP);

                } else if (dbUserRef != null && timeInMillis < currentTimeInMillis) {
                    // event started before the list was loaded, so lookup the value in the database
                    holder.favoriteRef = dbUserRef.child("campground-locations").child(mLocationID).child("favorites").child(eventType).child(eventId);
                    // A live listener, so the star follows changes made elsewhere until this row
                    // is rebound.
                    holder.favoriteListener = holder.favoriteRef.addValueEventListener(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Boolean isFave = dataSnapshot.child("favorite").getValue(Boolean.class);
                                    if (isFave == null) isFave = false; // because dataSnapshot.child("favorite") could be missing

                                    // Both a present favorite child and a true value are needed to
                                    // show the accent color.
                                    if (dataSnapshot.hasChild("favorite") && isFave) {
                                        model.setFavorite(true);
                                        holder.imageViewFavorite.setColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP);
                                    } else {
                                        model.setFavorite(false);
                                        holder.imageViewFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            }
                    );

                } else {
                    // not in our list of favorites, so mark it as not a favorite
                    model.setFavorite(false);
                    holder.imageViewFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                // reference to this user's favorite entry for this event; none while signed out,
                // when updateFavorites stores nothing
                final DatabaseReference eventFavoritesRef = mUserId == null ? null : FirebaseUtils.getDatabaseRef(mContext).child("user-written").child(mLocationID).child("favorites").child(eventType).child(eventId).child(mUserId);

                // if user clicks on 'star', toggle the favorite and its color
                holder.imageViewFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the model first, so updateFavorites receives the new state. The
                        // color then follows the model. The location name passed is the one held
                        // at click time, which the async lookup may have filled in by then.
                        model.setFavorite(!model.getFavorite());
                        FirebaseUtils.updateFavorites(eventFavoritesRef, model, mContext, locationName[0], eventId);
                        if (model.getFavorite()) {
                            holder.imageViewFavorite.setColorFilter(mColorAccent, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            holder.imageViewFavorite.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                });
            }

            // if user is admin or staff, display scan icon
            if (userCanScan && scanMsBefore >= 0L && (currentTimePlusMinutes > model.getStartDate() || scanMsBefore == 0L)) {
                // user requesting scan is an admin or staff and scan is allowed X minutes before the event
                // where X minutes can be 0 or more
                holder.imageViewScan.setVisibility(View.VISIBLE);
                holder.imageViewScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), EventScanActivity.class);
                        intent.putExtra("event", model);
                        // Passes the bound model, with its start date already set from the key.
                        mContext.startActivityForResult(intent, 1);
                    }
                });
            } else {
                // don't display scan button
                holder.imageViewScan.setVisibility(View.GONE);
            }

            // if user clicks on event open details with an intent
            holder.eventRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen gets the model, the in-campground Location (null when
                    // unknown) and the database path of this event.
                    Intent intent = new Intent(view.getContext(), EventDetailActivity.class);
                    intent.putExtra("event", model);
                    intent.putExtra("campgroundLocation", (Parcelable) inCampgroundLocations.get(model.getResortLocationId()));
                    // The detail path is the type folder plus the timestamp key of the bound
                    // event, for example "events-local/1700000000000".
                    intent.putExtra("itemDetailPath", eventType + "/" + eventId);
                    intent.putExtra("itemType", "event");
                    mContext.startActivityForResult(intent, 1);
                }
            });
        }
    }

    /**
     * Also stops following the scan window's config.
     */
    @Override
    public void stopListening() {
        // FirebaseUI's own listening stops first. The config listener exists only for users who
        // can scan, hence the null check.
        super.stopListening();
        if (scanConfigListener != null) {
            scanConfigRef.removeEventListener(scanConfigListener);
        }
    }

    /**
     * Events that started before today's midnight in the campground zone are grouped under
     * "Ongoing Event". This covers events still running from an earlier day, since expired ones
     * never reach here. Later events get the written date in campground time.
     */
    public String getDateHeader(long timeInMillis) {
        String dateHeader;

        if (timeInMillis < startOfDay) {
            dateHeader = "Ongoing Event";
        } else {
            dateHeader = dfDateHeader.print(timeInMillis);
        }
        return dateHeader;
    }

    @Override
    public EventAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Recomputed on each inflation. An empty character_drawable string turns the character
        // icon off for all rows.
        hasSpecialEventIcon = !mContext.getString(R.string.character_drawable).equals("");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false);
        return new EventAdapter.MyHolder(view);
    }

    /**
     * Holds the views of one list_item_event row, looked up once per inflation, and the database
     * listener that follows the favorite or RSVP of the event the row shows, if any.
     */
    public static class MyHolder extends RecyclerView.ViewHolder {
        public View view;
        RelativeLayout eventRelativeLayout;
        TextView startDateTextView, titleTextView, locationTextView, startTimeTextView;
        ImageView imageViewFavorite, imageViewScan, imageViewCost, imageViewCharacter, imageViewHosted;
        /**
         * favoriteRef and favoriteListener are set together, and only when bind starts a live
         * lookup. The listener is cleared at the start of the next bind.
         */
        DatabaseReference favoriteRef;
        ValueEventListener favoriteListener;

        public MyHolder(View v) {
            super(v);
            view = v;
            eventRelativeLayout  = v.findViewById(R.id.event);
            startDateTextView    = v.findViewById(R.id.list_start_date);
            titleTextView        = v.findViewById(R.id.list_title);
            locationTextView     = v.findViewById(R.id.list_location);
            startTimeTextView    = v.findViewById(R.id.list_start_time);
            imageViewFavorite    = v.findViewById(R.id.imageview_favorite);
            imageViewScan        = v.findViewById(R.id.imageview_scan);
            imageViewCost        = v.findViewById(R.id.imageview_cost);
            imageViewCharacter   = v.findViewById(R.id.imageview_character);
            imageViewHosted      = v.findViewById(R.id.imageview_hosted);
        }
    }
}
