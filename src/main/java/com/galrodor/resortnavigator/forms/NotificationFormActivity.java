/*
 * Lets a user compose a message and store it in the database. The form is only built once two
 * one-shot reads have both returned: one for locations and one for topic configuration. Those
 * reads fill the picker option lists and the title-to-key maps. The countdown in totalAsyncs
 * decides which callback runs buildForm. On submit, the integer tags given to the form elements
 * are used to read the values back. Picked titles are turned into database keys, the dates are
 * parsed, and a new Message is pushed under "messages".
 */
package com.galrodor.resortnavigator.forms;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Message;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.listener.OnFormSubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerDate;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementTextMultiLine;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NotificationFormActivity extends AppCompatActivity {

    FirebaseAuth mAuth;
    /**
     * Count of database reads still pending from onCreate. Each onDataChange decrements it, and
     * whichever read brings it to zero calls buildForm. So the form is built once, after both
     * lists are filled, no matter which read returns first.
     */
    private int totalAsyncs = 2;
    /**
     * Maps each location title shown in the picker to its database key, so submitForm can turn the
     * picked title into an id. If two locations share a title, the later put wins.
     */
    private Map<String,String> locationsMap = new HashMap<>();
    /**
     * Maps user-group and category titles to their topic keys, including the two built-in groups.
     * Groups and categories share this one map, so a group and a category with the same title
     * overwrite each other.
     */
    private Map<String,String> topicsMap = new HashMap<>();
    /**
     * Option lists handed straight to the pickers. giveawayTypes holds only category titles whose
     * isGiveaway flag is true.
     */
    private List<String> locations = new ArrayList<>();
    private List<String> userGroups = new ArrayList<>();
    private List<String> types = new ArrayList<>();
    private List<String> giveawayTypes = new ArrayList<>();
    private String TAG = "NotificationFormActivity";

    /**
     * Stays null until buildForm runs. submitForm is reached only through the submit element that
     * buildForm creates.
     */
    private FormBuilder mFormBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form);

        // Get the Toolbar and update colors
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set title if passed in as Extra
        if(getIntent().getExtras() != null && getIntent().hasExtra("menuName")) {
            getSupportActionBar().setTitle(getIntent().getExtras().getString("menuName"));
        }

        // Call utils to set colors from shared preferences
        new StyleUtils(this).setToolbarAndBackground(toolbar);

        // Initialize Database
        mAuth = FirebaseAuth.getInstance();
        // The same location-scoped reference serves both reads here; submitForm fetches it again
        // for the write.
        DatabaseReference mDatabase = FirebaseUtils.getDatabaseLocationRef(this);

        // A single-value listener fires once and is not called again on later changes, so the
        // lists are filled only one time.
        mDatabase.child("locations").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                            locations.add((String) snapshot.child("title").getValue());
                            // The title becomes the picker option and the child key becomes the id
                            // stored when that title is picked.
                            locationsMap.put((String) snapshot.child("title").getValue(),snapshot.getKey());
                        }
                        // Decrement-then-check: this call builds the form only if the topics read
                        // has already finished.
                        totalAsyncs--;
                        if(totalAsyncs==0) buildForm();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                }
        );

        mDatabase.child("messages-config/topics").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Adding default topics
                        userGroups.add("All");
                        topicsMap.put("All","all");
                        userGroups.add("Current Guests");
                        topicsMap.put("Current Guests", "currentGuest");

                        for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                            Log.d(TAG,snapshot.toString());
                            // Children without a "type" are skipped, and children whose type is
                            // neither "user-group" nor "category" are ignored by the branches
                            // below.
                            if(!snapshot.hasChild("type")) continue;
                            if("user-group".equals(snapshot.child("type").getValue())) {
                                userGroups.add((String) snapshot.child("title").getValue());
                                topicsMap.put((String) snapshot.child("title").getValue(),snapshot.getKey());
                            } else if("category".equals(snapshot.child("type").getValue())) {
                                types.add((String) snapshot.child("title").getValue());
                                topicsMap.put((String) snapshot.child("title").getValue(),snapshot.getKey());
                                // getValue(Boolean.class) gives null when the flag is absent, so a
                                // missing flag is treated as false.
                                Boolean isGiveaway = snapshot.child("isGiveaway").getValue(Boolean.class);
                                if(isGiveaway==null) isGiveaway=false;
                                if(isGiveaway) {
                                    giveawayTypes.add((String) snapshot.child("title").getValue());
                                }
                            }
                        }
                        totalAsyncs--;
                        if(totalAsyncs==0) buildForm();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                }
        );
    }

    /**
     * Creates the form on the layout's RecyclerView and wires the submit element to submitForm.
     * Tags 1 to 7 are the keys submitForm passes to getFormElement, so changing a tag here needs
     * the same change there.
     */
    private void buildForm(){
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        mFormBuilder = new FormBuilder(this, recyclerView, new OnFormSubmitListener() {
            @Override
            public void onSubmit(FormElementSubmit baseFormElement) {
                submitForm();
            }
        });

        // Notification Title
        FormElementTextSingleLine titleElement = FormElementTextSingleLine.createInstance()
                .setTag(1)
                .setTitle(getString(R.string.form_notification_title))
                .setHint(getString(R.string.form_notification_title_hint))
                .setRequired(true);

        // Notification Description
        FormElementTextMultiLine descriptionElement = FormElementTextMultiLine.createInstance()
                .setTag(2)
                .setTitle(getString(R.string.form_notification_description))
                .setHint(getString(R.string.form_notification_description_hint))
                .setRequired(true);

        // Notification Type
        FormElementPickerSingle typeElement = FormElementPickerSingle.createInstance()
                .setTag(3)
                .setTitle(getString(R.string.form_notification_type))
                .setHint(getString(R.string.form_notification_type_hint))
                .setPickerTitle(getString(R.string.form_notification_type_hint))
                .setRequired(true)
                .setOptions(types);

        // Required, like the title, description and type, so isValidForm rejects the form while
        // any of the four is empty.
        FormElementPickerSingle userGroupElement = FormElementPickerSingle.createInstance()
                .setTag(4)
                .setTitle(getString(R.string.form_notification_user_group))
                .setHint(getString(R.string.form_notification_user_group_hint))
                .setPickerTitle(getString(R.string.form_notification_user_group_hint))
                .setRequired(true)
                .setOptions(userGroups);

        // Not required. When nothing is picked, the lookup in submitForm finds no matching title
        // and the message gets a null location id.
        FormElementPickerSingle locationElement = FormElementPickerSingle.createInstance()
                .setTag(5)
                .setTitle(getString(R.string.form_notification_location))
                .setHint(getString(R.string.form_notification_location_hint))
                .setPickerTitle(getString(R.string.form_notification_location_hint))
                .setOptions(locations);

        // Optional. When empty, submitForm uses the submission time as the effective time.
        FormElementPickerDate startDateElement = FormElementPickerDate.createInstance()
                .setTag(6)
                .setTitle(getString(R.string.form_notification_start_date))
                .setHint(getString(R.string.form_notification_start_date_hint))
                .setDateFormat(getString(R.string.form_date_format));

        // Optional. When empty, submitForm stores 0 as the end time.
        FormElementPickerDate endDateElement = FormElementPickerDate.createInstance()
                .setTag(7)
                .setTitle(getString(R.string.form_notification_end_date))
                .setHint(getString(R.string.form_notification_end_date_hint))
                .setDateFormat(getString(R.string.form_date_format));

        // Submit Button
        FormElementSubmit submitElement = FormElementSubmit.createInstance()
                .setTag(20)
                .setTitle(getString(R.string.form_notification_submit));

        // List order is display order: text fields, then pickers, then dates, with the submit
        // button last.
        List<BaseFormElement> formItems = new ArrayList<>();
        formItems.add(titleElement);
        formItems.add(descriptionElement);
        formItems.add(typeElement);
        formItems.add(userGroupElement);
        formItems.add(locationElement);
        formItems.add(startDateElement);
        formItems.add(endDateElement);
        formItems.add(submitElement);

        mFormBuilder.addFormElements(formItems);
    }

    /**
     * Runs only from the submit element. An invalid form only shows a toast and keeps the screen
     * open.
     */
    public void submitForm() {
        if(mFormBuilder.isValidForm()){
            // Process data and put everything into DB Fields
            long deliveryDate = System.currentTimeMillis();
            long effectiveDate = deliveryDate;
            // 0 marks "no end date"; it is replaced only when the end date field holds text.
            long endDate = 0;
            // Uses the same pattern string the date pickers format with, so the parser reads back
            // exactly what the pickers wrote. Joda's parseDateTime throws IllegalArgumentException
            // on text that does not match the pattern.
            DateTimeFormatter dtf = DateTimeFormat.forPattern(getString(R.string.form_date_format));

            String startDateString = mFormBuilder.getFormElement(6).getValue();
            if(startDateString != null && !startDateString.equals("")) {
                DateTime startDateTime = dtf.parseDateTime(startDateString);
                effectiveDate = startDateTime.getMillis();
            }

            String endDateString = mFormBuilder.getFormElement(7).getValue();
            if(endDateString != null && !endDateString.equals("")) {
                DateTime endDateTime = dtf.parseDateTime(endDateString);
                endDate = endDateTime.getMillis();
            }

            Message message = new Message();
            message.setTitle(mFormBuilder.getFormElement(1).getValue());
            message.setDescription(mFormBuilder.getFormElement(2).getValue());
            // Picked titles are converted to keys. For example, choosing "Current Guests" stores
            // "currentGuest" as the user group.
            message.setCategory(topicsMap.get(mFormBuilder.getFormElement(3).getValue()));
            message.setUserGroup(topicsMap.get(mFormBuilder.getFormElement(4).getValue()));
            message.setResortLocationId(locationsMap.get(mFormBuilder.getFormElement(5).getValue()));
            // The giveaway flag comes from whether the chosen category title (tag 3) is in
            // giveawayTypes.
            message.setGiveaway(giveawayTypes.contains(mFormBuilder.getFormElement(3).getValue()));
            message.setDeliveryTime(deliveryDate);
            message.setEffectiveTime(effectiveDate);
            message.setEndTime(endDate);
            message.setSendNotification(true);
            message.setNeedsSentViaCF(true);
            // FirebaseAuth.getUid() returns null when no user is signed in.
            message.setCreator(mAuth.getUid());
            // push() creates a new unique child key, so every submit adds a new message instead of
            // overwriting one. The write is not awaited, and the success toast appears straight
            // away.
            FirebaseUtils.getDatabaseLocationRef(this).child("messages").push().setValue(message);

            Toast.makeText(this, getString(R.string.form_notification_success_toast), Toast.LENGTH_SHORT).show();
            // Leaves the form after a successful submit.
            onBackPressed();
        } else {
            Toast.makeText(this, getString(R.string.form_notification_required_toast), Toast.LENGTH_LONG).show();
        }
    }
}
