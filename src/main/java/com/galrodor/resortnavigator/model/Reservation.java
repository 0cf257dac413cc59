/*
 * Holds one reservation entry's details: descriptive text, bedroom and sleeping counts, rates,
 * photos and detail buttons. It moves between Android components as a Parcelable. writeToParcel
 * writes the twenty-two fields in a fixed sequence, and CREATOR reads them back in that same
 * sequence into a fresh instance. That sequence does not follow declaration order, since drawable
 * and localDrawable come before the lists. Any field that is added, removed or moved must change
 * at the same position in both methods, or every later read picks up the wrong value.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Reservation implements Parcelable {


    /**
     * Rebuilds a Reservation by reading each value with the call that matches how writeToParcel
     * wrote it. readInt is used for bedrooms, sleeps and reservationAction, createTypedArrayList
     * with the element type's CREATOR for the three lists, and readString for everything else.
     */
    public final static Parcelable.Creator<Reservation> CREATOR = new Parcelable.Creator<Reservation>() {

        @Override
        public Reservation createFromParcel(Parcel source) {
            // Uses the implicit public no-argument constructor, and assigns fields directly
            // because CREATOR is nested inside Reservation and can reach its private members.
            Reservation reservation = new Reservation();
            reservation.type = source.readString();
            reservation.title = source.readString();
            reservation.description = source.readString();
            reservation.bedrooms = source.readInt();
            reservation.bedroomsDescription = source.readString();
            reservation.sleeps = source.readInt();
            reservation.sleepingDescription = source.readString();
            reservation.kitchen = source.readString();
            reservation.pets = source.readString();
            reservation.memberType = source.readString();
            reservation.drawable = source.readString();
            reservation.localDrawable = source.readString();
            // writeTypedList writes a length of -1 for a null list, and createTypedArrayList turns
            // that back into null. So a null rates, photos or detailButtons list arrives as null,
            // not as an empty list.
            reservation.rates = source.createTypedArrayList(Rate.CREATOR);
            reservation.photos = source.createTypedArrayList(Photo.CREATOR);
            reservation.url = source.readString();
            reservation.email = source.readString();
            reservation.key = source.readString();
            reservation.reservationAction = source.readInt();
            reservation.phone = source.readString();
            reservation.ratesURL = source.readString();
            reservation.formKey = source.readString();
            reservation.detailButtons = source.createTypedArrayList(DetailButton.CREATOR);
            return reservation;
        }

        @Override
        public Reservation[] newArray(int size) {
            // Only allocates the array; every slot starts as null.
            return new Reservation[size];
        }
    };
    private String type;
    private String title;
    private String description;
    /**
     * bedrooms and sleeps are primitive ints, so an unset count is 0 and parcels as 0. The String
     * fields instead stay null, and writeString and readString carry that null across.
     */
    private int bedrooms;
    private String bedroomsDescription;
    private int sleeps;
    private String sleepingDescription;
    private String kitchen;
    private String pets;
    private String memberType;
    /**
     * Lists are held by reference: getters return and setters store the caller's own list object,
     * so a change made through either side shows in the other.
     */
    private List<Rate> rates;
    private List<Photo> photos;
    private String drawable;
    private String localDrawable;
    private String url;
    private String email;
    private String key;
    private int reservationAction;
    private String phone;
    private String ratesURL;
    private String formKey;
    private List<DetailButton> detailButtons;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public int getBedrooms() {
        return bedrooms;
    }

    public void setBedrooms(int bedrooms) {
        this.bedrooms = bedrooms;
    }

    public String getBedroomsDescription() {
        return bedroomsDescription;
    }

    public void setBedroomsDescription(String bedroomsDescription) {
        this.bedroomsDescription = bedroomsDescription;
    }

    public int getSleeps() {
        return sleeps;
    }

    public void setSleeps(int sleeps) {
        this.sleeps = sleeps;
    }

    public String getSleepingDescription() {
        return sleepingDescription;
    }

    public void setSleepingDescription(String sleepingDescription) {
        this.sleepingDescription = sleepingDescription;
    }

    public String getKitchen() {
        return kitchen;
    }

    public void setKitchen(String kitchen) {
        this.kitchen = kitchen;
    }

    public String getPets() {
        return pets;
    }

    public void setPets(String pets) {
        this.pets = pets;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public List<Rate> getRates() {
        return rates;
    }

    public void setRates(List<Rate> rates) {
        this.rates = rates;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getReservationAction() {
        return reservationAction;
    }

    public void setReservationAction(int reservationAction) {
        this.reservationAction = reservationAction;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public List<DetailButton> getDetailButtons() {
        return detailButtons;
    }

    public void setDetailButtons(List<DetailButton> detailButtons) {
        this.detailButtons = detailButtons;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not used. Each element of the three lists is written by that element type's own
        // writeToParcel through writeTypedList, preceded by the list length.
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(bedrooms);
        dest.writeString(bedroomsDescription);
        dest.writeInt(sleeps);
        dest.writeString(sleepingDescription);
        dest.writeString(kitchen);
        dest.writeString(pets);
        dest.writeString(memberType);
        dest.writeString(drawable);
        dest.writeString(localDrawable);
        // rates and photos sit between localDrawable and url in the sequence, and CREATOR reads
        // them at exactly that point.
        dest.writeTypedList(rates);
        dest.writeTypedList(photos);
        dest.writeString(url);
        dest.writeString(email);
        dest.writeString(key);
        dest.writeInt(reservationAction);
        dest.writeString(phone);
        dest.writeString(ratesURL);
        dest.writeString(formKey);
        dest.writeTypedList(detailButtons);
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getLocalDrawable() {
        return localDrawable;
    }

    public void setLocalDrawable(String localDrawable) {
        this.localDrawable = localDrawable;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRatesURL() {
        return ratesURL;
    }

    public void setRatesURL(String ratesURL) {
        this.ratesURL = ratesURL;
    }
}
