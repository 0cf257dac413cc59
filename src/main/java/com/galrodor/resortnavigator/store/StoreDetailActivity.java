/*
 * An Android screen that shows one store item and, depending on its settings and the current time,
 * offers either a read-only price list or an order form that adds the item to the user's cart in
 * the Firebase Realtime Database. The item and its map location come from intent extras or saved
 * state, and the location may instead arrive later from a one-time database read, which rebuilds
 * the buttons. setDescription chooses between the two forms. Submitting the order form checks
 * required fields and delivery time rules, writes the cart item, increments a stored cart count,
 * then opens either an attached custom form or the cart. Results from those screens are handled in
 * onActivityResult.
 */
package com.galrodor.resortnavigator.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.CartItem;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.model.Rate;
import com.galrodor.resortnavigator.model.StoreItem;
import com.galrodor.resortnavigator.model.StoreItemSelection;
import com.galrodor.resortnavigator.reservations.RateAdapter;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.listener.OnFormSubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerDate;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementPickerTime;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementTextNumber;
import me.ixnevia.formmaster.model.FormHeader;
import me.ixnevia.formmaster.model.FormLabel;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StoreDetailActivity extends ItemDetailActivity {

    /**
     * The item being shown; every build and submit step reads it, so it must be set before any of
     * them runs.
     */
    private StoreItem mStoreItem;
    private FormBuilder mFormBuilder = null;
    /**
     * Formats prices for option labels, e.g. 1234.5 becomes "$1,234.50" and 25 becomes "$25.00".
     */
    private DecimalFormat decFormatter = new DecimalFormat("$#,###,###,##0.00");
    private SharedPreferences mSharedPreferences;
    /**
     * For each picker tag, maps each option label shown to the user to its rate key, so the label
     * chosen at submit can be turned back into a key.
     */
    private SparseArray<Map<String, String>> saOptions = new SparseArray<>();
    /**
     * Default order quantity; an intent extra replaces it only when that extra holds only digits.
     */
    private String quantity = "1";
    /**
     * Location passed to the map button. It is separate from mLocation, which supplies the time
     * zone and the ID used in the cart path.
     */
    private Location inCampgroundLocation;
    private CampgroundLocation mLocation;
    /**
     * Cart entry written last, kept so a key from the attached form can be stored on it when that
     * form returns.
     */
    private DatabaseReference cartItemRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item and location are restored under the same keys that the intent extras use.
        if (savedInstanceState != null) {
            mStoreItem = savedInstanceState.getParcelable("itemDetailParcelable");
            inCampgroundLocation = savedInstanceState.getParcelable("campgroundLocation");
        }
    }

    @Override
    protected Boolean getModel() {
        // The cart count and saved form values are kept in this private preferences file.
        mSharedPreferences = mContext.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        mLocation = getCampgroundLocation();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("itemDetailParcelable"))
        {
            mStoreItem = extras.getParcelable("itemDetailParcelable");
            // A quantity extra that is missing or not all digits leaves the default of "1".
            if (extras.containsKey("quantity") && android.text.TextUtils.isDigitsOnly(extras.getString("quantity"))) {
                quantity = extras.getString("quantity");
            }
            // A location passed in the intent is used directly; otherwise it is read once from
            // locations/<resortLocationId>.
            if (getIntent().hasExtra("campgroundLocation")) {
                inCampgroundLocation = extras.getParcelable("campgroundLocation");
            } else if (mStoreItem.getResortLocationId() != null && !mStoreItem.getResortLocationId().equals("")) {
                DatabaseReference dbRef = FirebaseUtils.getDatabaseLocationRef(this);
                dbRef.child("locations").child(mStoreItem.getResortLocationId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            inCampgroundLocation = dataSnapshot.getValue(Location.class);
                            // The location arrives after the first buttons were drawn, so the bar
                            // is rebuilt to give the map button its location.
                            createButtons();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }
        // A false result means the intent carried no store item.
        return mStoreItem != null;
    }

    @Override
    protected void setHeader()
    {
        if ( getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(mStoreItem.getTitle());
        }
        SimpleDraweeView mImageView = (SimpleDraweeView) findViewById(R.id.expandedImage);
        ResortNavigatorUtils.setLocalOrRemoteDrawable(mImageView, mContext, mStoreItem.getLocalDrawable(), mStoreItem.getDrawable());
    }

    @Override
    protected void setDescription()
    {
        // Hours are shown only when some are set, the store is not marked always open, and
        // displaying them is enabled.
        if (!mStoreItem.getHours().isEmpty() && !mStoreItem.getAlways() && mStoreItem.getDisplayHours()) {
            findViewById(R.id.hours_detail).setVisibility(View.VISIBLE);
            findViewById(R.id.hours_container).setVisibility(View.VISIBLE); //set whole container visible
            //build hours
            su.buildHoursText(mStoreItem.getHours(), (TextView)findViewById(R.id.hours), (TextView)findViewById(R.id.days), false);
        }
        su.htmlToTextView((TextView)findViewById(R.id.description), mStoreItem.getDescription());
        // The requestedInfo value is unboxed only after a null check, so a missing deliveryDate
        // entry counts as false.
        boolean isDeliveryDate = false;
        if (mStoreItem.getRequestedInfo() != null && mStoreItem.getRequestedInfo().get("deliveryDate") != null) {
            isDeliveryDate = mStoreItem.getRequestedInfo().get("deliveryDate");
        }
        // A store that is call-only, or is outside its hours now and takes no delivery date, gets
        // the read-only price list instead of the order form. For example, hours of Mon 9:00 AM to
        // 5:00 PM and a check at 6:00 PM on Monday in the location's zone give the price list. An
        // empty hours map counts as in hours.
        if (mStoreItem.getCallOnly() || (!isDeliveryDate && !isInHours(mStoreItem.getHours()))) {
            buildRateForm();
        } else {
            buildForm();
        }
    }

    @Override
    protected void createButtons() {
        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        // This method runs again when the location loads, so the old buttons are cleared first to
        // avoid duplicates.
        buttonBar.removeAllViews();
        createCallButton(mStoreItem.getPhone(), mStoreItem.getTitle(), buttonBar);
        if (mStoreItem.getCallOnly()) {
            // Relabels the first child of the bar, which createCallButton has just filled, to say
            // orders are by phone.
            TextView call = (TextView)buttonBar.getChildAt(0);
            call.setText(getString(R.string.call_to_order));
        }
        createMapButton(mStoreItem, inCampgroundLocation, buttonBar);
        createWebsiteButton(mStoreItem.getWebsite(), mStoreItem.getTitle(), buttonBar);
        // When the item has no phone, map or website buttons, the empty bar is hidden.
        if (buttonBar.getChildCount() == 0) {
            buttonBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setRightColumn() {
        // Only call-only items show the right column, which lists the item's rates and, when it
        // has any, its selections.
        if (mStoreItem.getCallOnly()) {
            findViewById(R.id.right_details).setVisibility(View.VISIBLE);
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new RateAdapter(this, new ArrayList<>(mStoreItem.getRates())));
            RecyclerView recyclerView2 = findViewById(R.id.second_recycler_view);
            if (mStoreItem.getSelections() != null && !mStoreItem.getSelections().isEmpty()) {
                recyclerView2.setLayoutManager(new LinearLayoutManager(this));
                recyclerView2.setAdapter(new SelectionAdapter(mStoreItem.getSelections()));
                recyclerView2.setVisibility(View.VISIBLE);
            } else {
                recyclerView2.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.right_details).setVisibility(View.GONE);
        }
    }

    private void createFormElement(CartItem.Tags tag, StoreItem mStoreItem, List<BaseFormElement> formItems)
    {
        // The element is added when its tag has no database field or when requestedInfo has that
        // field set to true. A field that is absent or false leaves the form without it.
        if (tag.getDbField() == null || (mStoreItem.getRequestedInfo().containsKey(tag.getDbField()) && mStoreItem.getRequestedInfo().get(tag.getDbField()))) {
            BaseFormElement element = tag.getFormElement();
            if (tag.getSaveValue()) {
                // Values saved from earlier orders are read from preferences under "STORE_VALUE_"
                // plus the tag name, with an empty default.
                element.setValue(mSharedPreferences.getString("STORE_VALUE_" + tag.name(), ""));
            }
            if (tag == CartItem.Tags.SITE)
            {
                element.setTitle(mStoreItem.getSiteText() + " *");
                element.setHint("Enter " + mStoreItem.getSiteText());
                // A saved site is cleared once it is older than the store_save_site_time resource
                // in milliseconds. With no saved date the default of 0 makes the age very large,
                // so nothing is filled in.
                if (System.currentTimeMillis() - mSharedPreferences.getLong("STORE_VALUE_SITE_DATE", 0) > Long.parseLong(getString(R.string.store_save_site_time))) {
                    element.setValue(null);
                }
            }
            else if (tag == CartItem.Tags.DELIVERY_DATE)
            {
                String deliveryText = mStoreItem.getDeliveryText();
                if (TextUtils.isEmpty(deliveryText)) {
                    deliveryText = "Delivery";
                }
                element.setTitle(deliveryText + " Date *");
                ((FormElementPickerDate)element).setDateFormat(getString(R.string.form_date_format)).setValue(null);
            }
            else if (tag == CartItem.Tags.DELIVERY_TIME)
            {
                String deliveryText = mStoreItem.getDeliveryText();
                if (TextUtils.isEmpty(deliveryText)) {
                    deliveryText = "Delivery";
                }
                element.setTitle(deliveryText + " Time *");
                FormElementPickerTime time = (FormElementPickerTime)element;
                time.setTimeFormat(getString(R.string.form_time_format)).setValue(null);
                if (mStoreItem.getBufferTime() > 0) {
                    //start at the buffer time plus five minutes
                    Calendar cal = Calendar.getInstance();
                    // With a 30 minute buffer, the picker starts 35 minutes from now, which is
                    // after the earliest time hasDeliveryTimeError accepts.
                    cal.add(Calendar.MINUTE, mStoreItem.getBufferTime() + 5);
                    time.setStartTime(cal);
                }
            }
            else if (tag == CartItem.Tags.QUANTITY)
            {
                ((FormElementTextNumber)element).setValue(quantity);
            }
            formItems.add(element);
        }
    }

    private List<String> getOptions(List<Rate> rates, int index)
    {
        // Labels are kept in rate order for display, while the map links each label to its rate
        // key. If two rates produce the same label, both appear but the map keeps only the later
        // key.
        List<String> options = new ArrayList<>();
        Map<String, String> optionMap = new HashMap<>();
        for (Rate rate : rates) {
            String option = rate.getTitle();
            if (rate.getRate() > 0) {
                // A rate of 0 or less shows no price, so "Kayak" with 25.0 per "hour" reads "Kayak
                // - $25.00/hour" and a free rate is just "Kayak".
                option = option + " - " + decFormatter.format(rate.getRate());
            }
            if (rate.getUnit() != null && !rate.getUnit().equals("")) {
                option = option + "/" + rate.getUnit();
            }
            optionMap.put(option, rate.getRateKey());
            options.add(option);
        }
        // Stored under the picker's tag, which submitForm later uses to look up the chosen label.
        saOptions.put(index, optionMap);
        return options;
    }

    private BaseFormElement createSelectElement(String description, List<Rate> rates, int index, boolean required)
    {
        FormElementPickerSingle selectElement = FormElementPickerSingle.createInstance();
        selectElement.setTag(index);
        selectElement.setTitle(description + " *");
        selectElement.setHint("Select " + description);
        selectElement.setRequired(required);
        List<String> options = getOptions(rates, index);
        selectElement.setOptions(options);
        // A single option is selected in advance so the user does not have to pick it.
        if (options.size() == 1) {
            selectElement.setValue(options.get(0));
        }
        return selectElement;
    }

    /**
     * Builds only a header and text labels with no submit listener, so this form cannot add
     * anything to the cart.
     */
    private void buildRateForm()
    {
        RecyclerView formRecyclerView = findViewById(R.id.lower_recycler_view);
        List<BaseFormElement> formItems = new ArrayList<>();
        //add header
        BaseFormElement element = FormHeader.createInstance(mStoreItem.getRateDescription());
        formItems.add(element);
        for (Rate rate : mStoreItem.getRates())
        {
            String label = rate.getTitle();
            if (rate.getRate() > 0.0) {
                label = label + " - " + decFormatter.format(rate.getRate());
            }
            if (rate.getUnit() != null && !rate.getUnit().equals("")) {
                label = label + "/" + rate.getUnit();
            }
            element = FormLabel.createInstance(label);
            formItems.add(element);
        }

        if (mStoreItem.getSecondaryOptionEnabled() && mStoreItem.getSelections() != null && !mStoreItem.getSelections().isEmpty())
        {
            // Only the first selection is listed.
            element = FormHeader.createInstance(mStoreItem.getSelections().get(0).getTitle());
            formItems.add(element);
            for (Rate rate : mStoreItem.getSelections().get(0).getRates())
            {
                String label = rate.getTitle();
                if (rate.getRate() > 0.0) {
                    label = label + " - " + decFormatter.format(rate.getRate());
                }
                if (rate.getUnit() != null && !rate.getUnit().equals("")) {
                    label = label + "/" + rate.getUnit();
                }
                element = FormLabel.createInstance(label);
                formItems.add(element);
            }
        }
        // Each call creates a new builder on the same list view, replacing the form built earlier.
        mFormBuilder = new FormBuilder(this, formRecyclerView);
        mFormBuilder.addFormElements(formItems);
    }

    private void buildForm()
    {
        RecyclerView formRecyclerView = findViewById(R.id.lower_recycler_view);
        // The submit element triggers submitForm through this listener.
        mFormBuilder = new FormBuilder(this, formRecyclerView, new OnFormSubmitListener() {
            @Override
            public void onSubmit(FormElementSubmit baseFormElement) {
                submitForm();
            }
        });

        List<BaseFormElement> formItems = new ArrayList<>();
        //add header
        BaseFormElement element = FormHeader.createInstance("Order Information");
        formItems.add(element);
        createFormElement(CartItem.Tags.QUANTITY, mStoreItem, formItems);
        // The primary picker uses the PRIMARY_OPTION tag, and its label-to-key map is saved under
        // that tag by getOptions.
        element = createSelectElement(mStoreItem.getRateDescription(), mStoreItem.getRates(), CartItem.Tags.PRIMARY_OPTION.getTag(), true);
        formItems.add(element);
        if (mStoreItem.getSecondaryOptionEnabled() && mStoreItem.getSelections() != null) {
            // Secondary pickers are tagged 1000, 1001 and so on in selection order; submitForm
            // reads the one tagged 1000.
            int index=1000;
            for (StoreItemSelection storeItemSelection : mStoreItem.getSelections()) {
                element = createSelectElement(storeItemSelection.getTitle(), storeItemSelection.getRates(), index, true);
                formItems.add(element);
                index++;
            }
        }
        // These fields appear only when requestedInfo exists, each further filtered by
        // createFormElement, in this fixed order.
        if (mStoreItem.getRequestedInfo() != null) {
            createFormElement(CartItem.Tags.NAME, mStoreItem, formItems);
            createFormElement(CartItem.Tags.EMAIL, mStoreItem, formItems);
            createFormElement(CartItem.Tags.PHONE, mStoreItem, formItems);
            createFormElement(CartItem.Tags.SITE, mStoreItem, formItems);
            createFormElement(CartItem.Tags.DELIVERY_DATE, mStoreItem, formItems);
            createFormElement(CartItem.Tags.DELIVERY_TIME, mStoreItem, formItems);
            createFormElement(CartItem.Tags.ADDITIONAL_INFO, mStoreItem, formItems);
        }
        //add submit button
        element = FormElementSubmit.createInstance().setTag(100).setTitle("Add To Cart");
        formItems.add(element);
        mFormBuilder.addFormElements(formItems);
    }

    public void submitForm()
    {
        // When any required field is empty, nothing is written and a toast asks the user to
        // complete the form.
        if (mFormBuilder.isValidForm()) {
            String primaryRateKey, secondaryRateKey=null, primaryOptionText=null, secondaryOptionText=null;
            int primaryIndex = CartItem.Tags.PRIMARY_OPTION.getTag();
            primaryOptionText = mFormBuilder.getFormElement(primaryIndex).getValue();
            // The displayed label chosen is turned back into a rate key through the map stored by
            // getOptions.
            primaryRateKey = saOptions.get(primaryIndex).get(primaryOptionText);
            // The secondary key is read only when the form has an element tagged 1000, which
            // exists only when secondary options were built.
            if (mFormBuilder.getFormElement(1000) != null) {
                secondaryOptionText = mFormBuilder.getFormElement(1000).getValue();
                secondaryRateKey = saOptions.get(1000).get(secondaryOptionText);
            }
            SharedPreferences.Editor spEditor = mSharedPreferences.edit();
            String dateFormat = getString(R.string.form_date_format) + " " + getString(R.string.form_time_format);
            // The date and time formats are joined with a space to match the date and time
            // pickers; delivery time is read in the location's time zone.
            CartItem cartItem = new CartItem(mFormBuilder, mStoreItem, primaryRateKey, secondaryRateKey, primaryOptionText, secondaryOptionText, spEditor, dateFormat, mLocation.getTimeZone());
            // The editor is applied before the delivery checks, so anything CartItem staged in it
            // is saved even if the order is then rejected.
            spEditor.apply();
            if (hasDeliveryTimeError(cartItem)) {
                return;
            }
            DatabaseReference dbRef = FirebaseUtils.getDatabaseRef(this);
            // Cart entries are stored at user-written/<location ID>/cart/<user ID>, each under a
            // new key from push().
            dbRef = dbRef.child("user-written").child(mLocation.getID()).child("cart").child(FirebaseAuth.getInstance().getUid());
            String key = dbRef.push().getKey();
            dbRef.child(key).setValue(cartItem);
            // Stored count of items added to the cart, used to update the cart badge.
            int count = mSharedPreferences.getInt("numberCartItems", 0) + 1;
            spEditor.putInt("numberCartItems", count).apply();
            FirebaseUtils.logViewItemEvent("store_add", cartItem.getStoreItemKey() + ":" + cartItem.getQuantity(), mContext);
            updateCartBadge(count);
            // When the item has an attached form, the new entry's reference is kept and the form
            // opens; the cart opens when that form returns.
            if (mStoreItem.getFormKey() != null && !mStoreItem.getFormKey().equals("")) {
                cartItemRef = dbRef.child(key);
                Intent formIntent = new Intent(mContext, CustomFormActivity.class);
                formIntent.putExtra("formId", mStoreItem.getFormKey());
                startActivityForResult(formIntent, 5017);
            } else {
                gotoCart();
            }
        } else {
            Toast.makeText(mContext, "Please complete all required items.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true after showing a toast for the first rule broken, checked in this order: closed
     * that day, time in the past, inside the buffer, outside opening hours. Only the day check
     * runs when a delivery date is requested but not a time.
     */
    private boolean hasDeliveryTimeError(CartItem cartItem) {
        if (mStoreItem.getRequestedInfo() != null && (mStoreItem.getRequestedInfo().containsKey(CartItem.Tags.DELIVERY_DATE.getDbField()) && mStoreItem.getRequestedInfo().get(CartItem.Tags.DELIVERY_DATE.getDbField()))) {
            if (isClosed(mStoreItem.getHours(), cartItem.getDeliveryTime())) {
                Toast.makeText(mContext, "Delivery is not available the day you requested", Toast.LENGTH_LONG).show();
                return true;
            }
            if (mStoreItem.getRequestedInfo().containsKey(CartItem.Tags.DELIVERY_TIME.getDbField()) && mStoreItem.getRequestedInfo().get(CartItem.Tags.DELIVERY_TIME.getDbField())) {
                long date = System.currentTimeMillis();
                int bufferMS = 0;
                if (mStoreItem.getBufferTime() > 0) {
                    // Converts minutes to milliseconds, e.g. 30 becomes 1,800,000.
                    bufferMS = mStoreItem.getBufferTime() * 60 * 1000;
                }
                if (cartItem.getDeliveryTime() < date) {
                    Toast.makeText(mContext, getString(R.string.delivery_time_in_past), Toast.LENGTH_LONG).show();
                    return true;
                }
                // With a 30 minute buffer at 10:00, a request for 10:20 is rejected because 10:30
                // is later than it; 10:30 or later is accepted.
                if ((bufferMS > 0) && (date + bufferMS > cartItem.getDeliveryTime())) {
                    Toast.makeText(mContext, getString(R.string.delivery_time_too_early, mStoreItem.getBufferTime()), Toast.LENGTH_LONG).show();
                    return true;
                }
                // Stores marked always open skip the opening hours check.
                if (!mStoreItem.getAlways() && !isInHours(mStoreItem.getHours(), cartItem.getDeliveryTime())) {
                    Toast.makeText(mContext, "Delivery is not available at the time you requested", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        }
        return false;
    }

    private void gotoCart() {
        Intent intent = new Intent(this, com.galrodor.resortnavigator.store.CartListingActivity.class);
        // Request code 5014 marks the return from the cart.
        startActivityForResult(intent, 5014);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == 5014 ) {
            // Returning from the cart also closes this screen.
            onBackPressed();
        } else if ( requestCode == 5017) {
            String formKey = null;
            if (data != null && data.hasExtra("formEntryKey")) {
                formKey = data.getStringExtra("formEntryKey");
            }
            // The form's entry key is attached to the cart entry only on RESULT_OK with a
            // non-empty key; the cart opens either way.
            if (resultCode == RESULT_OK && formKey != null && !formKey.equals("")) {
                if (cartItemRef != null) {
                    cartItemRef.child("formEntryKey").setValue(formKey);
                }
            } else {
                //oops, user didn't fill out required form, let them know they have to
                Toast.makeText(this, "You will be required to complete the requested form before checkout", Toast.LENGTH_LONG).show();
            }
            gotoCart();
        }
    }

	public boolean isClosed(Map<String, List<Hours>> hours) {
		return isClosed(hours, System.currentTimeMillis());
	}
    /**Will check if open that day, not time of day, meaning if open all day but closed now, will return false
     *
     * @param hours hours keyed by day of week
     * @return true if closed that day.
     */
    public boolean isClosed(Map<String, List<Hours>> hours, long dateTime) {
        // With no hours set, the store is treated as open every day.
        if (hours == null || hours.size() == 0) {
            return false;
        }
        // The day is worked out in the location's time zone, not the device's.
        DateTimeZone dtz = DateTimeZone.forID(mLocation.getTimeZone());
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("EEE").withZone(dtz).withLocale(Locale.US);
        DateTime sdt = new DateTime(dateTime).withZone( dtz );
        // Only checks that the day has an entry; the times inside it are not looked at.
        List<Hours> hoursList = hours.get(dateTimeFormatter.print(sdt));
        if (hoursList == null) {
            return true;
        }
        return false;
    }

    /**Will check if open at time of day
     *
     * @param hours hours keyed by day of week
     * @return true if open at time of day
     */
    public boolean isInHours(Map<String, List<Hours>> hours) {
        return isInHours(hours, System.currentTimeMillis());
    }

    /**
     * Open and close times are both inclusive, and a day may have several periods, any one of
     * which is enough.
     */
    public boolean isInHours(Map<String, List<Hours>> hours, long dateTime) {
        // With no hours set, every time counts as in hours.
        if (hours == null || hours.size() == 0) {
            return true;
        }
        DateTimeZone dtz = DateTimeZone.forID(mLocation.getTimeZone());
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("EEE").withZone(dtz).withLocale(Locale.US);
        DateTime sdt = new DateTime(dateTime).withZone( dtz );
        int sdtMin = sdt.getMinuteOfDay();
        // The key is the English short day name from the "EEE" pattern, whatever the device's
        // language, so the hours map must use the same text, such as "Mon"; a day with no entry
        // means not in hours.
        List<Hours> hoursList = hours.get(dateTimeFormatter.print(sdt));
        if (hoursList != null) {
            for (int i = 0; i < hoursList.size(); i++) {
                int oMin = getMinuteOfDay(hoursList.get(i).getOpen());
                int cMin = getMinuteOfDay(hoursList.get(i).getClose());
                if (oMin <= sdtMin && sdtMin <= cMin) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses text such as "1:30 PM" into minutes since midnight: 720 for PM, plus 60 per hour,
     * plus minutes, giving 810. An hour of 12 adds nothing, so "12:15 AM" gives 15 and "12:15 PM"
     * gives 735. "?" gives 0.
     */
    public int getMinuteOfDay(String hours) {
        if (hours.equals("?")) {
            return 0;
        }
        // The text must have a space before the AM or PM marker and a colon in the time; anything
        // else throws.
        String[] split = hours.split(" ");
        int minOfDay = split[1].equals("PM") ? 12 * 60 : 0;
        String[] hrs = split[0].split(":");
        minOfDay += hrs[0].equals("12") ? 0 : Integer.parseInt(hrs[0]) * 60;
        minOfDay += Integer.parseInt(hrs[1]);
        return minOfDay;
    }
}
