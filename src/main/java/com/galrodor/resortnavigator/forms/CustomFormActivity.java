package com.galrodor.resortnavigator.forms;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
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
import me.ixnevia.formmaster.model.FormElementImage;
import me.ixnevia.formmaster.model.FormElementPickerDate;
import me.ixnevia.formmaster.model.FormElementPickerMulti;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementPickerTime;
import me.ixnevia.formmaster.model.FormElementSignature;
import me.ixnevia.formmaster.model.FormElementStarRating;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementSwitch;
import me.ixnevia.formmaster.model.FormElementTextEmail;
import me.ixnevia.formmaster.model.FormElementTextMultiLine;
import me.ixnevia.formmaster.model.FormElementTextNumber;
import me.ixnevia.formmaster.model.FormElementTextPassword;
import me.ixnevia.formmaster.model.FormElementTextPhone;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;
import me.ixnevia.formmaster.model.FormHeader;
import me.ixnevia.formmaster.model.FormLabel;

/**
 * Shows a form kept in the database, checks it and saves what the guest fills in.
 * <p>
 * Extras: "formId" (the form's key), "additionalEmail" (a contact's address, saved with the
 * entry), "cartItemKey" (given back in the result). The result is RESULT_OK with "formEntryKey",
 * the key of the saved entry, and "cartItemKey".
 * <p>
 * A form is read from {location}/forms/{formId}:
 * <pre>
 * { "title": "Site Inspection",
 *   "elements": [
 *     { "type": "text", "title": "Name", "hint": "Enter your name", "required": true },
 *     { "type": "single", "title": "Site type", "options": ["Tent", "RV"] },
 *     ... ] }
 * </pre>
 * type is one of text, multiline, number, email, phone, password, date, time, single, multi,
 * switch, rating, signature, header, label, image (no type is text); "hint", "required",
 * "options" (single and multi) and "value" (a first value; an image's address) may be left out.
 * <p>
 * An entry is pushed to user-written/{location}/forms/{formId}:
 * <pre>
 * { "uid": "...", "submittedTime": 1700000000000, "additionalEmail": "...",
 *   "values": [ { "title": "Name", "value": "Ann" }, ... ] }
 * </pre>
 * with the elements that take input, in form order. Prefs "form"+formId then hold the time of
 * submission, which the booking reminders read.
 */
public class CustomFormActivity extends AppCompatActivity {

    private String mFormId;
    private String mAdditionalEmail;
    private String mCartItemKey;
    private FormBuilder mFormBuilder;
    // The form's elements in order, submit left out
    private List<BaseFormElement> mElements = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set title if passed in as Extra; the form's own title replaces it once loaded
        if (getIntent().hasExtra("menuName") && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("menuName"));
        }

        new StyleUtils(this).setToolbarAndBackground(toolbar);

        // formId is both a database key and part of the preferences key.
        mFormId = getIntent().getStringExtra("formId");
        mAdditionalEmail = getIntent().getStringExtra("additionalEmail");
        mCartItemKey = getIntent().getStringExtra("cartItemKey");

        // The form is read once, so later changes to it do not reach an open screen.
        FirebaseUtils.getDatabaseLocationRef(this).child("forms").child(mFormId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists()) {
                            Toast.makeText(CustomFormActivity.this, R.string.form_custom_not_found,
                                    Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        buildForm(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void buildForm(DataSnapshot formSnapshot) {
        String title = formSnapshot.child("title").getValue(String.class);
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mFormBuilder = new FormBuilder(this, recyclerView, new OnFormSubmitListener() {
            @Override
            public void onSubmit(FormElementSubmit formElementSubmit) {
                submitForm();
            }
        });

        // Tags follow the form's order, starting at 1
        int tag = 1;
        for (DataSnapshot elementSnapshot : formSnapshot.child("elements").getChildren()) {
            BaseFormElement element = createElement(elementSnapshot);
            element.setTag(tag++);
            // mElements keeps submit out, so submitForm sees only the form's own elements.
            mElements.add(element);
        }

        // A copy, so adding the submit button leaves mElements unchanged.
        List<BaseFormElement> formItems = new ArrayList<>(mElements);
        formItems.add(FormElementSubmit.createInstance()
                .setTag(tag)
                .setTitle(getString(R.string.form_custom_submit)));
        mFormBuilder.addFormElements(formItems);
    }

    /**
     * One element of the stored form, made into the library's element of its type.
     */
    private BaseFormElement createElement(DataSnapshot elementSnapshot) {
        String type = elementSnapshot.child("type").getValue(String.class);
        String title = elementSnapshot.child("title").getValue(String.class);
        String hint = elementSnapshot.child("hint").getValue(String.class);
        // A first value may be stored as a number or a boolean as well
        Object storedValue = elementSnapshot.child("value").getValue();
        // A stored 5 becomes "5", and true becomes "true".
        String value = (storedValue == null) ? null : String.valueOf(storedValue);
        Boolean required = elementSnapshot.child("required").getValue(Boolean.class);
        List<String> options = new ArrayList<>();
        for (DataSnapshot optionSnapshot : elementSnapshot.child("options").getChildren()) {
            // Options are turned into strings the same way, in stored order.
            options.add(String.valueOf(optionSnapshot.getValue()));
        }

        BaseFormElement element;
        // A missing or unrecognized type becomes a single-line text field.
        switch (type == null ? "text" : type) {
            // Header, label and image return here, so they skip the hint, required and value steps
            // below. An image still takes its value as its address.
            case "header":
                return FormHeader.createInstance(title);
            case "label":
                return FormLabel.createInstance(title);
            case "image":
                return FormElementImage.createInstance().setTitle(title).setValue(value);
            case "multiline":
                element = FormElementTextMultiLine.createInstance();
                break;
            case "number":
                element = FormElementTextNumber.createInstance();
                break;
            case "email":
                element = FormElementTextEmail.createInstance();
                break;
            case "phone":
                element = FormElementTextPhone.createInstance();
                break;
            case "password":
                element = FormElementTextPassword.createInstance();
                break;
            case "date":
                element = FormElementPickerDate.createInstance()
                        .setDateFormat(getString(R.string.form_date_format));
                break;
            case "time":
                element = FormElementPickerTime.createInstance()
                        .setTimeFormat(getString(R.string.form_time_format));
                break;
            case "single":
                element = FormElementPickerSingle.createInstance().setOptions(options);
                break;
            case "multi":
                element = FormElementPickerMulti.createInstance().setOptions(options);
                break;
            case "switch":
                element = FormElementSwitch.createInstance();
                break;
            case "rating":
                element = FormElementStarRating.createInstance();
                break;
            case "signature":
                element = FormElementSignature.createInstance();
                break;
            default:
                element = FormElementTextSingleLine.createInstance();
                break;
        }
        element.setTitle(title);
        element.setHint(hint);
        // A missing "required" counts as false.
        element.setRequired(required != null && required);
        // Without a stored value, the element keeps its own default.
        if (value != null) {
            element.setValue(value);
        }
        return element;
    }

    /**
     * Saves the entry and returns its key, or only warns while a required field is empty.
     */
    private void submitForm() {
        // A failed check saves nothing and keeps the screen open.
        if (!mFormBuilder.isValidForm()) {
            Toast.makeText(this, R.string.form_custom_required_toast, Toast.LENGTH_LONG).show();
            return;
        }

        List<Map<String, Object>> values = new ArrayList<>();
        for (BaseFormElement element : mElements) {
            // Headers, labels and images take no input
            if (element instanceof FormHeader || element instanceof FormLabel
                    || element instanceof FormElementImage) {
                continue;
            }
            String value = element.getValue();
            // A signature drawn rather than typed is saved as its drawing
            if (element instanceof FormElementSignature && value.isEmpty()) {
                value = ((FormElementSignature) element).getSignature();
            }
            Map<String, Object> titleValue = new HashMap<>();
            titleValue.put("title", element.getTitle());
            titleValue.put("value", value);
            values.add(titleValue);
        }

        // The same time goes into both the entry and the preferences, so the two agree.
        long now = System.currentTimeMillis();
        Map<String, Object> entry = new HashMap<>();
        entry.put("uid", FirebaseAuth.getInstance().getUid());
        entry.put("submittedTime", now);
        if (mAdditionalEmail != null) {
            entry.put("additionalEmail", mAdditionalEmail);
        }
        entry.put("values", values);

        DatabaseReference entryRef = FirebaseUtils.getUserWrittenRef(this)
                .child("forms").child(mFormId).push();
        entryRef.setValue(entry);

        // Marks the form done for the booking reminders
        getSharedPreferences("resort_navigator", MODE_PRIVATE).edit()
                .putLong("form" + mFormId, now).apply();

        Toast.makeText(this, R.string.form_custom_success_toast, Toast.LENGTH_SHORT).show();
        Intent data = new Intent();
        // The key from push is available at once, before the write finishes.
        data.putExtra("formEntryKey", entryRef.getKey());
        // Passed back unchanged. It is null when the caller gave none.
        data.putExtra("cartItemKey", mCartItemKey);
        setResult(RESULT_OK, data);
        finish();
    }
}
