/*
 * Records one points entry: points, reward type and id, campground id and name, staff id and
 * creation time. It reuses the inherited title and description for display text. Both filling
 * constructors stamp registeredTime with the current wall-clock time in milliseconds, so the value
 * reflects when the object was built. The empty constructor leaves registeredTime at 0 and the
 * other fields null or 0 until setters run.
 */
package com.galrodor.resortnavigator.model;

import com.google.firebase.auth.FirebaseAuth;

public class RewardHistoryItem extends Simple {

    private long registeredTime;
    private int points;
    private String rewardType;
    private String rewardItemId;
    private String campgroundId;
    private String campgroundName;
    private String staffId;

    public RewardHistoryItem() {

    }

    /**
     * Copies every argument as given; title and description go into the inherited fields.
     */
    public RewardHistoryItem(int points, String rewardType, String rewardItemId, String title, String description, String campgroundId, String campgroundName, String staffId) {
        this.title = title;
        this.description = description;
        this.registeredTime = System.currentTimeMillis();
        this.points = points;
        this.rewardType = rewardType;
        this.rewardItemId = rewardItemId;
        this.campgroundId = campgroundId;
        this.campgroundName = campgroundName;
        this.staffId = staffId;
    }

    /**
     * rewardItem must be non-null, since its getters are called unconditionally.
     */
    public RewardHistoryItem(int points, RewardItem rewardItem, String campgroundId, String campgroundName) {
        this.title = rewardItem.getTitle();
        // The HTML description wins when present. A null or empty htmlDescription (for example "")
        // falls back to the plain description, which may itself be null.
        if (rewardItem.getHtmlDescription() != null && !rewardItem.getHtmlDescription().equals("")) {
            this.description = rewardItem.getHtmlDescription();
        } else {
            this.description = rewardItem.getDescription();
        }
        this.registeredTime = System.currentTimeMillis();
        this.points = points;
        this.rewardType = rewardItem.getType();
        this.rewardItemId = rewardItem.getId();
        this.campgroundId = campgroundId;
        this.campgroundName = campgroundName;
        // staffId comes from the current FirebaseAuth user, which is null when nobody is signed
        // in; this constructor takes no staff id argument to override it.
        this.staffId = FirebaseAuth.getInstance().getUid();
    }

    public long getRegisteredTime() {
        return registeredTime;
    }

    public void setRegisteredTime(long registeredTime) {
        this.registeredTime = registeredTime;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getRewardType() {
        return rewardType;
    }

    public void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    public String getRewardItemId() {
        return rewardItemId;
    }

    public void setRewardItemId(String rewardItemId) {
        this.rewardItemId = rewardItemId;
    }

    public String getCampgroundId() {
        return campgroundId;
    }

    public void setCampgroundId(String campgroundId) {
        this.campgroundId = campgroundId;
    }

    public String getCampgroundName() {
        return campgroundName;
    }

    public void setCampgroundName(String campgroundName) {
        this.campgroundName = campgroundName;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }
}
