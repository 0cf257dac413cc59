/*
 * Lets a guest post an event to the events tabs they are allowed to use, then closes. onCreate
 * works out those tabs from the intent extras and closes at once if there are none. Otherwise it
 * reads the community's locations once and only then builds the form, so every picker has its
 * options before it appears. Pressing submit validates the fields and turns the date and times
 * into milliseconds in the campground's time zone. It then writes the event under events-{tab id},
 * first probing for a start-time key that no other event uses.
 */
package com.galrodor.resortnavigator.forms;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Event;
import com.galrodor.resortnavigator.model.Tab;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.listener.OnFormSubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerDate;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementPickerTime;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementTextMultiLine;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Form for a guest to add an event to one of the events tabs the community lets guests post to
 * ("userCreatedEventTab1" and "userCreatedEventTab2"). The event is written under
 * events-{tab id}, keyed by its start time in milliseconds, as the events list reads it.
 */
public class NewEventFormActivity extends AppCompatActivity {

    /**
     * Each tag identifies one form element, so submitForm can read that element's value with
     * getFormElement. The TAG_TAB element is added only when two tabs are offered, which is why
     * submitForm checks it for null.
     */
    private static final int TAG_TITLE = 1;
    private static final int TAG_DESCRIPTION = 2;
    private static final int TAG_TAB = 3;
    private static final int TAG_LOCATION = 4;
    private static final int TAG_LOCATION_TEXT = 5;
    private static final int TAG_AUDIENCE = 6;
    private static final int TAG_START_DATE = 7;
    private static final int TAG_START_TIME = 8;
    private static final int TAG_END_TIME = 9;
    private static final int TAG_SUBMIT = 20;

    /**
     * Maps from the title shown in a picker to the database key.
     */
    private Map<String, String> tabsMap = new HashMap<>();
    /**
     * Holds location title to database key. If two locations share a title, the title appears
     * twice in the picker but the map keeps only the later key, so both entries store the same
     * location.
     */
    private Map<String, String> locationsMap = new HashMap<>();
    /**
     * Tab 1 is always added before tab 2, so index 0 is the tab used when no picker is shown.
     */
    private List<String> tabTitles = new ArrayList<>();
    private List<String> locations = new ArrayList<>();

    /**
     * Stays null until buildForm runs inside the location callback; submitForm can only be reached
     * through this builder's submit button.
     */
    private FormBuilder mFormBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Add Event");
        }
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        // Must run before the emptiness check below, because it fills tabTitles and tabsMap.
        setTabs();
        // No tab open to guests means there is nowhere to post.
        if (tabTitles.isEmpty()) {
            finish();
            return;
        }

        // The community's locations are offered by title and stored by key.
        FirebaseUtils.getDatabaseLocationRef(this).child("locations").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Locations with a missing or empty title are skipped, so they can never
                        // be chosen or stored.
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            String title = (String) snapshot.child("title").getValue();
                            if (!TextUtils.isEmpty(title)) {
                                locations.add(title);
                                locationsMap.put(title, snapshot.getKey());
                            }
                        }
                        // Runs once, after the single read, so the location picker starts with the
                        // full list.
                        buildForm();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                }
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * The tabs guests may post to. Titles and ids come from the events screen's "itemTabs"; without
     * them the default tabs are resort and local, as on the events screen.
     */
    private void setTabs() {
        Bundle extras = getIntent().getExtras();
        boolean tab1 = false;
        boolean tab2 = false;
        ArrayList<Tab> tabs = null;

        if (extras != null) {
            tab1 = extras.getBoolean("userCreatedEventTab1", false);
            tab2 = extras.getBoolean("userCreatedEventTab2", false);
            tabs = extras.getParcelableArrayList("itemTabs");
        }

        String title1 = getString(R.string.title_section_events_tab1);
        String title2 = getString(R.string.title_section_events_tab2);
        String id1 = "resort";
        String id2 = "local";
        // Example: if itemTabs holds one entry with title "Pool" and id "pool", tab 1 takes those
        // values. Tab 2 keeps the string resource title and the id "local". A null title or id in
        // an entry keeps just that default.
        if (tabs != null && tabs.size() > 0 && tabs.get(0) != null) {
            if (tabs.get(0).getTitle() != null) title1 = tabs.get(0).getTitle();
            if (tabs.get(0).getId() != null) id1 = tabs.get(0).getId();
        }
        if (tabs != null && tabs.size() > 1 && tabs.get(1) != null) {
            if (tabs.get(1).getTitle() != null) title2 = tabs.get(1).getTitle();
            if (tabs.get(1).getId() != null) id2 = tabs.get(1).getId();
        }

        if (tab1) {
            tabTitles.add(title1);
            tabsMap.put(title1, id1);
        }
        // Only tab 2 also needs a non-empty title. If both titles are equal, the list shows the
        // title twice but the map keeps id2 for it.
        if (tab2 && !TextUtils.isEmpty(title2)) {
            tabTitles.add(title2);
            tabsMap.put(title2, id2);
        }
    }

    private void buildForm() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        // The form library calls this listener when the submit element is pressed, and the
        // listener hands off to submitForm.
        mFormBuilder = new FormBuilder(this, recyclerView, new OnFormSubmitListener() {
            @Override
            public void onSubmit(FormElementSubmit baseFormElement) {
                submitForm();
            }
        });

        FormElementTextSingleLine titleElement = FormElementTextSingleLine.createInstance()
                .setTag(TAG_TITLE)
                .setTitle("Title")
                .setHint("Name the event")
                .setRequired(true);

        FormElementTextMultiLine descriptionElement = FormElementTextMultiLine.createInstance()
                .setTag(TAG_DESCRIPTION)
                .setTitle("Description")
                .setHint("What is happening")
                .setRequired(true);

        // With a single tab open to guests there is nothing to choose.
        FormElementPickerSingle tabElement = null;
        // The picker appears only when both tabs are open to guests; otherwise submitForm falls
        // back to tabTitles.get(0).
        if (tabTitles.size() > 1) {
            tabElement = FormElementPickerSingle.createInstance()
                    .setTag(TAG_TAB)
                    .setTitle("List")
                    .setHint("Choose where it is listed")
                    .setPickerTitle("Choose where it is listed")
                    .setRequired(true)
                    .setOptions(tabTitles);
        }

        // The location is either one of the community's locations or free text; both are optional.
        FormElementPickerSingle locationElement = FormElementPickerSingle.createInstance()
                .setTag(TAG_LOCATION)
                .setTitle("Location")
                .setHint("Choose a location")
                .setPickerTitle("Choose a location")
                .setOptions(locations);

        FormElementTextSingleLine locationTextElement = FormElementTextSingleLine.createInstance()
                .setTag(TAG_LOCATION_TEXT)
                .setTitle("Other Location")
                .setHint("Where, if not listed above");

        // The first audience entry means "no filter" on the events screen, so it is not offered.
        List<String> audiences = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.audience_array)));
        // Checked first because remove(0) on an empty list would throw.
        if (!audiences.isEmpty()) {
            audiences.remove(0);
        }
        FormElementPickerSingle audienceElement = FormElementPickerSingle.createInstance()
                .setTag(TAG_AUDIENCE)
                .setTitle("Audience")
                .setHint("Choose who it is for")
                .setPickerTitle("Choose who it is for")
                .setOptions(audiences);

        FormElementPickerDate startDateElement = FormElementPickerDate.createInstance()
                .setTag(TAG_START_DATE)
                .setTitle("Date")
                .setHint("Choose a date")
                .setDateFormat(getString(R.string.form_date_format));
        startDateElement.setRequired(true);

        FormElementPickerTime startTimeElement = FormElementPickerTime.createInstance()
                .setTag(TAG_START_TIME)
                .setTitle("Start Time")
                .setHint("Choose a start time")
                .setRequired(true)
                .setTimeFormat(getString(R.string.form_time_format));

        FormElementPickerTime endTimeElement = FormElementPickerTime.createInstance()
                .setTag(TAG_END_TIME)
                .setTitle("End Time")
                .setHint("Choose an end time")
                .setRequired(true)
                .setTimeFormat(getString(R.string.form_time_format));

        FormElementSubmit submitElement = FormElementSubmit.createInstance()
                .setTag(TAG_SUBMIT)
                .setTitle(getString(R.string.form_notification_submit));

        // Items appear on screen in the order they are added to this list.
        List<BaseFormElement> formItems = new ArrayList<>();
        formItems.add(titleElement);
        formItems.add(descriptionElement);
        if (tabElement != null) {
            formItems.add(tabElement);
        }
        formItems.add(locationElement);
        formItems.add(locationTextElement);
        formItems.add(audienceElement);
        formItems.add(startDateElement);
        formItems.add(startTimeElement);
        formItems.add(endTimeElement);
        formItems.add(submitElement);

        mFormBuilder.addFormElements(formItems);
    }

    /**
     * Builds the event from the form. Times are read in the campground's time zone; an end time
     * at or before the start is taken to be on the next day.
     */
    private void submitForm() {
        // Stops if any required element is empty: title, description, tab picker (when shown),
        // date, start time or end time.
        if (!mFormBuilder.isValidForm()) {
            Toast.makeText(this, getString(R.string.form_notification_required_toast), Toast.LENGTH_LONG).show();
            return;
        }

        // This is the default for the single-tab case; when the picker exists, its chosen title is
        // looked up instead.
        String tabId = tabsMap.get(tabTitles.get(0));
        if (mFormBuilder.getFormElement(TAG_TAB) != null) {
            tabId = tabsMap.get(mFormBuilder.getFormElement(TAG_TAB).getValue());
        }

        // Uses the device's default zone unless the "campgroundTimeZone" preference holds a
        // non-empty id.
        DateTimeZone zone = DateTimeZone.getDefault();
        String zoneId = getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).getString("campgroundTimeZone", null);
        if (!TextUtils.isEmpty(zoneId)) {
            zone = DateTimeZone.forID(zoneId);
        }
        // These use the same patterns the pickers display, so the picked strings parse back
        // exactly.
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern(getString(R.string.form_date_format));
        DateTimeFormatter timeFormat = DateTimeFormat.forPattern(getString(R.string.form_time_format));

        LocalDate date = dateFormat.parseLocalDate(mFormBuilder.getFormElement(TAG_START_DATE).getValue());
        LocalTime startTime = timeFormat.parseLocalTime(mFormBuilder.getFormElement(TAG_START_TIME).getValue());
        LocalTime endTime = timeFormat.parseLocalTime(mFormBuilder.getFormElement(TAG_END_TIME).getValue());

        // Example: a date with a start of 22:00 and an end of 01:00 gives end <= start, so the end
        // moves to 01:00 the next day and lasts 3 hours (10,800,000 ms). An end equal to the start
        // becomes a 24-hour event.
        long start = date.toDateTime(startTime, zone).getMillis();
        long end = date.toDateTime(endTime, zone).getMillis();
        if (end <= start) {
            end = date.plusDays(1).toDateTime(endTime, zone).getMillis();
        }

        final Event event = new Event();
        event.setTitle(mFormBuilder.getFormElement(TAG_TITLE).getValue());
        event.setDescription(mFormBuilder.getFormElement(TAG_DESCRIPTION).getValue());
        // Guest events on the local tab are local events; on any other tab they are hosted by a
        // member, which the host filter and the "hosted by" line show.
        event.setType("local".equals(tabId) ? "local" : "member");
        // When no location is picked, the lookup finds no key and resortLocationId is left unset.
        // A picked location and free text can both be stored.
        String resortLocationId = locationsMap.get(mFormBuilder.getFormElement(TAG_LOCATION).getValue());
        if (resortLocationId != null) {
            event.setResortLocationId(resortLocationId);
        }
        String locationText = mFormBuilder.getFormElement(TAG_LOCATION_TEXT).getValue();
        if (!TextUtils.isEmpty(locationText)) {
            event.setLocation(locationText);
        }
        String audience = mFormBuilder.getFormElement(TAG_AUDIENCE).getValue();
        if (!TextUtils.isEmpty(audience)) {
            event.setAudience(audience);
        }
        event.setStartDate(start);
        event.setEndDate(end);
        // The length is stored alongside the absolute end time.
        event.setEndDateDuration(end - start);
        // FirebaseAuth returns a null uid when no one is signed in.
        event.setCreatedBy(FirebaseAuth.getInstance().getUid());
        event.setCreateDate(System.currentTimeMillis());

        // The start millis is the first key writeEvent tries; it may end up a few milliseconds
        // later.
        writeEvent(FirebaseUtils.getDatabaseLocationRef(this).child("events-" + tabId), event, start);
    }

    /**
     * Events are keyed by their start time, so an event already at that millisecond moves the new
     * one a millisecond on rather than replacing it.
     */
    private void writeEvent(final DatabaseReference eventsRef, final Event event, final long key) {
        // Each attempt does one read of the candidate key and, if it is free, writes to it.
        eventsRef.child(String.valueOf(key)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Example: if key 1700000000000 exists, the next read tries 1700000000001, and
                    // so on until a key is free.
                    writeEvent(eventsRef, event, key + 1);
                    return;
                }
                // Keeps the stored startDate equal to the node key actually used, even after
                // shifting.
                event.setStartDate(key);
                eventsRef.child(String.valueOf(key)).setValue(event);
                // The events screen filters on audience and host together through this one column.
                if (event.getAudience() != null) {
                    // Combines type and audience in lower case, e.g. type "local" and audience
                    // "Adults" become "local_adults". This write happens after the event itself is
                    // set.
                    eventsRef.child(String.valueOf(key)).child("audience_type")
                            .setValue(event.getType().toLowerCase() + "_" + event.getAudience().toLowerCase());
                }
                FirebaseUtils.logViewItemEvent("add_event", event.getTitle(), NewEventFormActivity.this);
                Toast.makeText(NewEventFormActivity.this, "Your event has been added", Toast.LENGTH_SHORT).show();
                // The form closes only after a successful write; after a failed read it stays open
                // with its values.
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // After this error the form stays open, so the guest can submit again.
                Toast.makeText(NewEventFormActivity.this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        });
    }
}
