/*
 * Turns either a scheduled event or an external booking paired with its booking definition into
 * one agenda entry. Each entry has a key, a title, a start time in epoch milliseconds, a duration
 * in milliseconds, location fields, a detail path and type tags. Each source has its own
 * constructor, and callers then read every entry through the same getters.
 */
package com.galrodor.resortnavigator.model;

import com.galrodor.resortnavigator.utils.FirebaseUtils;

import org.joda.time.DateTime;

public class AgendaItem {

    private String key;
    private String bookingKey;
    private String title;
    private String type;
    private String dbContext;
    private String locationKey;
    private String locationName;
    private Long startDate;
    private Long endDateDuration;
    private String itemDetailPath;
    private String itemType;

    /**
     * Builds an item with every field null, to be filled through the setters.
     */
    public AgendaItem() {
    }

    /**
     * Copies the event's title, location id, start and duration, and tags both type and itemType
     * as "event". bookingKey is left null.
     */
    public AgendaItem(Event event, String eventKey, String locationName) {
        this.key = eventKey;
        this.title = event.title;
        this.type = "event";
        this.dbContext = FirebaseUtils.getEventDBContext(event);
        this.locationKey = event.getResortLocationId();
        this.locationName = locationName;
        this.startDate = event.getStartDate();
        this.endDateDuration = event.getEndDateDuration();
        // Joins the event's database context and key with a slash, so a context "x" and key "k"
        // give "x/k".
        this.itemDetailPath = this.dbContext + "/" + eventKey;
        this.itemType = "event";
    }

    /**
     * Merges the booking record, which supplies the id, start, duration and detail path, with its
     * definition, which supplies the title, definition key and location key. The location name is
     * set empty rather than null.
     */
    public AgendaItem(BookingAcuity booking, Booking bookingDetail) {
        setKey(String.valueOf(booking.getId()));
        setBookingKey(bookingDetail.getKey());
        setTitle(bookingDetail.getTitle());
        setType("acuityBooking");
        setDbContext("bookings");
        this.locationKey = bookingDetail.getCommunityLocationKey();
        setLocationName("");
        // Joda parses the datetime value and converts it to epoch milliseconds, the same unit the
        // event constructor stores.
        setStartDate(new DateTime(booking.getDatetime()).getMillis());
        // duration is given in minutes
        setEndDateDuration(Long.parseLong(booking.getDuration()) * 60 * 1000);
        setItemDetailPath(booking.getItemDetailPath());
        setItemType(booking.getItemType());
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBookingKey() {
        return bookingKey;
    }

    public void setBookingKey(String bookingKey) {
        this.bookingKey = bookingKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDbContext() {
        return dbContext;
    }

    public void setDbContext(String dbContext) {
        this.dbContext = dbContext;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDateDuration() {
        return endDateDuration;
    }

    public void setEndDateDuration(Long endDateDuration) {
        this.endDateDuration = endDateDuration;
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
