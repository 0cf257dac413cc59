package com.galrodor.resortnavigator.model;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A way to earn or redeem reward points (rewards/earn and rewards/redeem). The type groups earn
 * items by the scan screen that offers them; points is the amount per unit.
 */
@IgnoreExtraProperties
public class RewardItem extends Simple {
    private String type;
    private int points;

    public RewardItem() {
    }

    /**
     * An item for attending an event. Events are keyed by their start date, so that key becomes
     * the item id; the points are decided by the scan screen.
     */
    public RewardItem(Event event) {
        // Events are keyed by start date, so the date's toString becomes the id. The event's own
        // id is used only when there is no start date.
        this.id = event.getStartDate() != null ? event.getStartDate().toString() : event.getId();
        this.title = event.getTitle();
        this.description = event.getDescription();
        // points is left at 0 here for the scan screen to set.
        this.type = "event";
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
