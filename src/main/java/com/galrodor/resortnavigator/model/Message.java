/*
 * Holds one message record: its creator, sender and recipient, a resort location id and user
 * group, three time values, a category, and optional links to a URL, file, form, store item or
 * menu item, plus several flags. It extends Simple but, unlike the other models here, does not
 * implement Parcelable. It has only accessors and a constructor that sets default flag values.
 */
package com.galrodor.resortnavigator.model;

public class Message extends Simple {
    private String creator;
    private String resortLocationId;
    private String userGroup;
    /**
     * effectiveTime, endTime and deliveryTime are boxed Longs, so each stays null until set. The
     * class applies no checks between them.
     */
    private Long effectiveTime;
    private Long endTime;
    private String category;
    private String url;
    private Long deliveryTime;
    /**
     * drawable and localDrawable here hide the fields of the same names inherited from Simple, as
     * Location's direct use of them shows. The accessors in this class read and write these
     * private copies.
     */
    private String drawable;
    private String localDrawable;
    private Boolean displayQR;
    /**
     * Its accessors are named getGiveaway and setGiveaway, not after the field name isGiveaway.
     */
    private Boolean isGiveaway;
    private String formKey;
    private String fileUrl;
    private String storeItemKey;
    private String menuItemKey;
    private Boolean sendNotification;
    private Boolean needsSentViaCF;
    /**
     * toUser, fromUser and toUserSeen are set independently of creator. Of these three, the
     * constructor gives a value only to toUserSeen, which starts false.
     */
    private String toUser;
    private String fromUser;
    private Boolean toUserSeen;

    /**
     * Gives all five Boolean flags a non-null start: sendNotification is true and the other four
     * are false. The setters accept null, so a caller can still clear any flag afterwards.
     */
    public Message() {
        super();
        this.displayQR = false;
        this.isGiveaway = false;
        this.sendNotification = true;
        this.needsSentViaCF = false;
        this.toUserSeen = false;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getResortLocationId() {
        return resortLocationId;
    }

    public void setResortLocationId(String resortLocationId) {
        this.resortLocationId = resortLocationId;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public Long getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(Long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(Long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getDrawable() {
        return drawable;
    }

    public String getLocalDrawable() {
        return localDrawable;
    }

    public void setLocalDrawable(String localDrawable) { this.localDrawable = localDrawable; }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public Boolean getDisplayQR() {
        return displayQR;
    }

    public void setDisplayQR(Boolean displayQR) {
        this.displayQR = displayQR;
    }

    /**
     * Returns the field as stored, so a null set through setGiveaway comes back as null, not
     * false.
     */
    public Boolean getGiveaway() { return isGiveaway; }

    public void setGiveaway(Boolean giveaway) { isGiveaway = giveaway; }

    public Boolean getSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(Boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public Boolean getNeedsSentViaCF() {
        return needsSentViaCF;
    }

    public void setNeedsSentViaCF(Boolean needsSentViaCF) {
        this.needsSentViaCF = needsSentViaCF;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) { this.formKey = formKey; }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }

    public String getStoreItemKey() {
        return storeItemKey;
    }

    public void setStoreItemKey(String storeItemKey) { this.storeItemKey = storeItemKey; }

    public String getMenuItemKey() {
        return menuItemKey;
    }

    public void setMenuItemKey(String menuItemKey) { this.menuItemKey = menuItemKey; }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public Boolean getToUserSeen() {
        return toUserSeen;
    }

    public void setToUserSeen(Boolean toUserSeen) {
        this.toUserSeen = toUserSeen;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }
}
