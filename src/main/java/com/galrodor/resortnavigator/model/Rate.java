/*
 * Holds one rate entry: key, title, description, unit, type, two descriptive texts, a rate and a
 * pet fee as Doubles, plus an ID. It copies itself through a Parcel, where writeToParcel and
 * CREATOR handle nine fields in the same order. ID is not among them, so a Rate rebuilt from a
 * parcel has a null ID.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rate implements Parcelable {
    private Long ID;
    private String rateKey;
    private String title;
    private String description;
    private String unit;
    private String type;
    private String rateDescription;
    private String petFeeDescription;
    private Double rate;
    private Double petFee;

    /**
     * Private, so only code inside this class, such as CREATOR, can call it. rate and petFee start
     * at 0.0 rather than null.
     */
    private Rate() {
        rate = Double.parseDouble("0");
        petFee = Double.parseDouble("0");
    }

    public String getRateKey() {
        return rateKey;
    }

    public void setRateKey(String rateKey) {
        this.rateKey = rateKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public static final Creator<Rate> CREATOR = new Creator<Rate>() {
        @Override
        public Rate createFromParcel(Parcel in) {
            Rate rate = new Rate();
            // Fields are read in the order writeToParcel writes them: seven strings, then rate and
            // petFee as doubles. A -1.0 written for a null value is read back as -1.0, not as
            // null.
            rate.rateKey = in.readString();
            rate.title = in.readString();
            rate.description = in.readString();
            rate.unit = in.readString();
            rate.type = in.readString();
            rate.rateDescription = in.readString();
            rate.petFeeDescription = in.readString();
            rate.rate = in.readDouble();
            rate.petFee = in.readDouble();
            return rate;
        }

        @Override
        public Rate[] newArray(int size) {
            return new Rate[size];

        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rateKey);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(unit);
        dest.writeString(type);
        dest.writeString(rateDescription);
        dest.writeString(petFeeDescription);
        // A null rate or petFee goes out as -1.0. Example: a null petFee writes -1.0, and after
        // the round trip getPetFee returns -1.0.
        if (rate == null) {dest.writeDouble(-1.0);} else {dest.writeDouble(rate);}
        if (petFee == null) {dest.writeDouble(-1.0);} else {dest.writeDouble(petFee);}
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRateDescription() {
        return rateDescription;
    }

    public void setRateDescription(String rateDescription) {
        this.rateDescription = rateDescription;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    public Double getPetFee() {
        return petFee;
    }

    public void setPetFee(Double petFee) {
        this.petFee = petFee;
    }

    public String getPetFeeDescription() {
        return petFeeDescription;
    }

    public void setPetFeeDescription(String petFeeDescription) {
        this.petFeeDescription = petFeeDescription;
    }

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }
}
