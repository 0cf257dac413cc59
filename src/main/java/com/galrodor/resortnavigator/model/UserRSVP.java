/*
 * Holds one RSVP answer through plain getters and setters: whether the person attends, how many
 * attend, and free-text comments. isAttending is a Boolean and may be null until set, while
 * numberAttending defaults to 0.
 */
package com.galrodor.resortnavigator.model;

public class UserRSVP {
    private Boolean isAttending;
    private int numberAttending;
    private String rsvpComments;

    public Boolean getAttending() {
        return isAttending;
    }

    public void setAttending(Boolean attending) {
        isAttending = attending;
    }

    public int getNumberAttending() {
        return numberAttending;
    }

    public void setNumberAttending(int numberAttending) {
        this.numberAttending = numberAttending;
    }

    public String getRsvpComments() {
        return rsvpComments;
    }

    public void setRsvpComments(String rsvpComments) {
        this.rsvpComments = rsvpComments;
    }
}
