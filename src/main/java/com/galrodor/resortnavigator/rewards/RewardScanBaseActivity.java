/*
 * Awards reward points to a guest by scanning codes and filling a form. On creation it reads, once
 * each, the reward items whose type matches the launching menu item and the reward config; when
 * every counted read has reported, it opens the QR scanner to identify the guest. A guest code
 * resolves to a uid, either by looking up a numeric barcode or by parsing JSON. The uid then
 * drives a balance read and a form for the spent amount and item, which an optional item scan can
 * fill in. Submitting pushes a history entry and raises the stored total in a transaction before
 * the activity closes.
 */
package com.galrodor.resortnavigator.rewards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.RewardConfig;
import com.galrodor.resortnavigator.model.RewardHistoryItem;
import com.galrodor.resortnavigator.model.RewardItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.QRCodeScannerActivity;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.listener.OnFormElementValueChangedListener;
import me.ixnevia.formmaster.listener.OnFormSubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementTextNumber;
import me.ixnevia.formmaster.model.FormHeader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the form's value listener, so every edit recomputes the points shown and whether
 * submit is enabled.
 */
public class RewardScanBaseActivity extends AppCompatActivity implements OnFormElementValueChangedListener {

    /**
     * Set in onCreate and used as the context inside database and form callbacks.
     */
    Activity mActivity;

    /**
     * Key into itemMap of the item being awarded; set by the picker, by an item scan, or up front
     * when only one item exists.
     */
    String selectedItemId;
    /**
     * Points for the current entry, computed as amount spent times the item's points.
     */
    int itemPoints;
    /**
     * Cached copy of the guest's stored total, read by setCurrentPoints and bumped locally on
     * submit.
     */
    long currentPoints;

    /**
     * typeIdList and typeNameList are parallel and in query order, so one index gives an item's id
     * and its title; onValueChanged maps a picked title back to an id this way, and with duplicate
     * titles indexOf returns the first.
     */
    List<String> typeIdList = new ArrayList<>();
    List<String> typeNameList = new ArrayList<>();
    Map<String, RewardItem> itemMap = new HashMap<>();

    protected String rewardType;
    protected RewardConfig rewardConfig;
    private StyleUtils su;

    /**
     * Stays null until a guest scan yields a uid; processUIDReturn treats null as a failed scan.
     */
    String uid = null;
    /**
     * Message shown when submit is tapped while disabled.
     */
    String noSubmitToast;

    DatabaseReference mDatabaseRef;

    /**
     * Tags used to look form elements up again in mFormBuilder after the form is built.
     */
    static int TAG_SPENT = 1;
    static int TAG_PURCHASE_POINTS = 2;
    static int TAG_TYPE = 3;
    static int TAG_SUBMIT = 20;

    /**
     * Each load increments totalAsyncs before starting its read and completedAsyncs in its
     * callback; the guest scanner opens when they match, so both reads started in onCreate must
     * finish first. A cancelled read never counts, so the scanner does not open in that case.
     */
    protected int totalAsyncs = 0;
    int completedAsyncs = 0;

    RecyclerView mRecyclerView;
    FormBuilder mFormBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // rewardType filters the item query and keys the config's allowScan and autoScan maps.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("gridMenuItem")) {
                Bundle b = getIntent().getExtras();
                GridMenuItem tmpGridM = b.getParcelable("gridMenuItem");
                getSupportActionBar().setTitle(tmpGridM.getName());
                rewardType = tmpGridM.getUniqueId();
            }
        }
        su = new StyleUtils(RewardScanBaseActivity.this);
        su.setCollapsableToolbarAndBackground(RewardScanBaseActivity.this);

        mActivity = RewardScanBaseActivity.this;
        mRecyclerView = findViewById(R.id.recyclerView);

        // Both loads run against this reference, so it must be set before they start.
        mDatabaseRef = FirebaseUtils.getRewardsDBRef(this);
        getItemsList();
        getRewardConfig();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5010) {
            if (data != null) {
                if (data.hasExtra("qrJsonResult")) {
                    String rawResult = data.getStringExtra("qrJsonResult");
                    // A purely numeric result is treated as a barcode key; anything else is parsed
                    // as JSON.
                    if(ResortNavigatorUtils.stringIsNumeric(rawResult)) {
                        DatabaseReference mDatabase = FirebaseUtils.getDatabaseScannedLocationRef(mActivity);
                        if (mDatabase != null) {
                            // One read: a later change to the barcode must not scan the guest again.
                            mDatabase.child("barcodes").orderByKey().equalTo(rawResult).limitToFirst(1)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dSnapshot) {
                                            // Starts false, so when no barcode matches the key the
                                            // loop never runs and the scan is rejected as
                                            // inactive. A match with no "active" child counts as
                                            // active.
                                            Boolean activeBarcode = false;
                                            for (DataSnapshot barcodeSnapshot : dSnapshot.getChildren()) {
                                                activeBarcode = barcodeSnapshot.child("active").getValue(Boolean.class);
                                                if (activeBarcode == null) {
                                                    activeBarcode = true;
                                                }
                                                // The uid and display name are taken only from an
                                                // active, non-empty barcode entry.
                                                if ((barcodeSnapshot.getValue() != null) && (activeBarcode)) {
                                                    uid = barcodeSnapshot.child("uid").getValue(String.class);
                                                    if (barcodeSnapshot.hasChild("displayName")) {
                                                        String displayName = barcodeSnapshot.child("displayName").getValue(String.class);
                                                        TextView userNameToDisplay = findViewById(R.id.display_name);
                                                        if (userNameToDisplay != null) {
                                                            userNameToDisplay.setText(displayName);
                                                        }
                                                    }
                                                }
                                            }
                                            // An active barcode with no uid child still reaches
                                            // processUIDReturn, which then reports the null uid.
                                            if (activeBarcode) {
                                                processUIDReturn(requestCode);
                                            } else {
                                                QRCodeScannerActivity.scanFailedTone(mActivity);
                                                displayError(getString(R.string.barcode_is_inactive), requestCode);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                        }
                    } else {
                        // The uid is stored before the name is read, so JSON with a qrCodeUID but
                        // no qrCodeUserName still identifies the guest. If parsing fails, uid
                        // keeps its prior value and processUIDReturn decides.
                        JSONObject qrCodeJSON = null;
                        String qrCodeUID;
                        String qrCodeUserName;
                        try {
                            qrCodeJSON = new JSONObject(rawResult);
                            qrCodeUID = qrCodeJSON.get("qrCodeUID").toString();
                            uid = qrCodeUID;
                            qrCodeUserName = qrCodeJSON.get("qrCodeUserName").toString();
                            TextView userNameToDisplay = findViewById(R.id.display_name);
                            if (userNameToDisplay != null) {
                                userNameToDisplay.setText(qrCodeUserName);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        processUIDReturn(requestCode);
                    }
                } else {
                    // A result without the expected extra, or no data at all, closes the activity.
                    finish();
                }
            } else {
                // scan was cancelled
                finish();
            }
        }
        if (requestCode == 5011) {
            if (data != null) {
                if (data.getStringExtra("qrJsonResult") != null) {
                    // These defaults make a code that fails to parse fall into the error branch,
                    // because a spent value of 0 or an unknown type is rejected.
                    int qrCodeSpent = 0;
                    String qrCodeType = "";
                    JSONObject qrCodeJSON;
                    try {
                        qrCodeJSON = new JSONObject(data.getStringExtra("qrJsonResult"));
                        qrCodeSpent = Integer.parseInt(qrCodeJSON.get("qrCodeSpent").toString());
                        qrCodeType = qrCodeJSON.get("qrCodeType").toString();
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if ((itemMap.containsKey(qrCodeType)) && (qrCodeSpent > 0)) {
                        QRCodeScannerActivity.scanSuccessfulTone(mActivity);
                        selectedItemId = qrCodeType;
                        RewardItem tmpRewardItem = itemMap.get(qrCodeType);
                        // For example, an item worth 2 points with qrCodeSpent 15 gives itemPoints
                        // 30.
                        itemPoints = tmpRewardItem.getPoints() * qrCodeSpent;
                        updateFormFromScan(qrCodeSpent);
                    } else {
                        QRCodeScannerActivity.scanFailedTone(mActivity);
                        displayError(getString(R.string.reward_scan_error_store, rewardType), requestCode);
                    }
                }
            }
        }
    }

    /**
     * After a good guest scan, reads the balance, builds the form, and opens the item scanner at
     * once when autoScan is true for this type. rewardConfig must already be loaded; the guest
     * scanner only opens after the config read has counted.
     */
    void processUIDReturn(int requestCode) {
        if (uid == null) {
            QRCodeScannerActivity.scanFailedTone(mActivity);
            displayError(getString(R.string.reward_scan_error_user), requestCode);
        } else {
            QRCodeScannerActivity.scanSuccessfulTone(mActivity);
            setCurrentPoints();
            buildRewardsForm();
            if ((rewardConfig.getAutoScan().containsKey(rewardType)) && (rewardConfig.getAutoScan().get(rewardType))) {
                openQRReader(5011);
            }
        }
    }

    /**
     * Records one award for the current uid. The history entry goes under a new push key, and the
     * total is raised in a transaction, so concurrent awards to the same guest add up instead of
     * overwriting. itemPoints must be final before this runs, since the history item and the
     * transaction both read it.
     */
    void submitForm(RewardItem rewardItem) {
        // build the history
        CampgroundLocation baseLocation = ResortNavigatorUtils.getCampgroundLocation(mActivity);
        RewardHistoryItem historyItem = new RewardHistoryItem(itemPoints, rewardItem, baseLocation.getID(), baseLocation.getName());

        // get DB ref
        DatabaseReference userDatabase = FirebaseUtils.getDatabaseScannedLocationRef(mActivity);
        if (userDatabase != null) {
            // Update cached balance for immediate UI changes
            currentPoints = currentPoints + itemPoints;
            // add to history
            userDatabase.child("rewards").child(uid).child("history").push().setValue(historyItem);
            // Transaction to update point total
            userDatabase.child("rewards").child(uid).child("total").runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                    // A missing total is treated as zero. For example, a stored 120 plus
                    // itemPoints 30 commits 150, while no stored total commits 30.
                    Object object = currentData.getValue(Integer.class);
                    if (object != null) {
                        int points = (Integer) object;
                        currentData.setValue(points + itemPoints);
                    } else {
                        currentData.setValue(itemPoints);
                    }
                    return Transaction.success(currentData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                    // Shows the points added and the committed total. If formatting fails, for
                    // example on a missing snapshot, the exception and the locale are logged to
                    // Crashlytics and a generic message is shown instead.
                    NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
                    String snackbarItemPoints = nf.format(itemPoints);
                    try {
                        String snackbarCurrentPoints = nf.format(currentData.getValue(Integer.class));
                        Toast.makeText(mActivity, getString(R.string.rewards_points_added, snackbarItemPoints, snackbarCurrentPoints), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        FirebaseCrashlytics fbc = FirebaseCrashlytics.getInstance();
                        fbc.recordException(e);
                        fbc.log("Locale.getDefault() " + Locale.getDefault());
                        fbc.log("dataSnapshot.getValue(Integer.class) " + (currentData != null ? currentData.getValue(Integer.class) : null));
                        Toast.makeText(mActivity, getString(R.string.trouble_adding_points), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Hides the scan button and the whole button bar unless allowScan maps rewardType to true; a
     * null map or a missing key also hides them.
     */
    private void createScanButton(LinearLayout GridRow) {
        TextView scanButton = su.createButton(getString(R.string.scan),
                getString(R.string.barcode_read_svg), GridRow, RewardScanBaseActivity.this);

        if ((rewardConfig.getAllowScan() == null) || (!rewardConfig.getAllowScan().containsKey(rewardType)) ||
                (!rewardConfig.getAllowScan().get(rewardType))) {
            findViewById(R.id.button_bar).setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
        } else {
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQRReader(5011);
                }
            });
        }
    }

    private LinearLayout createButton(LinearLayout GridRow) {
        GridRow.setBackgroundColor(su.getColorAccent());
        GridRow.setVisibility(View.VISIBLE);
        return GridRow;
    }

    /**
     * Shows the message and then reopens the scanner with the same request code, so the user can
     * simply scan again.
     */
    void displayError(String errorMsg, int returnCode) {
        Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
        openQRReader(returnCode);
    }

    /**
     * The result comes back to onActivityResult under returnCode, which also selects the prompt
     * text passed to the scanner.
     */
    void openQRReader(int returnCode) {
        String snackbarText = getSnackbarForRC(returnCode);
        Intent intent = new Intent(RewardScanBaseActivity.this, QRCodeScannerActivity.class);
        if (snackbarText != null) {
            intent.putExtra("qrSnackbarText", snackbarText);
        }
        startActivityForResult(intent, returnCode);
    }

    /**
     * Only 5010 and 5011 have prompts; any other code opens the scanner without one.
     */
    private String getSnackbarForRC(int requestCode) {
        switch (requestCode) {
            case 5010:
                return getString(R.string.snackbar_scan_user);
            case 5011:
                return getString(R.string.snackbar_scan_item, rewardType);
            default:
                return null;
        }
    }

    @Override
    public void onValueChanged(BaseFormElement formElement) {
        String spentValue = mFormBuilder.getFormElement(TAG_SPENT).getValue();
        if ((spentValue.equals("")) ||
                ((mFormBuilder.getFormElement(TAG_TYPE) != null) && (mFormBuilder.getFormElement(TAG_TYPE).getValue().equals(""))
                && (itemMap.size() != 1))) {
            ((FormElementSubmit) mFormBuilder.getFormElement(TAG_SUBMIT)).setDisabled(true);
            noSubmitToast = getString(R.string.form_scan_incomplete_fields);
            mFormBuilder.updateForm();
        } else {
            ((FormElementSubmit) mFormBuilder.getFormElement(TAG_SUBMIT)).setDisabled(false);
            int itemSpent = Integer.parseInt(spentValue);
            int pointMultiplier;
            if ((mFormBuilder.getFormElement(TAG_TYPE) != null) && (!mFormBuilder.getFormElement(TAG_TYPE).getValue().equals(""))) {
                String formTypeValue =  mFormBuilder.getFormElement(TAG_TYPE).getValue();
                int pickIndex = typeNameList.indexOf(formTypeValue);
                selectedItemId = typeIdList.get(pickIndex);
                RewardItem tmpRI = itemMap.get(selectedItemId);
                pointMultiplier = tmpRI.getPoints();
            } else {
                // With no picker, selectedItemId was already set to this same first item by
                // buildRewardsForm.
                RewardItem tmpRI = itemMap.get(typeIdList.get(0));
                pointMultiplier = tmpRI.getPoints();
            }
            itemPoints = itemSpent * pointMultiplier;
            String NFpts = NumberFormat.getNumberInstance(Locale.getDefault()).format(itemPoints);
            mFormBuilder.getFormElement(TAG_PURCHASE_POINTS).setTitle(getString(R.string.form_purchase_points, NFpts));
            mFormBuilder.updateForm();
        }
    }

    /**
     * Collects the items whose "type" child equals rewardType into itemMap and the two parallel
     * lists, skipping children that do not map to a RewardItem. It is protected so a subclass can
     * replace the query.
     */
    protected void getItemsList() {
        totalAsyncs++;
        mDatabaseRef.child("rewards/earn").orderByChild("type").equalTo(rewardType).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot stuff : dataSnapshot.getChildren()) {
                    RewardItem tmpRewardItem = stuff.getValue(RewardItem.class);
                    if (tmpRewardItem != null) {
                        typeIdList.add(tmpRewardItem.getId());
                        itemMap.put(tmpRewardItem.getId(), tmpRewardItem);
                        typeNameList.add(tmpRewardItem.getTitle());
                    }
                }
                completedAsyncs++;
                if (totalAsyncs == completedAsyncs) {
                    openQRReader(5010);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads the shared config, sets up the scan button from it, runs the postRewardConfig hook,
     * and only then counts itself as complete.
     */
    private void getRewardConfig() {
        totalAsyncs++;
        mDatabaseRef.child("rewards/config").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                rewardConfig = dataSnapshot.getValue(RewardConfig.class);
                LinearLayout linearLayout = findViewById(R.id.button_bar);
                createScanButton(linearLayout);
                postRewardConfig();
                completedAsyncs++;
                if (totalAsyncs == completedAsyncs) {
                    openQRReader(5010);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs on the main callback after rewardConfig is set and before the guest scanner can open.
     */
    protected void postRewardConfig() {
        // Override to act once the rewardConfig is loaded
    }

    /**
     * A new FormBuilder is bound to the recycler view on each form build. Submit either shows
     * noSubmitToast while disabled, or awards the selected item and closes the activity.
     */
    protected void createSubmitListener() {
        mFormBuilder = new FormBuilder(this, mRecyclerView, this, new OnFormSubmitListener() {
            @Override
            public void onSubmit(FormElementSubmit submitElement) {
                if (((FormElementSubmit) mFormBuilder.getFormElement(TAG_SUBMIT)).isDisabled()) {
                    Toast.makeText(mActivity, noSubmitToast, Toast.LENGTH_LONG).show();
                } else {
                    submitForm(itemMap.get(selectedItemId));
                    finish();
                }
            }
        });
    }

    /**
     * Form order is the spent field, an optional item picker, the points header and the submit
     * button.
     */
    protected void buildRewardsForm() {
        // submit
        createSubmitListener();

        // Default text in case the string identifier doesn't exist
        String defaultString = getString(R.string.spent_title_store);
        // The spent title is looked up by name from rewardType; for a type golf this is
        // spent_title_golf. A missing resource returns 0 and falls back to the default.
        int resourceId = getResources().getIdentifier("spent_title_" + rewardType, "string", getPackageName());
        String spentString = resourceId>0?getString(resourceId):defaultString;

        FormElementTextNumber spendAmount = FormElementTextNumber.createInstance().setTag(TAG_SPENT)
                .setTitle(spentString)
                .setHint(getString(R.string.form_store_scan_total_spent_hint)).setRequired(true)
                .setImeOptions(EditorInfo.IME_ACTION_DONE);

        FormHeader formHeader = ((FormHeader) FormHeader.createInstance(getString(R.string.form_purchase_points_empty))
                .setTag(TAG_PURCHASE_POINTS)).setAlignRight(true);

        FormElementSubmit formSubmit = FormElementSubmit.createInstance().setTag(TAG_SUBMIT).setTitle(getString(R.string.form_notification_submit))
                .setDisabled(true);
        noSubmitToast = getString(R.string.form_scan_incomplete_fields);

        List<BaseFormElement> formElements = new ArrayList<>();
        formElements.add(spendAmount);

        // A picker appears only when there is a real choice. With exactly one item, that item is
        // preselected and the button bar is hidden. With none, the activity closes.
        if (itemMap.size() > 1) {
            FormElementPickerSingle typePicker = FormElementPickerSingle.createInstance().setTag(TAG_TYPE)
                    .setTitle(getString(R.string.form_store_type)).setHint(getString(R.string.form_store_type_hint))
                    .setOptions(typeNameList);
            formElements.add(typePicker);
        } else {
            if (itemMap.size() == 1) {
                findViewById(R.id.button_bar).setVisibility(View.GONE);
                selectedItemId = typeIdList.get(0);
            } else {
                Toast.makeText(RewardScanBaseActivity.this, "There are no reward selections available for this type.", Toast.LENGTH_LONG).show();
                finish();

            }
        }

        formElements.add(formHeader);
        formElements.add(formSubmit);

        mFormBuilder.addFormElements(formElements);
    }

    /**
     * Fills the form from an item scan. selectedItemId and the form must already be set. For
     * example, qrSpentAmt 15 on an item worth 2 shows 30 points, sets the picker to that item's
     * title when there is one, and enables submit.
     */
    protected void updateFormFromScan(int qrSpentAmt) {
        RewardItem tmpRewardItem = itemMap.get(selectedItemId);
        mFormBuilder.getFormElement(TAG_SPENT).setValue(Integer.toString(qrSpentAmt));
        String NFpts = NumberFormat.getNumberInstance(Locale.getDefault()).format(tmpRewardItem.getPoints() * qrSpentAmt);
        mFormBuilder.getFormElement(TAG_PURCHASE_POINTS).setTitle(getString(R.string.form_purchase_points, NFpts));
        if (itemMap.size() > 1) {
            mFormBuilder.getFormElement(TAG_TYPE).setValue(tmpRewardItem.getTitle());
        }
        ((FormElementSubmit) mFormBuilder.getFormElement(TAG_SUBMIT)).setDisabled(false);
        mFormBuilder.updateForm();
    }

    /**
     * Reads the guest's total once and shows it. uid must be non-null, as processUIDReturn
     * ensures.
     */
    void setCurrentPoints() {
        DatabaseReference userDatabase = FirebaseUtils.getDatabaseScannedLocationRef(this);
        if (userDatabase != null) {
            userDatabase.child("rewards").child(uid).child("total")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                // Firebase returns whole numbers as Long, hence the cast; a
                                // missing total shows as 0.
                                currentPoints = (long) dataSnapshot.getValue();
                            } else {
                                currentPoints = 0;
                            }
                            TextView currentPointsTextView = findViewById(R.id.current_points);
                            if (currentPointsTextView != null) {
                                currentPointsTextView.setText(getString(R.string.form_current_points,
                                        NumberFormat.getNumberInstance(Locale.getDefault()).format(currentPoints)));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }
}
