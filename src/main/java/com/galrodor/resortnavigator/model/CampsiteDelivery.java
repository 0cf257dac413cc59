/*
 * Describes a campsite delivery offering. It extends a simple item with rates, rate selections
 * grouped by key, drawables, phone and url, a form key, an action code and a minimum delivery
 * time. It is mapped from Firebase data, where unknown properties are ignored, and passed between
 * Android components as a Parcelable. The two maps, selections here and the inherited hours, are
 * each flattened to an entry count followed by key and list pairs. createFromParcel must rebuild
 * them in the order writeToParcel emits them.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class CampsiteDelivery extends Simple implements Parcelable {

    private List<Rate> rates;
    private Map<String, List<Rate>> selections;
    private String drawable;
    private String localDrawable;
    private String phone;
    private String key;
    private String formKey;
    private String url;
    private int deliveryAction;
    private int minDeliveryTime;

    public List<Rate> getRates() {
        return rates;
    }

    public void setRates(List<Rate> rates) {
        this.rates = rates;
    }

    public Map<String, List<Rate>> getSelections() {
        return selections;
    }

    public void setSelections(Map<String, List<Rate>> selections) {
        this.selections = selections;
    }

    /**
     * Overrides the inherited drawable accessors with this class's own fields, which are the ones
     * written to and read from the parcel.
     */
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDeliveryAction() {
        return deliveryAction;
    }

    public void setDeliveryAction(int deliveryAction) {
        this.deliveryAction = deliveryAction;
    }

    public int getMinDeliveryTime() {
        return minDeliveryTime;
    }

    public void setMinDeliveryTime(int minDeliveryTime) {
        this.minDeliveryTime = minDeliveryTime;
    }

    //region Parcelable

    public static final Creator<CampsiteDelivery> CREATOR = new Creator<CampsiteDelivery>() {
        @Override
        public CampsiteDelivery createFromParcel(Parcel source) {
            // Assigns the inherited title, description and hours directly, alongside this class's
            // own fields, following the write order field by field.
            CampsiteDelivery p = new CampsiteDelivery();
            p.title = source.readString();
            p.description = source.readString();
            // A rates list written as null reads back as null, and an empty list reads back empty.
            p.rates = source.createTypedArrayList(Rate.CREATOR);
            p.drawable = source.readString();
            p.key = source.readString();
            p.formKey = source.readString();
            p.url = source.readString();
            p.phone = source.readString();
            p.deliveryAction = source.readInt();
            p.minDeliveryTime = source.readInt();

            // Rebuilds the map from its count: with count 2, two key and typed-list pairs are
            // read. With count 0 the map is still created empty, so a null map on the writing side
            // arrives as an empty HashMap.
            int count = source.readInt();
            p.selections = new HashMap<String, List<Rate>>();
            for (int i=0; i<count; i++) {
                p.selections.put(source.readString(), source.createTypedArrayList(Rate.CREATOR));
            }

            count = source.readInt();
            p.hours = new HashMap<String, List<Hours>>();
            for (int i=0; i<count; i++) {
                p.hours.put(source.readString(), source.createTypedArrayList(Hours.CREATOR));
            }
            // The local drawable comes last, after both maps, matching its position at the end of
            // writeToParcel.
            p.localDrawable = source.readString();

            return p;
        }

        @Override
        public CampsiteDelivery[] newArray(int size) {
            return new CampsiteDelivery[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeTypedList(rates);
        dest.writeString(drawable);
        dest.writeString(key);
        dest.writeString(formKey);
        dest.writeString(url);
        dest.writeString(phone);
        dest.writeInt(deliveryAction);
        dest.writeInt(minDeliveryTime);

        // Null and empty are both written as a count of 0, so the reader cannot tell them apart.
        if (selections == null || selections.isEmpty()) {
            dest.writeInt(0);
        } else {
            dest.writeInt(selections.size());

            // For selections {"a": [r1, r2]} this writes 1, then "a", then a typed list of two
            // rates.
            for (Map.Entry<String, List<Rate>> entry : selections.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeTypedList(entry.getValue());
            }
        }

        if (hours == null || hours.isEmpty()) {
            dest.writeInt(0);
        } else {
            dest.writeInt(hours.size());

            for (Map.Entry<String, List<Hours>> entry : hours.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeTypedList(entry.getValue());
            }
        }
        dest.writeString(localDrawable);
    }
    //endregion
}
