/*
 * Runs checkout for the user's cart. It shows the cart, delivery and order totals, loads the
 * enabled payment methods from the location config, and builds a payment form that rebuilds itself
 * whenever the chosen method or saved card changes. On Pay, the entered values are checked for the
 * chosen method. Card payments first get a payment intent secret from a callable cloud function
 * and confirm it with Stripe; the result returns through onActivityResult to
 * PaymentResultCallback. Every path that goes ahead ends in submitOrder, which reads the cart,
 * takes the next order number in a transaction, clears the cart, writes the order and returns to
 * the menu.
 */
package com.galrodor.resortnavigator.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.model.StoreOrder;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardInputWidget;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.listener.OnFormElementValueChangedListener;
import me.ixnevia.formmaster.listener.OnFormSubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPaymentStripe;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementSwitch;
import me.ixnevia.formmaster.model.FormElementTextSingleLine;
import me.ixnevia.formmaster.model.FormHeader;
import me.ixnevia.formmaster.model.FormLabel;

/**
 * Fields hold the chosen method, the config snapshots and the saved-card lists that later
 * asynchronous callbacks read. resetPaymentMethodForm only works after createPaymentMethodForm has
 * assigned mPaymentMethodForm, because it starts by removing elements from that form.
 */
public class CheckoutActivity extends AppCompatActivity {

    /**
     * Enabled methods in the order their children appear in the config snapshot. The size decides
     * the form: more than one gives a picker, exactly one is applied directly, and zero offers no
     * method at all.
     */
    private List<PaymentMethods> mPaymentMethods = new ArrayList<>();
    /**
     * Config snapshot for each enabled method. resetPaymentMethodForm and submitOrder read labels
     * from it, such as siteText, pinText, codText, passcodeBuilder and instructionsText, and also
     * the additionalInfo flag.
     */
    private Map<PaymentMethods, DataSnapshot> mapPaymentMethods = new HashMap<>();
    /**
     * Both totals come from the intent extras and default to 0. Their sum is the amount charged,
     * sent to the cloud function and stored on the order.
     */
    private double mCartTotal = 0;
    private double mDeliveryFee = 0;
    /**
     * Chosen method. It stays null while several methods are enabled and none has been picked, and
     * in that case resetPaymentMethodForm adds no Pay button.
     */
    private PaymentMethods mPaymentMethod;
    /**
     * Formats amounts with grouping and two decimals, so 1234.5 is shown as "$1,234.50".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");

    /**
     * Tags find and remove form elements. Each must differ from the others and stay below 200,
     * because tags from 200 upward are taken by the e-transfer passcode fields.
     */
    private static final int TAG_SITE = 1;
    private static final int TAG_PIN = 2;
    private static final int TAG_STRIPE = 3;
    private static final int TAG_SAVE_CARD = 4;
    private static final int TAG_EMAIL_RECEIPT = 5;
    private static final int TAG_SAVED_METHOD = 6;
    private static final int TAG_COD_TEXT = 7;
    private static final int TAG_ADDITIONAL_INFO = 8;
    private static final int TAG_PAY = 100;
    private static final int TAG_PAYMENT_METHOD = 101;

    private Activity mContext;
    /**
     * Form below the totals that holds the method picker and the method-specific fields. It is
     * created once and then rebuilt in place by resetPaymentMethodForm.
     */
    private FormBuilder mPaymentMethodForm;

    /**
     * Progress dialog from the latest submit. submitForm's early returns, the Stripe callbacks and
     * submitOrder each dismiss it when they stop or finish.
     */
    private ProgressDialog dialog;
    private FirebaseFunctions mFunctions;
    /**
     * Client secret of the payment intent returned by the cloud function. Stripe needs it to
     * confirm the payment.
     */
    private String paymentIntentClientSecret;
    /**
     * Created for each card checkout. While it is null, onActivityResult has no payment result to
     * forward.
     */
    private Stripe stripe;
    /**
     * Stripe account id read from config. It is passed to the Stripe client, and when it is empty
     * no saved cards are looked up.
     */
    private String stripeUserId;

    /**
     * Saved cards returned by the cloud function, sorted newest first. Each map is read for its
     * brand, lastFour, id and created keys.
     */
    private ArrayList<HashMap<String, Object>> mStripeUserPaymentMethods = new ArrayList<>();

    /**
     * Read from config and true when the setting is missing. It gates the saved-card lookup and is
     * sent to the cloud function as saveCard.
     */
    private boolean mIsSaveCardEnabled = true; //Default To True
    /**
     * Replaced by the config value when one is set, otherwise stays 1.
     */
    private int mApplicationFeePercentage = 1;

    /**
     * Parallel lists: entry i of each describes the same saved card, the text shown in the picker
     * and the id given to Stripe. The text list ends with one extra "Add New Card" entry that has
     * no matching id.
     */
    List<String> mUserOptionText = new ArrayList<>();
    List<String> mUserOptionId = new ArrayList<>();


    /**
     * Picker text of the chosen saved card, or "Add New Card". It is empty until the first list
     * build preselects the newest card, and it survives each form rebuild.
     */
    String mSelectedCard = "";
    /**
     * Becomes true once the saved-card lookup has finished or is not needed. Until then the card
     * method shows no card entry field.
     */
    private Boolean mCompletedMethodQuery = false;
    /**
     * Kept so onDestroy can detach the continuous listener from the same reference.
     */
    private DatabaseReference mStripeAccountRef;
    private ValueEventListener mStripeAccountListener;

    /**
     * Each constant pairs a key under config/payments with the label shown in the picker. A picker
     * choice is mapped back to its constant by comparing labels, so the labels must all differ.
     */
    public enum PaymentMethods{
        BILLTOSTRIPE("billToStripe", "Credit Card",1),
        BILLTOSITE("billToSite", "Bill To Site w/ Pin",2),
        BILLTOETRANSFER("billToETransfer", "Bank E-Transfer", 3 ),
        BILLTOCOD("billToCOD", "Pay Upon Delivery/Pickup", 2)
        ;
        private final String dbField;
        private final String text;
        private final int tag;

        PaymentMethods(String dbField, String text, int tag){
            this.dbField = dbField;
            this.text = text;
            this.tag = tag;
        }

        public String getDbField(){
            return dbField;
        }

        public String getText(){
            return text;
        }

        public int getTag(){
            return tag;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar title and the back arrow need the support action bar, which exists only
        // after setSupportActionBar.
        setContentView(R.layout.activity_checkout);
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.title_activity_checkout));
        }

        mContext = this;
        new StyleUtils(CheckoutActivity.this).setToolbarAndBackground(toolbar);

        // Callable-function client used for both the payment intent request and the saved-card
        // lookup.
        mFunctions = FirebaseFunctions.getInstance();;

        // With no extras both totals stay 0 and the summary shows "$0.00".
        if(getIntent().getExtras() != null){
            mCartTotal = getIntent().getDoubleExtra("cartTotal", 0);
            mDeliveryFee = (getIntent().getDoubleExtra("cartDeliveryFee", 0));
        }
        // Read-only summary rows: each amount is shown as the hint of a disabled field.
        FormBuilder builder = new FormBuilder(mContext, findViewById(R.id.checkout_header));
        builder.addFormElement(FormElementTextSingleLine.createInstance()
                .setTitle("Cart Total")
                .setHint(decFormatter.format(mCartTotal))
                .setDisabled(true)
        );

        // The delivery fee row appears only for a positive fee.
        if(mDeliveryFee > 0) {
            builder.addFormElement(FormElementTextSingleLine.createInstance()
                    .setTitle("Delivery Fee")
                    .setHint(decFormatter.format(mDeliveryFee))
                    .setDisabled(true)
            );
        }

        // The order total is the sum of the two amounts, so a 20 cart with a 5 fee shows "$25.00".
        builder.addFormElement(FormElementTextSingleLine.createInstance()
                .setTitle("Order Total")
                .setHint(decFormatter.format(mCartTotal + mDeliveryFee))
                .setDisabled(true)
        );
        builder.addFormElement(FormHeader.createInstance("Payment Information"));
        // Payment settings are read once each time the screen opens, and the payment form is built
        // only after this read returns, because the form needs the method list and the card
        // settings.
        FirebaseUtils.getDatabaseLocationRef(CheckoutActivity.this)
                .child("config/payments")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A child becomes a method only when enabled is true and its key equals
                        // some dbField. Children with unknown keys are skipped.
                        for(DataSnapshot paymentMethodSnapshot : snapshot.getChildren()){
                            if(paymentMethodSnapshot.hasChild("enabled") &&
                                    paymentMethodSnapshot.child("enabled").getValue(Boolean.class)){
                                for(PaymentMethods paymentMethod : PaymentMethods.values()){
                                    if(paymentMethodSnapshot.getKey().equals(paymentMethod.getDbField())){
                                        // Card payment is offered only on API 19 or later. Its
                                        // Stripe account id, save-card flag and fee percentage
                                        // come from the billToStripe child of the same snapshot.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                                                paymentMethod == PaymentMethods.BILLTOSTRIPE){
                                            stripeUserId = snapshot.child("billToStripe/stripeUserId").getValue(String.class);

                                            // A missing isSaveCardEnabled counts as true.
                                            mIsSaveCardEnabled = (snapshot.hasChild("billToStripe/isSaveCardEnabled") ?
                                                    snapshot.child("billToStripe/isSaveCardEnabled").getValue(Boolean.class):
                                                    true);

                                            // A missing applicationFeePercentage keeps the current
                                            // value of 1.
                                            mApplicationFeePercentage =  (snapshot.hasChild("billToStripe/applicationFeePercentage") ?
                                                    snapshot.child("billToStripe/applicationFeePercentage").getValue(Integer.class):
                                                    mApplicationFeePercentage);

                                            mPaymentMethods.add(paymentMethod);
                                            mapPaymentMethods.put(paymentMethod, paymentMethodSnapshot);
                                        }else if(paymentMethod != PaymentMethods.BILLTOSTRIPE){
                                            mPaymentMethods.add(paymentMethod);
                                        }
                                        mapPaymentMethods.put(paymentMethod, paymentMethodSnapshot);
                                        // Keys are unique among the constants, so matching stops
                                        // at the first hit.
                                        break;
                                    }
                                }
                            }
                        }
                        createPaymentMethodForm();
                    }

                    // If the read is cancelled, no payment form is built and the screen shows only
                    // the totals.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Builds the payment form with Pay wired to submitForm and starts the saved-card lookup when
     * it is needed. With several methods it offers a picker; with one it applies it straight away.
     * The value listener rebuilds the form on each method or card change.
     */
    private void createPaymentMethodForm() {
        RecyclerView mRecyclerView = findViewById(R.id.payment_method);
        mRecyclerView.setVisibility(View.VISIBLE);
        mPaymentMethodForm = new FormBuilder(mContext, mRecyclerView, new OnFormSubmitListener() {
            @Override
            public void onSubmit(FormElementSubmit payButton) {
                submitForm();
            }
        });

        // Saved cards are looked up only when saving is allowed and a Stripe account id is set.
        // Otherwise the lookup counts as finished at once, so the card entry field can show
        // straight away.
        if(mIsSaveCardEnabled && !TextUtils.isEmpty(stripeUserId)){
            String cLocationId = FirebaseUtils.getCampgroundLocationId(CheckoutActivity.this);
                // The user's stripe-account node for this location. A non-null value there
                // triggers the cloud lookup of saved cards.
                mStripeAccountRef = FirebaseUtils.getUserRef(mContext)
                        .child("campground-locations")
                        .child(cLocationId)
                        .child("stripe-account");
                // A continuous listener, so each change to this node fetches the cards again and
                // rebuilds the form. onDestroy removes it.
                mStripeAccountListener = mStripeAccountRef
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot stripeSnapshot) {
                                if(stripeSnapshot.getValue() != null){
                                    // The progress dialog covers the fetch and is dismissed in
                                    // onComplete whatever the result.
                                    ProgressDialog savedDialog = StyleUtils.createProgressDialog(mContext,
                                            "Saved cards", "Retrieving saved cards. Please Wait...");
                                    getStripeCustomerPaymentMethods(cLocationId).addOnCompleteListener(new OnCompleteListener<ArrayList<HashMap<String, Object>>>() {
                                        @Override
                                        public void onComplete(@NonNull Task<ArrayList<HashMap<String, Object>>> task) {
                                            // Only a non-empty result replaces the card list. It
                                            // also makes card the chosen method and shows that
                                            // label in the method picker, when there is one.
                                            if(task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0){
                                                mStripeUserPaymentMethods = task.getResult();
                                                // Sorted by created, newest first: a card created at
                                                // 200 comes before one created at 100.
                                                Collections.sort(mStripeUserPaymentMethods,
                                                        new Comparator<HashMap<String, Object>>() {
                                                            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                                                                if (o1.get("created") != null && o2.get("created") != null) {
                                                                    Long val1 = Long.valueOf(((Integer) o1.get("created")));
                                                                    Long val2 = Long.valueOf(((Integer) o2.get("created")));
                                                                    return val2.compareTo(val1);
                                                                }
                                                                return -1;
                                                            }
                                                        });
                                                // Card is chosen for the user so the saved cards
                                                // appear without first picking a method.
                                                mPaymentMethod = PaymentMethods.BILLTOSTRIPE;
                                                FormElementPickerSingle fPicker = (FormElementPickerSingle) mPaymentMethodForm.getFormElement(TAG_PAYMENT_METHOD);
                                                if (fPicker != null)
                                                    fPicker.setValue(mPaymentMethod.getText());
                                            }
                                            savedDialog.dismiss();
                                            // The lookup is marked finished and the form rebuilt
                                            // whether or not the fetch succeeded, so a failed
                                            // fetch falls back to the card entry field.
                                            mCompletedMethodQuery = true;
                                            resetPaymentMethodForm();
                                        }
                                    });
                                }
                                else{
                                    // No stripe-account value means there is nothing to fetch.
                                    mCompletedMethodQuery = true;
                                    resetPaymentMethodForm();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
        }else{
            mCompletedMethodQuery = true;
        }
        // Picker labels follow the order of mPaymentMethods.
        if(mPaymentMethods.size() > 1) {
            List<String> paymentMethodStringList = new ArrayList<>();
            for (PaymentMethods paymentMethod : mPaymentMethods)
                paymentMethodStringList.add(paymentMethod.getText());

            mPaymentMethodForm.addFormElement(FormElementPickerSingle.createInstance()
                    .setTitle("Payment Method")
                    .setHint("Select Payment Method")
                    .setTag(TAG_PAYMENT_METHOD)
                    .setOptions(paymentMethodStringList)
            );
        } else if( mPaymentMethods.size() == 1){
            // With exactly one method it is chosen directly and its fields are built at once, with
            // no picker.
            mPaymentMethod = mPaymentMethods.get(0);
            resetPaymentMethodForm();
        }

        // The saved-card picker reports here too, so this is set whatever the number of methods
        mPaymentMethodForm.setOnFormElementValueChangedListener(new OnFormElementValueChangedListener() {
            @Override
            public void onValueChanged(BaseFormElement formElement) {
                // A saved-card choice only needs the form rebuilt, which shows or hides the card
                // entry field for "Add New Card".
                if(formElement.getTag() == TAG_SAVED_METHOD){
                    mSelectedCard = formElement.getValue();
                    resetPaymentMethodForm();
                } else if(formElement.getTag() == TAG_PAYMENT_METHOD){
                    // The picker reports the label, which is matched back to its constant. An
                    // unmatched label leaves the previous method in place.
                    String paymentMethodString = formElement.getValue();
                    for(PaymentMethods paymentMethod : PaymentMethods.values()){
                        if(paymentMethodString.equals(paymentMethod.getText())){
                            mPaymentMethod = paymentMethod;
                            break;
                        }
                    }
                    resetPaymentMethodForm();
                }

            }
        });
    }

    /**
     * Returns the string under key when the snapshot has one and it is non-empty, otherwise
     * setDefault. For example, a siteText of "Lot" replaces the default "Site Number".
     */
    private String getStringFromPaymentMethodSnapshot(DataSnapshot snapshot, String key, String setDefault){
        if(snapshot != null &&
                snapshot.hasChild(key)){
            String var = snapshot.child(key).getValue(String.class);
            if(!TextUtils.isEmpty(var))
                setDefault = var;
        }

        return setDefault;
    }

    /**
     * Removes every method-specific element and adds them again for mPaymentMethod. It runs after
     * each selection change and each saved-card fetch, so the removal has to come first, or
     * elements would pile up. Email receipt and Pay are added last so they stay at the bottom.
     */
    private void resetPaymentMethodForm(){
        boolean isShowPayment = true;
        mPaymentMethodForm.removeElementatTag(TAG_SITE);
        mPaymentMethodForm.removeElementatTag(TAG_PIN);
        mPaymentMethodForm.removeElementatTag(TAG_SAVE_CARD);
        mPaymentMethodForm.removeElementatTag(TAG_STRIPE);
        mPaymentMethodForm.removeElementatTag(TAG_EMAIL_RECEIPT);
        mPaymentMethodForm.removeElementatTag(TAG_SAVED_METHOD);
        mPaymentMethodForm.removeElementatTag(TAG_COD_TEXT);
        mPaymentMethodForm.removeElementatTag(TAG_ADDITIONAL_INFO);
        mPaymentMethodForm.removeElementatTag(TAG_PAY);

        // Passcode fields use tags counting up from 200, and removal stops at the first tag with
        // no element.
        for(int i = 200; mPaymentMethodForm.getFormElement(i) != null; i++){
            mPaymentMethodForm.removeElementatTag(i);
        }

        // Null when no method is chosen, or when no snapshot was stored for the method.
        DataSnapshot paymentMethodSnapshot = mapPaymentMethods.get(mPaymentMethod);
        // Site billing asks for a site and a pin. Both labels can be overridden from config, and
        // the default site field hint reads "Enter Site Number".
        if(mPaymentMethod == PaymentMethods.BILLTOSITE){
            String siteText = "Site Number";
            String pinText = "Pin Code";
            if(paymentMethodSnapshot != null){
                siteText = getStringFromPaymentMethodSnapshot(paymentMethodSnapshot, "siteText", siteText);
                pinText = getStringFromPaymentMethodSnapshot(paymentMethodSnapshot, "pinText", pinText);
            }
            mPaymentMethodForm.addFormElement(FormElementTextSingleLine.createInstance()
                    .setTitle(siteText+ " *")
                    .setHint("Enter " + siteText)
                    .setTag(TAG_SITE));
            mPaymentMethodForm.addFormElement(FormElementTextSingleLine.createInstance()
                    .setTitle(pinText + " *")
                    .setHint("Enter " + pinText)
                    .setTag(TAG_PIN));
        }else if (mPaymentMethod == PaymentMethods.BILLTOCOD){
            // The delivery or pickup note is shown only when config gives a non-empty codText.
            if (paymentMethodSnapshot != null){
                String codText = getStringFromPaymentMethodSnapshot(paymentMethodSnapshot, "codText", "");
                if(!TextUtils.isEmpty(codText))
                    mPaymentMethodForm.addFormElement(FormLabel.createInstance(codText).setTag(TAG_COD_TEXT));
            }
        } else if(mPaymentMethod == PaymentMethods.BILLTOETRANSFER){
            // One required field for each passcodeBuilder child that has children. Its tag is 200
            // plus the child key, so keys must be integer strings: key "0" gives tag 200 and "1"
            // gives 201.
            if(paymentMethodSnapshot != null && paymentMethodSnapshot.hasChild("passcodeBuilder")){
                for(DataSnapshot builderSnapshot : paymentMethodSnapshot.child("passcodeBuilder").getChildren()){
                    if(builderSnapshot.hasChildren()){
                        String displayVal = builderSnapshot.child("displayText").getValue(String.class);
                        FormElementTextSingleLine passcodeValue = FormElementTextSingleLine.createInstance()
                                .setTitle(displayVal + " *")
                                .setHint("Enter " + displayVal)
                                .setTag(200+Integer.valueOf(builderSnapshot.getKey()));
                        mPaymentMethodForm.addFormElement(passcodeValue);
                    }
                }
            }
        } else if(mPaymentMethod == PaymentMethods.BILLTOSTRIPE) {
            // Pay is only shown once there is a saved card to pick or a card entry field
            isShowPayment = false;

            // The saved-card picker appears whenever cards exist, and it is enough on its own to
            // show Pay.
            if (mStripeUserPaymentMethods.size() > 0) {
                // Options are built only once. Later rebuilds reuse them, so the options are not
                // added again and mSelectedCard keeps the user's choice.
                if(mUserOptionText.size() == 0){
                    for (HashMap<String, Object> userPaymentMethod : mStripeUserPaymentMethods) {
                        String brand = userPaymentMethod.get("brand").toString();
                        // Capitalises the first letter of the brand, so brand "brandx" with
                        // lastFour "1234" gives the option "Brandx - 1234".
                        brand = brand.substring(0, 1).toUpperCase() + brand.substring(1);
                        String optionText = brand + " - " + userPaymentMethod.get("lastFour");
                        mUserOptionText.add(optionText);
                        mUserOptionId.add(userPaymentMethod.get("id").toString());
                        // Only the first card, which is the newest after sorting, is preselected,
                        // because mSelectedCard is no longer empty after that.
                        if(mSelectedCard.equals(""))
                            mSelectedCard = optionText;
                    }
                    // Trailing option with no id, used to enter a new card.
                    mUserOptionText.add("Add New Card");
                }
                mPaymentMethodForm.addFormElement(FormElementPickerSingle.createInstance()
                        .setTitle("Select Saved Card")
                        .setTag(TAG_SAVED_METHOD)
                        .setOptions(mUserOptionText)
                        .setValue(mSelectedCard)
                );
                isShowPayment = true;
            }
            // The card entry field waits for the lookup to finish. It then appears only when there
            // are no saved cards or "Add New Card" is chosen.
            if(mCompletedMethodQuery){
                if(mStripeUserPaymentMethods.size() == 0 || mSelectedCard.equals("Add New Card")) {
                        mPaymentMethodForm.addFormElement(FormElementPaymentStripe.createInstance()
                                .setTitle("Enter Credit Card")
                                .setTag(TAG_STRIPE)
                        );

                    // The save switch starts on. At confirm time its state decides whether
                    // setup_future_usage is sent.
                    mPaymentMethodForm.addFormElement(FormElementSwitch.createInstance()
                            .setTitle("Save card for future use")
                            .setTag(TAG_SAVE_CARD)
                            .setIsTrue(true));
                    isShowPayment = true;

            }
                }
        } else {
            // No method chosen, so no Pay button.
            isShowPayment = false;
        }

        // The comment field is added for any method whose config sets additionalInfo to true.
        if (paymentMethodSnapshot != null &&
                paymentMethodSnapshot.hasChild("additionalInfo") &&
                paymentMethodSnapshot.child("additionalInfo").getValue(Boolean.class)){
            mPaymentMethodForm.addFormElement(FormElementTextSingleLine.createInstance()
                    .setTitle("Additional Info")
                    .setHint("Enter Comments")
                    .setTag(TAG_ADDITIONAL_INFO));
        }

        if(isShowPayment) {
            mPaymentMethodForm.addFormElement(FormElementSwitch.createInstance()
                    .setTitle("Recieve e-mail receipt")
                    .setTag(TAG_EMAIL_RECEIPT)
            );
            mPaymentMethodForm.addFormElement(FormElementSubmit.createInstance()
                    .setTitle("Pay")
                    .setTag(TAG_PAY));
        }

    }

    /**
     * Checks the form for the chosen method, then either places the order or starts the card
     * payment. The progress dialog is shown first, so each early return dismisses it before its
     * toast.
     */
    private void submitForm(){
        dialog = StyleUtils.createProgressDialog(CheckoutActivity.this,
                "Processing", "Processing payment/order. Please Wait...");
        mPaymentMethodForm.updateForm();
        if(mPaymentMethod == PaymentMethods.BILLTOSITE){
            // Site billing needs both the site and the pin before an order is placed.
            String site = mPaymentMethodForm.getFormElement(TAG_SITE).getValue();
            String pin = mPaymentMethodForm.getFormElement(TAG_PIN).getValue();
            if(TextUtils.isEmpty(site) || TextUtils.isEmpty(pin)){
                dialog.dismiss();
                Toast.makeText(mContext, "Please complete all information", Toast.LENGTH_LONG).show();
                return;
            }
            submitOrder(mContext, mCartTotal + mDeliveryFee, mPaymentMethod, mPaymentMethodForm, dialog, mapPaymentMethods.get(mPaymentMethod));
        }
        else if (mPaymentMethod == PaymentMethods.BILLTOSTRIPE){
            // The card widget exists only while the card entry element is in the form.
            CardInputWidget mStripeCard = null;

            if(mPaymentMethodForm.getFormElement(TAG_STRIPE) != null)
                mStripeCard =  ((FormElementPaymentStripe) mPaymentMethodForm.getFormElement(TAG_STRIPE)).getCard();

            // Stops unless there is an entered card or a saved card is chosen. For example, "Add
            // New Card" with an empty card field stops here.
            if((mStripeCard == null || mStripeCard.getCard() == null) &&
                    (mSelectedCard.equals("") || mSelectedCard.equals("Add New Card")) ){
                dialog.dismiss();
                Toast.makeText(mContext, "Please complete card details", Toast.LENGTH_LONG).show();
                return;
            }

            // The saved-card picker value, which is its option text, or null when there is no
            // picker.
            String selectedCardId = null;
            if(mPaymentMethodForm.getFormElement(TAG_SAVED_METHOD) != null)
               selectedCardId = mPaymentMethodForm.getFormElement(TAG_SAVED_METHOD).getValue();

            startStripeCheckout(mStripeCard, selectedCardId);

        }
        else if (mPaymentMethod == PaymentMethods.BILLTOETRANSFER){
            //Check if passcode is needed
            boolean valid = true;
            String passcode = "";
            // Passcode parts are joined in tag order, so "AB" and "12" give "AB12". Any empty part
            // blocks the submit.
            for(int i = 200; mPaymentMethodForm.getFormElement(i) != null; i++){
                String instance = mPaymentMethodForm.getFormElement(i).getValue();
                if(TextUtils.isEmpty(instance)){
                    valid = false;
                    break;
                }
                else{
                    passcode += instance;
                }
            }

            if(!valid){
                dialog.dismiss();
                Toast.makeText(mContext, "Please complete all information", Toast.LENGTH_LONG).show();
                return;
            }
            // The joined passcode is stored on the order as its pin and shown to the user
            // afterwards.
            submitOrder(mContext, mCartTotal + mDeliveryFee, mPaymentMethod, mPaymentMethodForm, dialog, mapPaymentMethods.get(mPaymentMethod), passcode);
        }
        else{
            // Every other method, such as paying on delivery, goes straight to the order.
            submitOrder(mContext, mCartTotal + mDeliveryFee, mPaymentMethod, mPaymentMethodForm, dialog, mapPaymentMethods.get(mPaymentMethod));
        }
    }

    /**
     * Gets a payment intent secret, then confirms it with Stripe, using either the chosen saved
     * card's id or the new card's details. Stripe returns the outcome through onActivityResult,
     * which passes it to PaymentResultCallback.
     */
    private void startStripeCheckout(final CardInputWidget stripeCard, final String selectedCardId) {
        getClientSecret().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // A failed call or a null secret dismisses the dialog, and no payment is
                // attempted.
                if(!task.isSuccessful()){
                    dialog.dismiss();
                    Toast.makeText(mContext, "Couldn't connect to payment system. Please try again", Toast.LENGTH_SHORT).show();
                    return;
                }

                paymentIntentClientSecret = task.getResult();


                if(paymentIntentClientSecret == null){
                    dialog.dismiss();
                    Toast.makeText(mContext, "Issues connecting to payment system. Please try again", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The client uses the app's publishable key together with the configured
                    // Stripe account id.
                    stripe = new Stripe(
                            getApplicationContext(),
                            PaymentConfiguration.getInstance(mContext).getPublishableKey(),
                            stripeUserId
                    );
                    // A saved card's option text is looked up in mUserOptionText, and the same
                    // index in mUserOptionId gives the id to confirm with.
                    if(selectedCardId != null && !selectedCardId.equals("Add New Card")){
                        int selectedCardIndex = mUserOptionText.indexOf(selectedCardId);
                        ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                                .createWithPaymentMethodId(mUserOptionId.get(selectedCardIndex), paymentIntentClientSecret);
                                stripe.confirmPayment(CheckoutActivity.this, confirmParams);
                    }
                    else if (stripeCard != null) {
                        // With no usable card details nothing is confirmed here, and the dialog
                        // stays open.
                        final PaymentMethodCreateParams params = stripeCard.getPaymentMethodCreateParams();
                        if (params != null) {
                            // Confirm the PaymentIntent with card parameters
                            Map<String, String> extraPaymentMethodParams = new HashMap<>();
                            FormElementSwitch saveCard = (FormElementSwitch) mPaymentMethodForm.getFormElement(TAG_SAVE_CARD);
                            if (saveCard != null && saveCard.getIsTrue())
                                extraPaymentMethodParams.put("setup_future_usage", "on_session");
                            ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams
                                    .createWithPaymentMethodCreateParams(params, paymentIntentClientSecret, null, false, extraPaymentMethodParams);
                            stripe.confirmPayment(CheckoutActivity.this, confirmParams);
                        }
                    }
                }else{
                    // Below API 19 a card cannot be charged.
                    Toast.makeText(mContext, "You cannot use a credit card for payment on your phone.", Toast.LENGTH_LONG).show();
                }


            }
        });
    }

    /**
     * Calls stripeConnector with the order total, location id and save flag, and returns the
     * response data as the secret string. When the call fails, getResult throws inside the
     * continuation, so the returned task fails as well.
     */
    private Task<String> getClientSecret(){
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        // The total sent is the cart total plus the fee, for example 20 + 5 gives 25.0.
        data.put("total", (mCartTotal + mDeliveryFee));
        data.put("cLocationId", FirebaseUtils.getCampgroundLocationId(mContext));
        data.put("saveCard", mIsSaveCardEnabled);
        // Call the function and extract the operation from the result
        return mFunctions
                .getHttpsCallable("stripeConnector")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        String result = (String) task.getResult().getData();
                        return result;
                    }
                });
    }

    /**
     * Calls stripeGetPaymentMethods for the location and casts the response data to a list of card
     * maps. A failed call gives a failed task.
     */
    private Task<ArrayList<HashMap<String, Object>>> getStripeCustomerPaymentMethods(String cLocationId){
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("cLocationId", cLocationId);

        // Call the function and extract the operation from the result
        return mFunctions
                .getHttpsCallable("stripeGetPaymentMethods")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, ArrayList<HashMap<String, Object>>>() {
                    @Override
                    public ArrayList<HashMap<String, Object>> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        ArrayList<HashMap<String, Object>> result = (ArrayList<HashMap<String, Object>>) task.getResult().getData();
                        return result;
                    }
                });
    }

    /**
     * The callback gets the current total, form, dialog and card config, so submitOrder later
     * reads the same form the user paid from.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the result of stripe.confirmPayment; without a card checkout started by this
        // instance there is none to handle
        if (stripe != null)
            stripe.onPaymentResult(requestCode, data, new PaymentResultCallback(CheckoutActivity.this, mCartTotal + mDeliveryFee, mPaymentMethodForm, dialog, mapPaymentMethods.get(mPaymentMethod)));
    }

    /**
     * Receives the outcome of confirmPayment. It holds the activity only weakly and does nothing
     * when the activity is gone.
     */
    private static final class PaymentResultCallback
            implements ApiResultCallback<PaymentIntentResult> {
        private final WeakReference<CheckoutActivity> activityRef;
        private final double cartTotal;
        private FormBuilder mPaymentMethodForm;
        private ProgressDialog mDialog;
        private DataSnapshot mPaymentMethodSnapshot;

        PaymentResultCallback(@NonNull CheckoutActivity activity, double cartTotal, FormBuilder form, ProgressDialog dialog, DataSnapshot paymentMethodSnapshot) {
            activityRef = new WeakReference<>(activity);
            this.cartTotal = cartTotal;
            mPaymentMethodForm = form;
            mDialog = dialog;
            mPaymentMethodSnapshot = paymentMethodSnapshot;
        }

        @Override
        public void onSuccess(@NonNull PaymentIntentResult result) {
            final CheckoutActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            StripeIntent.Status status = result.getIntent().getStatus();
            // Only a succeeded intent places the order, under the card method.
            if (status == StripeIntent.Status.Succeeded) {
                // Payment completed successfully
                submitOrder(activity, cartTotal, PaymentMethods.BILLTOSTRIPE, mPaymentMethodForm, mDialog, mPaymentMethodSnapshot);

            } else {
                // Any other status closes the dialog. Only RequiresPaymentMethod shows an error,
                // so other statuses close without a message.
                mDialog.dismiss();
                if (status == StripeIntent.Status.RequiresPaymentMethod) {
                    // Payment failed
                    Toast.makeText(activity,
                          "An error occurred while trying to complete the payment. Please try again.",
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        @Override
        public void onError(@NonNull Exception e) {
            final CheckoutActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Prints the error to standard output before telling the user.
            System.out.println("DEBUG: Error: " + e.toString());
            mDialog.dismiss();
            Toast.makeText(activity,
                    "An error occurred while trying to complete the payment. Please try again.",
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Used by every method except e-transfer, passing an empty passcode.
     */
    private static void submitOrder(final Activity activity, final double cartTotal,
                                    final PaymentMethods paymentType, final FormBuilder formBuilder,
                                    final ProgressDialog dialog, final DataSnapshot paymentMethodSnapshot){
        submitOrder(activity,cartTotal, paymentType, formBuilder, dialog, paymentMethodSnapshot,"");
    }

    /**
     * Needs a location id and a signed-in user. It reads the cart once, takes an order number,
     * clears the cart and builds the order from the form, then shows any e-transfer message before
     * going home.
     */
    private static void submitOrder(final Activity activity, final double cartTotal,
                                    final PaymentMethods paymentType, final FormBuilder formBuilder,
                                    final ProgressDialog dialog, final DataSnapshot paymentMethodSnapshot,
                                    final String eTransferPin){

        final String cLocationId = FirebaseUtils.getCampgroundLocationId(activity);
        final String uid = FirebaseAuth.getInstance().getUid();
        if(!TextUtils.isEmpty(cLocationId) &&
                !TextUtils.isEmpty(uid)){

            // The user's cart under the location's user-written data.
            final DatabaseReference cartRef = FirebaseUtils.getDatabaseRef(activity)
                    .child("user-written")
                    .child(cLocationId)
                    .child("cart")
                    .child(uid);
            // Complete the order
            cartRef
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Complete Order
                            final List<CartItem> cartItems = new ArrayList<>();
                            SharedPreferences sharedPref = activity.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            boolean hasDeliveryTime = false;
                            // Each item's store key gets the checkout time in preferences.
                            // hasDeliveryTime turns true when any item has a non-zero delivery
                            // time.
                            for(DataSnapshot itemSnapshot: snapshot.getChildren()) {
                                CartItem item = itemSnapshot.getValue(CartItem.class);
                                cartItems.add(item);
                                if(item != null && item.getDeliveryTime() != 0){
                                    hasDeliveryTime = true;
                                }
                                editor.putLong("store" + item.getStoreItemKey(),System.currentTimeMillis());
                            }
                            editor.apply();

                            sharedPref = activity.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
                            // The cart count kept in preferences is reset to zero.
                            sharedPref.edit().putInt("numberCartItems", 0).apply();

                            final DatabaseReference userWrittenRef = FirebaseUtils.getDatabaseRef(activity)
                                    .child("user-written")
                                    .child(cLocationId);
                            final boolean finalHasDeliveryTime = hasDeliveryTime;
                            // Adds one to the location's order counter, starting at 1 when there
                            // is none, so a counter of 41 gives order number "42". A Firebase
                            // transaction retries on conflicting writes, so two orders do not get
                            // the same number.
                            userWrittenRef.child("order-number").runTransaction(new Transaction.Handler() {
                                @NonNull
                                @Override
                                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                                    Long num = mutableData.getValue(Long.class);
                                    mutableData.setValue(num != null ? num + 1 : 1L);
                                    return Transaction.success(mutableData);
                                }

                                @Override
                                public void onComplete(@Nullable DatabaseError error, boolean b, @Nullable DataSnapshot dataSnapshot) {
                                    // Without an order number no order is written, so the cart is
                                    // kept for another try
                                    if (error != null || !b || dataSnapshot == null) {
                                        dialog.dismiss();
                                        Toast.makeText(activity, "An error occurred while trying to checkout. Please try again.", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The cart is removed only after an order number exists.
                                    cartRef.removeValue();
                                    String orderNumber = String.valueOf(dataSnapshot.getValue(Integer.class));
                                    boolean isSendReceipt = false;
                                    // The receipt switch exists only when Pay was shown; without
                                    // it no receipt is asked for.
                                    if(formBuilder.getFormElement(TAG_EMAIL_RECEIPT) != null){
                                        FormElementSwitch formElement = (FormElementSwitch)formBuilder.getFormElement(TAG_EMAIL_RECEIPT);
                                        isSendReceipt = formElement.getIsTrue();
                                    }
                                    String additionalInfo = null;
                                    if(formBuilder.getFormElement(TAG_ADDITIONAL_INFO) != null){
                                        additionalInfo = formBuilder.getFormElement(TAG_ADDITIONAL_INFO).getValue();
                                    }

                                    StoreOrder order;
                                    // Site billing stores the site and pin. E-transfer stores an
                                    // empty site with the passcode as its pin. Other methods store
                                    // neither.
                                    if(paymentType == PaymentMethods.BILLTOSITE){
                                        String site = formBuilder.getFormElement(TAG_SITE).getValue();
                                        String pin = formBuilder.getFormElement(TAG_PIN).getValue();

                                        order = new StoreOrder(uid, cartTotal, System.currentTimeMillis(), cartItems, paymentType, site, pin, isSendReceipt, additionalInfo );
                                    }else if(paymentType == PaymentMethods.BILLTOETRANSFER){
                                        order = new StoreOrder(uid, cartTotal, System.currentTimeMillis(), cartItems, paymentType, "", eTransferPin, isSendReceipt, additionalInfo );
                                    }else{
                                        order = new StoreOrder(uid, cartTotal, System.currentTimeMillis(), cartItems, paymentType, isSendReceipt, additionalInfo );
                                    }
                                    order.setOrderNumber(orderNumber);

                                    // The same order goes to three places, all keyed by order
                                    // number: the user's orders, the location's orders and the
                                    // email queue.
                                    FirebaseUtils.getUserRef(activity)
                                            .child("campground-locations")
                                            .child(cLocationId)
                                            .child("orders")
                                            .child(orderNumber)
                                            .setValue(order);

                                    userWrittenRef.child("orders")
                                            .child(orderNumber)
                                            .setValue(order);
                                    userWrittenRef.child("email-queue")
                                            .child(orderNumber)
                                            .setValue(order);
                                    dialog.dismiss();
                                    // For e-transfer with instructions or a passcode, a dialog
                                    // shows them and going home waits for OK. Otherwise it goes
                                    // home at once.
                                    if(paymentType == PaymentMethods.BILLTOETRANSFER){
                                        String etransferInstructions = "";
                                        if(paymentMethodSnapshot.hasChild("instructionsText"))
                                            etransferInstructions = paymentMethodSnapshot.child("instructionsText").getValue(String.class);
                                        if(TextUtils.isEmpty(etransferInstructions) && TextUtils.isEmpty(eTransferPin)){
                                            setAlarmAndGoHome(finalHasDeliveryTime, activity, cartItems, orderNumber, cLocationId);
                                        }
                                        else {
                                            // With instructions "Send to account" and passcode
                                            // "AB12" the message is "Send to account\n\nPasscode:
                                            // AB12". Without instructions it is "Passcode: AB12",
                                            // and without a passcode it is only the instructions.
                                            String message = (TextUtils.isEmpty(etransferInstructions) ? "Passcode: " : etransferInstructions + "\n\nPasscode: ");
                                            message = (!TextUtils.isEmpty(eTransferPin) ?  message + eTransferPin : etransferInstructions);

                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                                    .setTitle(paymentType.getText())
                                                    .setMessage(message);
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    setAlarmAndGoHome(finalHasDeliveryTime, activity, cartItems, orderNumber, cLocationId);
                                                }
                                            });

                                            builder.show();
                                        }
                                    }
                                    else{
                                        setAlarmAndGoHome(finalHasDeliveryTime, activity, cartItems, orderNumber, cLocationId);
                                    }

                                }
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            dialog.dismiss();
                            Toast.makeText(activity, "An error occurred while trying to checkout. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    });
        }else{
            Toast.makeText(activity, "An error occurred while trying to checkout. Please try again.", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Thanks the user, then returns to the grid menu. FLAG_ACTIVITY_CLEAR_TOP finishes any
     * activities above the menu when it is already in the stack. When some item has a delivery
     * time, one notification is scheduled for each cart item still found in the store, before
     * navigating.
     */
    public static void setAlarmAndGoHome(Boolean finalHasDeliveryTime, final Activity activity, final List<CartItem> cartItems, final String orderNumber, final String cLocationId){
        Toast.makeText(activity, "Thank you for your order", Toast.LENGTH_LONG).show();
        if(finalHasDeliveryTime) {
            FirebaseUtils.getDatabaseLocationRef(activity)
                    .child("store")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The index is the item's position in the cart. It counts up even for
                            // items skipped because the store no longer has them.
                            int index = 0;
                            for (CartItem cartItem : cartItems) {
                                    StoreItem storeItem = null;
                                    if(snapshot.hasChild(cartItem.getStoreItemKey()))
                                        storeItem = snapshot.child(cartItem.getStoreItemKey()).getValue(StoreItem.class);
                                    if(storeItem != null)
                                        StoreAlarmReceiver.setNotification(cartItem, storeItem, activity, orderNumber, index, cLocationId);

                                index++;
                            }

                            Intent intent = new Intent(activity, GridMenuActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
        }else{
            Intent intent = new Intent(activity, GridMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the saved-card listener so no lookup or rebuild runs after the screen is gone.
        if (mStripeAccountListener != null)
            mStripeAccountRef.removeEventListener(mStripeAccountListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
