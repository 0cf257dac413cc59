/*
 * Represents a scheduled event, extending a location with event fields. These cover where and for
 * whom it is held, start, end and duration times, flags for QR display, cost, character and RSVP,
 * points, contact links, a hunt key, the creator and detail buttons. It is mapped from Firebase
 * data, where unknown properties are ignored, and passed between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel walk the same sequence of inherited and
 * own fields, so a change must be made at the same position on both sides. Nullable times go
 * through writeValue so null survives, flags become bytes, and coordinates use a 0.0 sentinel.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

@IgnoreExtraProperties
public class Event extends Location implements Parcelable {

    private String location;
    private String locationText;
    private String subLocation;
    private String type;
    private String audience;
    private Long startDate;
    private Long endDate;
    private Boolean displayQR;
    private Boolean cost;

    /**
     * Kept apart from endDate. AgendaItem copies this value as its entry duration.
     */
    private Long endDateDuration;
    private Boolean character;

    /**
     * pointsDefault is the only flag that starts true. The constructor sets the others to false.
     */
    private Boolean pointsDefault = true;
    /**
     * A primitive, so it is 0 when never set.
     */
    private int points;

    /**
     * Left null until set, unlike the flags the constructor initialises.
     */
    private Boolean isFavorite;
    private Boolean rsvpRequest = false;
    private String rsvpComments;

    private String phone;
    private String website;
    private String ticketing;
    private String huntKey;
    private String createdBy;
    private List<DetailButton> detailButtons;
    private Long createDate;

    /**
     * Sets these flags to false so they are non-null when writeToParcel turns each into a byte.
     */
    public Event() {
        super();
        displayQR = false;
        cost = false;
        character = false;
        rsvpRequest = false;
    }

    public String getLocationText() {
        return locationText;
    }

    public void setLocationText(String locationText) {
        this.locationText = locationText;
    }

    public Boolean getFavorite() {
        return isFavorite;
    }

    public void setFavorite(Boolean favorite) {
        isFavorite = favorite;
    }

    public Boolean getRsvpRequest() {
        return rsvpRequest;
    }

    public void setRsvpRequest(Boolean rsvpRequest) {
        this.rsvpRequest = rsvpRequest;
    }

    public String getRsvpComments() {
        return rsvpComments;
    }

    public void setRsvpComments(String rsvpComments) {
        this.rsvpComments = rsvpComments;
    }

    public Boolean getPointsDefault() {
        return pointsDefault;
    }

    public void setPointsDefault(Boolean pointsDefault) {
        this.pointsDefault = pointsDefault;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSubLocation() {
        return subLocation;
    }

    public void setSubLocation(String subLocation) {
        this.subLocation = subLocation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public Boolean getDisplayQR() {
        return displayQR;
    }

    public void setDisplayQR(Boolean displayQR) {
        this.displayQR = displayQR;
    }

    public Boolean getCost() {
        return cost;
    }

    public void setCost(Boolean cost) {
        this.cost = cost;
    }

    public Boolean getCharacter() {
        return character;
    }

    public void setCharacter(Boolean character) {
        this.character = character;
    }

    public Long getEndDateDuration() {
        return endDateDuration;
    }

    public void setEndDateDuration(Long endDateDuration) {
        this.endDateDuration = endDateDuration;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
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

    public String getTicketing() {
        return ticketing;
    }

    public void setTicketing(String ticketing) {
        this.ticketing = ticketing;
    }

    public String getHuntKey() {
        return huntKey;
    }

    public void setHuntKey(String huntKey) {
        this.huntKey = huntKey;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public List<DetailButton> getDetailButtons() {
        return detailButtons;
    }

    public void setDetailButtons(List<DetailButton> detailButtons) {
        this.detailButtons = detailButtons;
    }

    //region Parcelable

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            // Starts from the no-arg constructor, then overwrites every parcelled field in write
            // order, including inherited ones such as title, address and coordinates.
            Event e = new Event();
            e.title = source.readString();
            e.description = source.readString();
            e.location = source.readString();
            e.subLocation = source.readString();
            e.resortLocationId = source.readString();
            e.type = source.readString();
            e.audience = source.readString();
            // readValue pairs with writeValue, which records a type tag, so a null time comes back
            // as null rather than 0.
            e.startDate = (Long) source.readValue(Long.class.getClassLoader());
            e.endDate = (Long) source.readValue(Long.class.getClassLoader());
            e.endDateDuration = (Long) source.readValue(Long.class.getClassLoader());
            // Any nonzero byte reads back as true.
            e.pointsDefault = (source.readByte() != 0);
            e.points = source.readInt();
            e.displayQR = (source.readByte() != 0);
            e.cost = (source.readByte() != 0);
            e.character = (source.readByte() != 0);
            e.drawable = source.readString();
            e.rsvpRequest = (source.readByte() != 0);
            e.rsvpComments = source.readString();
            e.address = source.readString();
            e.city = source.readString();
            e.state = source.readString();
            e.zip = source.readString();
            // 0.0 is written in place of a missing coordinate
            e.latitude = source.readDouble();
            // A written 0.0 and a missing coordinate therefore both read back as null.
            e.latitude = (e.latitude == 0.0) ? null : e.latitude;
            e.longitude = source.readDouble();
            e.longitude = (e.longitude == 0.0) ? null : e.longitude;
            e.phone = source.readString();
            e.website = source.readString();
            e.ticketing = source.readString();
            e.huntKey = source.readString();
            e.createdBy = source.readString();
            // Each button is rebuilt by DetailButton.CREATOR, and a list written as null stays
            // null.
            e.detailButtons = source.createTypedArrayList(DetailButton.CREATOR);
            e.createDate = (Long) source.readValue(Long.class.getClassLoader());
            return e;
        }

        // Lets the platform allocate a correctly typed array when reading lists of events.
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Inherited strings are interleaved with the event's own fields. This sequence is the
        // parcel format and must match the reads in createFromParcel.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(subLocation);
        dest.writeString(resortLocationId);
        dest.writeString(type);
        dest.writeString(audience);
        // writeValue keeps null for these optional times, which writeLong could not.
        dest.writeValue(startDate);
        dest.writeValue(endDate);
        dest.writeValue(endDateDuration);
        dest.writeByte((byte) (pointsDefault ? 1 : 0));
        dest.writeInt(points);
        dest.writeByte((byte) (displayQR ? 1 : 0));
        dest.writeByte((byte) (cost ? 1 : 0));
        dest.writeByte((byte) (character ? 1 : 0));
        dest.writeString(drawable);
        dest.writeByte((byte) (rsvpRequest ? 1 : 0));
        dest.writeString(rsvpComments);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        // A null coordinate is written as 0, which the reader turns back into null.
        dest.writeDouble((latitude == null) ? 0 : latitude);
        dest.writeDouble((longitude == null) ? 0 : longitude);
        dest.writeString(phone);
        dest.writeString(website);
        dest.writeString(ticketing);
        dest.writeString(huntKey);
        dest.writeString(createdBy);
        // Each button is written through its own writeToParcel, nesting its parameters and icon
        // data.
        dest.writeTypedList(detailButtons);
        dest.writeValue(createDate);
    }
    //endregion
}
