/*
 * Detail screen for one campsite delivery, filled in through the hooks of ItemDetailActivity.
 * getModel pulls the CampsiteDelivery parcel from the intent and reports false when it is missing;
 * the other hooks read that object and the campground location to set the title and image, the
 * description and today's hours, the call and order buttons, and the rate and selection lists. The
 * order button is built in createOrderButton but may be hidden in setDescription when no period is
 * open now, and that lookup by id only finds it if the buttons already exist.
 */
package com.galrodor.resortnavigator.delivery;

import android.content.Intent;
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
import com.galrodor.resortnavigator.model.CampsiteDelivery;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.reservations.RateAdapter;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CampsiteDeliveryDetailActivity extends ItemDetailActivity {

    private CampgroundLocation mLocation;
    private CampsiteDelivery cDelivery;

    @Override
    protected Boolean getModel() {
        // The location supplies the time zone for today's hours and the fallback phone number.
        mLocation = getCampgroundLocation();
        if (getIntent().getExtras() != null) {
            cDelivery = getIntent().getExtras().getParcelable("com.galrodor.resortnavigator.model.CampsiteDelivery");
        }
        // True only when a delivery parcel was found under the model's class-name key.
        return !(cDelivery == null);
    }

    @Override
    protected void setHeader() {
        // Set the Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(cDelivery.getTitle());
        }

        SimpleDraweeView mImageDraweeView;
        mImageDraweeView = findViewById(R.id.expandedImage);

        // Check the drawables
        ResortNavigatorUtils.setLocalOrRemoteDrawable(mImageDraweeView, mContext, cDelivery.getLocalDrawable(),
                cDelivery.getDrawable());
    }

    @Override
    protected void setDescription() {

        su.htmlToTextView((TextView)findViewById(R.id.description), cDelivery.getDescription());

        // The weekday is taken in the campground's time zone rather than the device's, so a guest
        // elsewhere sees the campground's day.
        DateTimeZone dtz = DateTimeZone.forID(mLocation.getTimeZone());
        // Assign the pattern and timezone; the day names are the English ones the hours are keyed by
        DateTimeFormatter dtf = DateTimeFormat.forPattern("EEE").withZone(dtz).withLocale(Locale.US);

        TextView hoursTextView = findViewById(R.id.hours);
        TextView daysTextView = findViewById(R.id.days);
        // Hide the hours and days views
        hoursTextView.setVisibility(View.GONE);
        // Both views start hidden and are only filled by buildHoursText when the delivery has
        // hours.
        daysTextView.setVisibility(View.GONE);

        if (cDelivery.getHours() != null) {
            su.buildHoursText(cDelivery.getHours(), hoursTextView, daysTextView, true);
            long nowMillis = System.currentTimeMillis();
            // Hours are keyed by the English short weekday name from the "EEE" pattern, e.g. "Mon",
            // whatever the device's language.
            List<Hours> hoursList = cDelivery.getHours().get(dtf.print(nowMillis));
            // With no entry for today the order button is left as it is.
            if (hoursList != null) {
                boolean isOpen = false;
                // Now must fall strictly inside one of today's periods, or that period's close
                // must be "?", for isOpen to be set; a time equal to an open or close value counts
                // as closed.
                for (int i = 0; i < hoursList.size(); i++) {
                    String close = hoursList.get(i).getClose();
                    long open = ResortNavigatorUtils.getTodayMillisForTime(hoursList.get(i).getOpen());
                    long closeTime = ResortNavigatorUtils.getTodayMillisForTime(close);
                    // A close value of "?" means open-ended, so it always counts as open. The order
                    // button is hidden only when no period today is open now.
                    if ((open < nowMillis && nowMillis < closeTime) || close.equals("?")) {
                        // We must be open. Leave the order button enabled
                        isOpen = true;
                    }
                }
                if (!isOpen) {
                    TextView orderButton = findViewById(R.id.order_button);
                    // Absent when createOrderButton made no order button, because there was no URL
                    // or form key; the null check covers that case.
                    if (orderButton != null) {
                        orderButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    protected void createButtons() {

        String number;

        String locationPhone = mLocation.getPhone();
        // A missing or empty delivery phone falls back to the campground location's phone.
        if (cDelivery.getPhone() != null && !cDelivery.getPhone().equals("")) {
            number = cDelivery.getPhone();
        } else {
            number = locationPhone;
        }

        LinearLayout buttonBar = findViewById(R.id.button_bar);
        createCallButton(number, cDelivery.getTitle(), buttonBar);
        createOrderButton(buttonBar);
    }

    @Override
    protected void setRightColumn() {
        findViewById(R.id.right_details).setVisibility(View.VISIBLE);

        // Set up the RecyclerView
        RecyclerView mRecyclerView;
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        RateAdapter mRateAdapter =
                new RateAdapter(this, new ArrayList<>(cDelivery.getRates()));
        mRecyclerView.setAdapter(mRateAdapter);

        RecyclerView mSecondRecyclerView = findViewById(R.id.second_recycler_view);
        // The selections list is shown only when the delivery has at least one selection.
        if (cDelivery.getSelections() == null || cDelivery.getSelections().isEmpty()) {
            mSecondRecyclerView.setVisibility(View.GONE);
        } else {
            mSecondRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            SelectionAdapter selectionAdapter = new SelectionAdapter(cDelivery.getSelections());
            mSecondRecyclerView.setAdapter(selectionAdapter);
            mSecondRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void createOrderButton(LinearLayout button_bar) {

        // Three outcomes: with neither a URL nor a form key no order button is made and the call
        // text asks the user to call; a URL wins over a form key and becomes a link button; a form
        // key alone opens CustomFormActivity.
        if ((cDelivery.getUrl() == null || cDelivery.getUrl().equals(""))
                &&  (cDelivery.getFormKey() == null || cDelivery.getFormKey().equals(""))) {

            // We do not have an order form or link. Set the call text to call to order
            TextView callTextView = findViewById(R.id.call_text);
            callTextView.setText(getString(R.string.call_to_order));
        } else {
            TextView orderButton = su.createButton(getString(R.string.order),
                    getString(R.string.usd_svg),
                    button_bar, this);

            // This id lets setDescription find and hide the button when nothing is open.
            orderButton.setId(R.id.order_button);

            if (cDelivery.getUrl() != null && !cDelivery.getUrl().equals("")) {
                createLinkButton(cDelivery.getUrl(), cDelivery.getTitle(),
                        "order_click", orderButton);
            } else {
                // Check for internet connectivity
                if (ResortNavigatorUtils.isNetworkAvailable(this)) {
                    orderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FirebaseUtils.logViewItemEvent("order_click",
                                    cDelivery.getTitle(), mContext);

                            Intent orderFormIntent = new Intent(mContext, CustomFormActivity.class);
                            // The form key is passed as "formId" for CustomFormActivity to load.
                            orderFormIntent.putExtra("formId", cDelivery.getFormKey());
                            mContext.startActivity(orderFormIntent);
                        }
                    });
                } else {
                    // No network connection. Set order button to gone and toast
                    orderButton.setVisibility(View.GONE);
                    // Without a network the button is removed and a long toast asks the user to
                    // call instead.
                    Toast.makeText(mContext, R.string.no_network_connection_please_call,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
