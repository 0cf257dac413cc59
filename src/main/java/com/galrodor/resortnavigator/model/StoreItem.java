/*
 * Describes a store entry with rates, selections, delivery settings, contact details, hours and an
 * address with coordinates, and carries it across Android components as a Parcelable.
 * @IgnoreExtraProperties makes Firebase Realtime Database mapping skip stored properties that have
 * no matching field instead of logging warnings. writeToParcel writes inherited and own fields in
 * one fixed sequence, and CREATOR reads them back in that same sequence into a new instance. The
 * hours map, requestedInfo and the two coordinates each use their own encoding. A change to any
 * field must be made at the same position in both methods.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class StoreItem extends Location implements Parcelable {

    public final static Parcelable.Creator<StoreItem> CREATOR = new Parcelable.Creator<StoreItem>() {

        @Override
        public StoreItem createFromParcel(Parcel source) {
            StoreItem storeItem = new StoreItem();
            // Inherited title and description are read first, exactly where writeToParcel writes
            // them.
            storeItem.title = source.readString();
            storeItem.description = source.readString();
            storeItem.rates = source.createTypedArrayList(Rate.CREATOR);
            storeItem.drawable = source.readString();
            storeItem.key = source.readString();
            storeItem.formKey = source.readString();
            storeItem.website = source.readString();
            storeItem.phone = source.readString();
            storeItem.rateDescription = source.readString();
            storeItem.deliveryFee = source.readDouble();
            // Each Boolean travels as one byte, 1 for true and 0 for false, and reading treats any
            // non-zero byte as true.
            storeItem.callOnly = source.readByte() != 0;
            storeItem.secondaryOptionEnabled = source.readByte() != 0;
            storeItem.siteText = source.readString();
            storeItem.deliveryText = source.readString();
            storeItem.bufferTime = source.readInt();
            storeItem.preDeliveryConfirmationMinutes = source.readInt();
            storeItem.preDeliveryConfirmationPhone = source.readString();
            storeItem.skipCart = source.readByte() != 0;
            storeItem.always = source.readByte() != 0;
            storeItem.displayHours = source.readByte() != 0;
            // Decodes the hours count and key-list pairs. This read must sit between displayHours
            // and selections to match where setHoursParcel runs in writeToParcel.
            storeItem.hours = getHoursParcel(source);
            storeItem.selections = source.createTypedArrayList(StoreItemSelection.CREATOR);
            storeItem.searchableName = source.readString();
            storeItem.resortLocationId = source.readString();
            storeItem.address = source.readString();
            storeItem.city = source.readString();
            storeItem.state = source.readString();
            storeItem.zip = source.readString();
            storeItem.latitude = source.readDouble();
            // Zero marks a missing coordinate. writeToParcel writes 0 for null, so a value of
            // exactly 0.0 also comes back as null.
            storeItem.latitude = storeItem.latitude == 0 ? null : storeItem.latitude;
            storeItem.longitude = source.readDouble();
            storeItem.longitude = storeItem.longitude == 0 ? null : storeItem.longitude;
            // requestedInfo is always a new map after reading, even for a count of 0, so a null
            // map on the sending side arrives as empty.
            int requestedInfoCount = source.readInt();
            storeItem.requestedInfo = new HashMap<>();
            for (int i = 0; i < requestedInfoCount; i++) {
                storeItem.requestedInfo.put(source.readString(), source.readByte() != 0);
            }
            // localDrawable is written last and must stay last here too.
            storeItem.localDrawable = source.readString();
            return storeItem;
        }

        @Override
        public StoreItem[] newArray(int size) {
            return new StoreItem[size];
        }
    };
    private List<Rate> rates;
    private String drawable;
    private String localDrawable;
    private String website;
    private String phone;
    private String rateDescription;
    private String key;
    private Boolean callOnly = false;
    /**
     * Defaults to false so that writeToParcel can unbox it when no value was set, as callOnly
     * does.
     */
    private Boolean secondaryOptionEnabled = false;
    private String formKey;
    private String siteText;
    private String deliveryText;
    private List<StoreItemSelection> selections;
    /**
     * bufferTime and preDeliveryConfirmationMinutes are primitive ints, so unset values parcel as
     * 0.
     */
    private int bufferTime;
    private Map<String, Boolean> requestedInfo;
    private int preDeliveryConfirmationMinutes;
    private String preDeliveryConfirmationPhone;

    /**
     * These initial values let writeToParcel unbox skipCart and displayHours when nothing was set.
     * Their setters must not be given null, because writeToParcel unboxes these flags.
     */
    private Boolean skipCart = false;
    private Boolean displayHours = true; //should hours be displayed? defaults true
    /**
     * A primitive double, so it parcels without null handling and unset means 0.0.
     */
    private double deliveryFee = 0.0;

    StoreItem() {
        // Runs for CREATOR and for any no-argument construction, so every instance starts with the
        // inherited always flag false before a read or setter replaces it.
        always = false;
    }

    public List<Rate> getRates() {
        return rates;
    }

    public void setRates(List<Rate> rates) {
        this.rates = rates;
    }

    public String getRateDescription() {
        return rateDescription;
    }

    public void setRateDescription(String rateDescription) {
        this.rateDescription = rateDescription;
    }

    @Override
    public String getDrawable() {
        return drawable;
    }

    @Override
    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    @Override
    public String getLocalDrawable() {
        return localDrawable;
    }

    @Override
    public void setLocalDrawable(String localDrawable) {
        this.localDrawable = localDrawable;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public Boolean getCallOnly() {
        return callOnly;
    }

    public void setCallOnly(Boolean callOnly) {
        this.callOnly = callOnly;
    }

    public Boolean getSecondaryOptionEnabled() {
        return secondaryOptionEnabled;
    }

    public void setSecondaryOptionEnabled(Boolean secondaryOptionEnabled) {
        this.secondaryOptionEnabled = secondaryOptionEnabled;
    }

    public Boolean getSkipCart() {
        return skipCart;
    }

    public void setSkipCart(Boolean skipCart) {
        this.skipCart = skipCart;
    }

    public List<StoreItemSelection> getSelections() {
        return selections;
    }

    public void setSelections(List<StoreItemSelection> selections) {
        this.selections = selections;
    }

    public String getSiteText() {
        return siteText;
    }

    public void setSiteText(String siteText) {
        this.siteText = siteText;
    }

    public String getDeliveryText() {
        return deliveryText;
    }

    public void setDeliveryText(String deliveryText) {
        this.deliveryText = deliveryText;
    }

    public Map<String, Boolean> getRequestedInfo() {
        return requestedInfo;
    }

    public int getBufferTime() {
        return bufferTime;
    }

    public void setBufferTime(int bufferTime) {
        this.bufferTime = bufferTime;
    }

    public void setRequestedInfo(Map<String, Boolean> requestedInfo) {
        this.requestedInfo = requestedInfo;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public int getPreDeliveryConfirmationMinutes() {
        return preDeliveryConfirmationMinutes;
    }

    public void setPreDeliveryConfirmationMinutes(int preDeliveryConfirmationMinutes) {
        this.preDeliveryConfirmationMinutes = preDeliveryConfirmationMinutes;
    }

    public String getPreDeliveryConfirmationPhone() {
        return preDeliveryConfirmationPhone;
    }

    public void setPreDeliveryConfirmationPhone(String preDeliveryConfirmationPhone) {
        this.preDeliveryConfirmationPhone = preDeliveryConfirmationPhone;
    }

    public Boolean getDisplayHours() {
        return displayHours;
    }

    public void setDisplayHours(Boolean displayHours) {
        this.displayHours = displayHours;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not used. The nested Rate and StoreItemSelection lists are written by their own
        // writeToParcel through writeTypedList, each preceded by its length.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(rates);
        dest.writeString(drawable);
        dest.writeString(key);
        dest.writeString(formKey);
        dest.writeString(website);
        dest.writeString(phone);
        dest.writeString(rateDescription);
        dest.writeDouble(deliveryFee);
        // callOnly and always default to false, so a node without them still parcels.
        dest.writeByte((byte) (callOnly ? 0x01 : 0x00));
        // Unboxed like callOnly, which relies on the false initial value when no value was set.
        dest.writeByte((byte) (secondaryOptionEnabled ? 0x01 : 0x00));
        dest.writeString(siteText);
        dest.writeString(deliveryText);
        dest.writeInt(bufferTime);
        dest.writeInt(preDeliveryConfirmationMinutes);
        dest.writeString(preDeliveryConfirmationPhone);
        dest.writeByte((byte) (skipCart ? 0x01 : 0x00));
        dest.writeByte((byte) (always ? 0x01 : 0x00));
        dest.writeByte((byte) (displayHours ? 0x01 : 0x00));
        // Writes the hours count and pairs at this point, where CREATOR calls getHoursParcel.
        super.setHoursParcel(dest);
        dest.writeTypedList(selections);
        dest.writeString(searchableName);
        dest.writeString(resortLocationId);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        // A null coordinate becomes 0 here, and the reading side turns 0 back into null.
        dest.writeDouble(latitude == null ? 0 : latitude);
        dest.writeDouble(longitude == null ? 0 : longitude);
        // Example: {"a": true, "b": false} writes 2, "a", 1, "b", 0 in the map's iteration order;
        // a null or empty map writes only 0. Each value is unboxed, so entries must not hold null.
        if (requestedInfo != null && !requestedInfo.isEmpty()) {
            dest.writeInt(requestedInfo.size());
            for (Map.Entry<String, Boolean> entry : requestedInfo.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeByte((byte) (entry.getValue() ? 0x01 : 0x00));
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeString(localDrawable);

    }

}
