/*
 * Holds a place: a searchable name, a resort location id, a postal address, optional coordinates,
 * and an action key with a list of action parameters. On top of these it has id, title,
 * description, drawable and localDrawable inherited from Simple. It copies itself through a
 * Parcel, where writeToParcel and CREATOR walk the same fifteen fields in the same order. Missing
 * coordinates travel as 0 and come back as null.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Location extends Simple implements Parcelable {
    /**
     * These fields have package access, so other classes in the model package can read and set
     * them without the accessors.
     */
    String searchableName;
    String resortLocationId;
    String address;
    String city;
    String state;
    String zip;
    /**
     * Boxed so that a location can have no coordinates. See the 0 mapping in writeToParcel and
     * createFromParcel.
     */
    Double latitude;
    Double longitude;
    private String actionKey;
    private ArrayList<DetailButton.DetailActionParams> actionParams;

    /**
     * Package-private, so only classes in this package, including CREATOR here, can call it
     * directly.
     */
    Location() {}

    public String getSearchableName() {
        return searchableName;
    }

    public void setSearchableName(String searchableName) {
        this.searchableName = searchableName;
    }

    public String getResortLocationId() {
        return resortLocationId;
    }

    public void setResortLocationId(String resortLocationId) {
        this.resortLocationId = resortLocationId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public ArrayList<DetailButton.DetailActionParams> getActionParams() {
        return actionParams;
    }

    public void setActionParams(ArrayList<DetailButton.DetailActionParams> actionParams) { this.actionParams = actionParams; }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>()
    {
        public Location createFromParcel(Parcel in)
        {
            Location location = new Location();
            location.id = in.readString();
            location.title = in.readString();
            location.description = in.readString();
            location.drawable = in.readString();
            location.localDrawable = in.readString();
            location.searchableName = in.readString();
            location.resortLocationId = in.readString();
            location.address = in.readString();
            location.city = in.readString();
            location.state = in.readString();
            location.zip = in.readString();
            location.latitude = in.readDouble();
            // A stored 0 is mapped back to null, so a null latitude survives the round trip. A
            // real latitude of exactly 0.0 also comes back as null. The same holds for longitude
            // just below.
            location.latitude = location.latitude == 0 ? null : location.latitude;
            location.longitude = in.readDouble();
            location.longitude = location.longitude == 0 ? null : location.longitude;
            location.actionKey = in.readString();
            // The element type must match the list that writeTypedList wrote, so both sides use
            // DetailButton.DetailActionParams.
            location.actionParams = in.createTypedArrayList(DetailButton.DetailActionParams.CREATOR);
            return location;
        }

        public Location[] newArray(int size)
        {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The five inherited fields go first, and createFromParcel reads the same five in the same
        // order before the location's own fields.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(drawable);
        dest.writeString(localDrawable);
        dest.writeString(searchableName);
        dest.writeString(resortLocationId);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        // Example: a null latitude writes 0.0, which createFromParcel reads as null. A latitude of
        // 45.5 writes 45.5 and reads back as 45.5.
        dest.writeDouble(latitude == null ? 0 : latitude);
        dest.writeDouble(longitude == null ? 0 : longitude);
        dest.writeString(actionKey);
        dest.writeTypedList(actionParams);
    }
}
