/*
 * Holds one community's record and passes it between components as a Parcelable. The database
 * mapper fills it through the public getters and setters, and Gson through the fields, so renaming
 * a field or accessor changes the stored keys. writeToParcel writes the fields in one fixed order
 * and createFromParcel reads them back in that same order; a Parcel stores no names, so both lists
 * must change together. The coordinates and fence radius travel as fixed-width primitives, and the
 * boxed ordinal and switches go through writeValue, which stores a type tag so a null survives the
 * round trip.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A community (campground or resort) from campground-locations/{ID}: its name and place, its
 * geofence, its theme (colours, icon set, header image) and its switches. The ID is the node's
 * key, not a stored field, so readers call setID(snapshot key) after getValue. The current
 * community is kept in the preferences as Gson JSON ("currentLocationJson"), so the fields are
 * plain and their names are the JSON keys. A zero latitude, longitude or fence radius means
 * "not set".
 */
@IgnoreExtraProperties
public class CampgroundLocation implements Parcelable {
    /**
     * Null after a plain getValue until the reader calls setID; the parcel carries it like any
     * other string.
     */
    private String ID;
    private String name;
    private String description;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phone;
    private String website;
    private String timeZone;
    /**
     * A primitive, so a record without it leaves 0.0, the value read as "not set".
     */
    private double latitude;
    private double longitude;
    /**
     * A primitive float; 0 when the record leaves it out.
     */
    private float fenceRadius;
    private String drawable;
    private String localDrawable;
    private String colorAccent;
    private String colorBackground;
    private String colorPrimary;
    private String colorHighlightedText;
    /**
     * Carried and parcelled like the other colours; GridMenuAdapter reads colorIconShape,
     * colorIconBackground and colorBackground.
     */
    private String colorIcon;
    /**
     * GridMenuAdapter fills the SVG glyph with this colour when the item sets none, and falls back
     * to colorBackground when this is empty.
     */
    private String colorIconShape;
    /**
     * GridMenuAdapter fills the icon set's shape with this colour when the item sets none, and
     * uses "#ffffff" when this is empty too.
     */
    private String colorIconBackground;
    /**
     * Used by GridMenuAdapter only when the "iconSet" preference is empty; a name of "svg_plain"
     * or one containing "parks" changes how its icons are sized and coloured.
     */
    private String iconSet;
    private String regulationsURL;
    /**
     * Boxed so that a record without it gives null rather than 0.
     */
    private Long ordinal;

    /**
     * The switches default so they can be unboxed when the record leaves them out: a community
     * opens only once it is marked active, shows its name over the header unless displayName is
     * false, and is not a favourite until the user makes it one.
     */
    private Boolean active = false;
    private Boolean displayName = true;
    /**
     * When true the community is shown through Business(CampgroundLocation), which copies its
     * name, description, images, contact, address and its coordinates when both are set.
     */
    private Boolean businessOnly = false;
    private Boolean allowMemberHosted = false;
    private Boolean favorite = false;

    /**
     * Needed by the database mapper, and by createFromParcel, so the field defaults apply before
     * any value is read.
     */
    public CampgroundLocation() {
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * 0 means unset; Business(CampgroundLocation) copies the coordinates only when both this and
     * the longitude are non-zero.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * 0 means no fence radius is set.
     */
    public float getFenceRadius() {
        return fenceRadius;
    }

    public void setFenceRadius(float fenceRadius) {
        this.fenceRadius = fenceRadius;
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

    public String getColorAccent() {
        return colorAccent;
    }

    public void setColorAccent(String colorAccent) {
        this.colorAccent = colorAccent;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    public String getColorPrimary() {
        return colorPrimary;
    }

    public void setColorPrimary(String colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public String getColorHighlightedText() {
        return colorHighlightedText;
    }

    public void setColorHighlightedText(String colorHighlightedText) {
        this.colorHighlightedText = colorHighlightedText;
    }

    public String getColorIcon() {
        return colorIcon;
    }

    public void setColorIcon(String colorIcon) {
        this.colorIcon = colorIcon;
    }

    public String getColorIconShape() {
        return colorIconShape;
    }

    public void setColorIconShape(String colorIconShape) {
        this.colorIconShape = colorIconShape;
    }

    public String getColorIconBackground() {
        return colorIconBackground;
    }

    public void setColorIconBackground(String colorIconBackground) {
        this.colorIconBackground = colorIconBackground;
    }

    public String getIconSet() {
        return iconSet;
    }

    public void setIconSet(String iconSet) {
        this.iconSet = iconSet;
    }

    public String getRegulationsURL() {
        return regulationsURL;
    }

    public void setRegulationsURL(String regulationsURL) {
        this.regulationsURL = regulationsURL;
    }

    public Long getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Long ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Boxed, so it returns null if setActive(null) or a parcel stored null; otherwise the field
     * default keeps it false.
     */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Boolean displayName) {
        this.displayName = displayName;
    }

    public Boolean getBusinessOnly() {
        return businessOnly;
    }

    public void setBusinessOnly(Boolean businessOnly) {
        this.businessOnly = businessOnly;
    }

    public Boolean getAllowMemberHosted() {
        return allowMemberHosted;
    }

    public void setAllowMemberHosted(Boolean allowMemberHosted) {
        this.allowMemberHosted = allowMemberHosted;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    //region Parcelable
    public static final Creator<CampgroundLocation> CREATOR = new Creator<CampgroundLocation>() {
        // Each read must match the write at the same position in writeToParcel; e.g. reading
        // fenceRadius with readDouble would shift every later field.
        @Override
        public CampgroundLocation createFromParcel(Parcel source) {
            CampgroundLocation c = new CampgroundLocation();
            c.ID = source.readString();
            c.name = source.readString();
            c.description = source.readString();
            c.address = source.readString();
            c.city = source.readString();
            c.state = source.readString();
            c.zip = source.readString();
            c.phone = source.readString();
            c.website = source.readString();
            c.timeZone = source.readString();
            // Read with readDouble and readFloat, matching the primitive writes; an unset
            // coordinate arrives as 0.
            c.latitude = source.readDouble();
            c.longitude = source.readDouble();
            c.fenceRadius = source.readFloat();
            c.drawable = source.readString();
            c.localDrawable = source.readString();
            c.colorAccent = source.readString();
            c.colorBackground = source.readString();
            c.colorPrimary = source.readString();
            c.colorHighlightedText = source.readString();
            c.colorIcon = source.readString();
            c.colorIconShape = source.readString();
            c.colorIconBackground = source.readString();
            c.iconSet = source.readString();
            c.regulationsURL = source.readString();
            // readValue keeps a missing ordinal or switch as null.
            c.ordinal = (Long) source.readValue(Long.class.getClassLoader());
            // Overwrites the default false even when the written value was null.
            c.active = (Boolean) source.readValue(Boolean.class.getClassLoader());
            c.displayName = (Boolean) source.readValue(Boolean.class.getClassLoader());
            c.businessOnly = (Boolean) source.readValue(Boolean.class.getClassLoader());
            c.allowMemberHosted = (Boolean) source.readValue(Boolean.class.getClassLoader());
            c.favorite = (Boolean) source.readValue(Boolean.class.getClassLoader());
            return c;
        }

        @Override
        public CampgroundLocation[] newArray(int size) {
            return new CampgroundLocation[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order below is the contract createFromParcel reads: the first strings, then the two
        // coordinates and the radius, then the remaining strings, then the boxed values.
        dest.writeString(ID);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(timeZone);
        // Primitives cannot be null, so these use fixed-width writes and an unset value goes out
        // as 0.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(fenceRadius);
        dest.writeString(drawable);
        dest.writeString(localDrawable);
        dest.writeString(colorAccent);
        dest.writeString(colorBackground);
        dest.writeString(colorPrimary);
        dest.writeString(colorHighlightedText);
        dest.writeString(colorIcon);
        dest.writeString(colorIconShape);
        dest.writeString(colorIconBackground);
        dest.writeString(iconSet);
        dest.writeString(regulationsURL);
        // writeValue writes a type tag and then the value, or only a null tag, which is why
        // readValue can return the boxed object or null.
        dest.writeValue(ordinal);
        dest.writeValue(active);
        dest.writeValue(displayName);
        dest.writeValue(businessOnly);
        dest.writeValue(allowMemberHosted);
        dest.writeValue(favorite);
    }
    //endregion
}
