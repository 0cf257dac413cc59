package com.galrodor.resortnavigator.model;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A booking as the scheduling service confirmed it, stored per user under
 * user-written/{location}/bookings/{uid}/{id}: the appointment id, its type (name), the display
 * date and time, the ISO datetime and creation datetime, the duration in minutes and the
 * confirmation page. The app adds which booking definition (bookingKey) and which detail page
 * (itemDetailPath, itemType) it was made from.
 */
@IgnoreExtraProperties
public class BookingAcuity {
    /**
     * This is a primitive, so a record without an id reads back as 0, not null.
     */
    private long id;
    private String type;
    private String date;
    private String time;
    /**
     * Both datetimes stay as the ISO text they arrive in; date and time hold the display forms.
     */
    private String datetime;
    private String datetimeCreated;
    /**
     * The duration is minutes kept as text, as the record stores it; parse it before doing
     * arithmetic with it.
     */
    private String duration;
    private String confirmationPage;
    private String bookingKey;
    private String itemDetailPath;
    private String itemType;

    /**
     * Firebase needs this public no-argument constructor to build a booking from a snapshot.
     */
    public BookingAcuity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getDatetimeCreated() {
        return datetimeCreated;
    }

    public void setDatetimeCreated(String datetimeCreated) {
        this.datetimeCreated = datetimeCreated;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getConfirmationPage() {
        return confirmationPage;
    }

    public void setConfirmationPage(String confirmationPage) {
        this.confirmationPage = confirmationPage;
    }

    public String getBookingKey() {
        return bookingKey;
    }

    public void setBookingKey(String bookingKey) {
        this.bookingKey = bookingKey;
    }

    public String getItemDetailPath() {
        return itemDetailPath;
    }

    public void setItemDetailPath(String itemDetailPath) {
        this.itemDetailPath = itemDetailPath;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
