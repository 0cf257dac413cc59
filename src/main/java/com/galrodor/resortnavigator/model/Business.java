/*
 * Holds one business record, read from the database or built from a community, and moves it
 * between screens as a Parcelable. The Base and Simple fields it inherits (id, title, description,
 * images, htmlDescription, always, hours) are written first, then its own. createFromParcel must
 * read every field back in exactly that order and with the matching call, because a Parcel stores
 * no field names; a mismatch shifts every later field. Adding a field therefore means adding it at
 * the same position in writeToParcel and createFromParcel.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A business, restaurant, service or amenity with a detail page: contact and address, opening
 * hours (from Simple), links (website, menu, reservationURL), a special with its popup behaviour
 * (0 = never, 1 = once per special text, 2 = every time), detail buttons and list decorations
 * (category, distance in miles, listIcons). The coordinates are kept as text because they are
 * only placed into a map search. A community marked businessOnly is shown as a Business built
 * from its CampgroundLocation.
 */
@IgnoreExtraProperties
public class Business extends Simple implements Parcelable {
    /**
     * Boxed and sent with writeValue, so it can be null after a setter or a parcel stores null; it
     * is true only when nothing overwrites the default.
     */
    private Boolean displayName = true;
    private String address;
    private String city;
    private String state;
    private String zip;
    /**
     * Stays null for a business built from a community whose coordinates are unset; both
     * coordinates are set together or not at all.
     */
    private String latitude;
    private String longitude;
    private String phone;
    private String website;
    private String menu;
    private String reservationURL;
    private List<DetailButton> detailButtons;
    private boolean hasSpecial;
    private String specialDescription;
    /**
     * A primitive int, so it is 0 when the record leaves it out.
     */
    private int specialPopupBehavior;
    private boolean allowFavorite;
    private String category;
    /**
     * Boxed so that a missing distance stays null rather than 0, and writeValue carries that null
     * through a parcel.
     */
    private Double distance;
    private List<String> listIcons;

    /**
     * Hours start empty and always starts false, so a business without them shows no hours
     * rather than failing.
     */
    public Business() {
        hours = new HashMap<>();
        always = false;
    }

    /**
     * Shows a community as a business: its name, description, images, contact and address.
     */
    public Business(CampgroundLocation cLocation) {
        // Runs the no-argument constructor first so that hours and always get their defaults
        // before the community fields are copied.
        this();
        this.id = cLocation.getID();
        this.title = cLocation.getName();
        this.description = cLocation.getDescription();
        this.drawable = cLocation.getDrawable();
        this.localDrawable = cLocation.getLocalDrawable();
        // Copies the community's flag as it stands, which may be null if the community's was set
        // to null.
        this.displayName = cLocation.getDisplayName();
        this.address = cLocation.getAddress();
        this.city = cLocation.getCity();
        this.state = cLocation.getState();
        this.zip = cLocation.getZip();
        this.phone = cLocation.getPhone();
        this.website = cLocation.getWebsite();
        // 0 stands for an unset coordinate in a community record.
        if (cLocation.getLatitude() != 0 && cLocation.getLongitude() != 0) {
            // String.valueOf gives the double's decimal text, e.g. 44.4 becomes "44.4".
            this.latitude = String.valueOf(cLocation.getLatitude());
            this.longitude = String.valueOf(cLocation.getLongitude());
        }
    }

    public Boolean getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Boolean displayName) {
        this.displayName = displayName;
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

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public String getReservationURL() {
        return reservationURL;
    }

    public void setReservationURL(String reservationURL) {
        this.reservationURL = reservationURL;
    }

    public List<DetailButton> getDetailButtons() {
        return detailButtons;
    }

    public void setDetailButtons(List<DetailButton> detailButtons) {
        this.detailButtons = detailButtons;
    }

    public boolean getHasSpecial() {
        return hasSpecial;
    }

    public void setHasSpecial(boolean hasSpecial) {
        this.hasSpecial = hasSpecial;
    }

    public String getSpecialDescription() {
        return specialDescription;
    }

    public void setSpecialDescription(String specialDescription) {
        this.specialDescription = specialDescription;
    }

    public int getSpecialPopupBehavior() {
        return specialPopupBehavior;
    }

    public void setSpecialPopupBehavior(int specialPopupBehavior) {
        this.specialPopupBehavior = specialPopupBehavior;
    }

    public boolean getAllowFavorite() {
        return allowFavorite;
    }

    public void setAllowFavorite(boolean allowFavorite) {
        this.allowFavorite = allowFavorite;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public List<String> getListIcons() {
        return listIcons;
    }

    public void setListIcons(List<String> listIcons) {
        this.listIcons = listIcons;
    }

    //region Parcelable
    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel source) {
            // Reads fields in the same order writeToParcel writes them: the Base and Simple
            // fields first, then the business's own.
            Business b = new Business();
            b.id = source.readString();
            b.title = source.readString();
            b.description = source.readString();
            b.drawable = source.readString();
            b.localDrawable = source.readString();
            b.htmlDescription = source.readString();
            // readValue returns the boxed value with its type tag, so a null always written by
            // writeValue comes back as null.
            b.always = (Boolean) source.readValue(Boolean.class.getClassLoader());
            // Count-prefixed hours from Simple; none comes back as an empty map.
            b.hours = getHoursParcel(source);
            b.displayName = (Boolean) source.readValue(Boolean.class.getClassLoader());
            b.address = source.readString();
            b.city = source.readString();
            b.state = source.readString();
            b.zip = source.readString();
            b.latitude = source.readString();
            b.longitude = source.readString();
            b.phone = source.readString();
            b.website = source.readString();
            b.menu = source.readString();
            b.reservationURL = source.readString();
            // Pairs with writeTypedList; a list written as null is read back as null, not as an
            // empty list.
            b.detailButtons = source.createTypedArrayList(DetailButton.CREATOR);
            // Booleans travel as one byte, written as 1 or 0; any non-zero byte reads as true.
            b.hasSpecial = source.readByte() != 0;
            b.specialDescription = source.readString();
            // Read as a plain int, matching writeInt below; no range check is applied.
            b.specialPopupBehavior = source.readInt();
            b.allowFavorite = source.readByte() != 0;
            b.category = source.readString();
            b.distance = (Double) source.readValue(Double.class.getClassLoader());
            // Pairs with writeStringList, which writes a count and then each string.
            b.listIcons = source.createStringArrayList();
            return b;
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(drawable);
        dest.writeString(localDrawable);
        dest.writeString(htmlDescription);
        // writeValue keeps a null Boolean, which a single byte could not.
        dest.writeValue(always);
        // Simple's helper writes the hours map in the count-prefixed form that getHoursParcel
        // reads.
        setHoursParcel(dest);
        dest.writeValue(displayName);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(menu);
        dest.writeString(reservationURL);
        // Each DetailButton writes its own fields; createTypedArrayList rebuilds them through
        // DetailButton.CREATOR.
        dest.writeTypedList(detailButtons);
        dest.writeByte((byte) (hasSpecial ? 1 : 0));
        dest.writeString(specialDescription);
        dest.writeInt(specialPopupBehavior);
        dest.writeByte((byte) (allowFavorite ? 1 : 0));
        dest.writeString(category);
        dest.writeValue(distance);
        dest.writeStringList(listIcons);
    }
    //endregion
}
