/*
 * Holds a booking definition: key, title, path, the actions and keys for before and after booking,
 * a location key, a message, a notification time frame, owner and calendar id, and two flags with
 * a prompt text. Apart from plain accessors, its only logic is Android Parcelable support.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in exactly the same order and
 * types, because a Parcel carries no field names and reads are purely positional.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Booking implements Parcelable {

    private String key;
    private String title;
    private String path;
    private String preBookingAction;
    private String preBookingKey;
    private String postBookingAction;
    private String postBookingKey;
    private String communityLocationKey;
    private String toastMessage;
    /**
     * A primitive, so it is 0 when never set.
     */
    private int priorNotificationTimeFrame;
    private String owner;
    private String calendarId;
    /**
     * Both flags start false, so a booking built without setting them still writes 0 for each.
     */
    private Boolean passQuantity = false;
    private Boolean expectMultiple = false;
    private String expectMultipleText;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPreBookingAction() {
        return preBookingAction;
    }

    public void setPreBookingAction(String preBookingAction) {
        this.preBookingAction = preBookingAction;
    }

    public String getPreBookingKey() {
        return preBookingKey;
    }

    public void setPreBookingKey(String preBookingKey) {
        this.preBookingKey = preBookingKey;
    }

    public String getPostBookingAction() {
        return postBookingAction;
    }

    public void setPostBookingAction(String postBookingAction) {
        this.postBookingAction = postBookingAction;
    }

    public String getPostBookingKey() {
        return postBookingKey;
    }

    public void setPostBookingKey(String postBookingKey) {
        this.postBookingKey = postBookingKey;
    }

    public String getToastMessage() {
        return toastMessage;
    }

    public void setToastMessage(String toastMessage) {
        this.toastMessage = toastMessage;
    }

    public int getPriorNotificationTimeFrame() {
        return priorNotificationTimeFrame;
    }

    public void setPriorNotificationTimeFrame(int priorNotificationTimeFrame) {
        this.priorNotificationTimeFrame = priorNotificationTimeFrame;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getCommunityLocationKey() {
        return communityLocationKey;
    }

    public void setCommunityLocationKey(String communityLocationKey) {
        this.communityLocationKey = communityLocationKey;
    }

    public Boolean getPassQuantity() {
        return passQuantity;
    }

    public void setPassQuantity(Boolean passQuantity) {
        this.passQuantity = passQuantity;
    }

    public Boolean getExpectMultiple() {
        return expectMultiple;
    }

    public void setExpectMultiple(Boolean expectMultiple) {
        this.expectMultiple = expectMultiple;
    }

    public String getExpectMultipleText() {
        return expectMultipleText;
    }

    public void setExpectMultipleText(String expectMultipleText) {
        this.expectMultipleText = expectMultipleText;
    }

    //region Parcelable

    public static final Creator<Booking> CREATOR = new Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel source) {
            // Builds an empty Booking and fills it straight from the parcel in write order. A new
            // field needs a read here at the same position as its write in writeToParcel.
            Booking b = new Booking();
            b.key = source.readString();
            b.title = source.readString();
            b.path = source.readString();
            b.preBookingAction = source.readString();
            b.preBookingKey = source.readString();
            b.postBookingAction = source.readString();
            b.postBookingKey = source.readString();
            b.communityLocationKey = source.readString();
            b.toastMessage = source.readString();
            // The time frame is the only int, sitting between the toast message and the owner, as
            // in the write order.
            b.priorNotificationTimeFrame = source.readInt();
            b.owner = source.readString();
            b.calendarId = source.readString();
            b.expectMultipleText = source.readString();
            // The two flags are read last, after expectMultipleText, even though they are declared
            // before it. Any byte other than 0 becomes true.
            b.passQuantity = (source.readByte() != 0);
            b.expectMultiple = (source.readByte() != 0);
            return b;
        }

        @Override
        public Booking[] newArray(int size) {
            // Lets the platform allocate a correctly typed array when reading lists of bookings.
            return new Booking[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so an unset string reads back as null.
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(preBookingAction);
        dest.writeString(preBookingKey);
        dest.writeString(postBookingAction);
        dest.writeString(postBookingKey);
        dest.writeString(communityLocationKey);
        dest.writeString(toastMessage);
        dest.writeInt(priorNotificationTimeFrame);
        dest.writeString(owner);
        dest.writeString(calendarId);
        dest.writeString(expectMultipleText);
        // Each flag becomes one byte, 1 for true and 0 for false, placed last to match the reads
        // in createFromParcel.
        dest.writeByte((byte) (passQuantity ? 1 : 0));
        dest.writeByte((byte) (expectMultiple ? 1 : 0));
    }
    //endregion
}
