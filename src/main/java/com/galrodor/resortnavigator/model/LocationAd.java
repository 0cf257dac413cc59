package com.galrodor.resortnavigator.model;

/**
 * A banner shown between rows of the community selector. A click opens the community named by
 * actionKey when action is "open-location", otherwise the url. An ad whose endDate (epoch ms) has
 * passed is not shown; a missing or 0 endDate never expires.
 */
public class LocationAd {
    private String title;
    private String drawable;
    private String url;
    private String action;
    private String actionKey;
    /**
     * A Long, so a node without endDate gives null. Null and 0 both mean the ad never expires, and
     * any other value is compared with the current time in epoch ms.
     */
    private Long endDate;

    /**
     * A public no-argument constructor so the ad can be created empty and filled by its setters.
     */
    public LocationAd() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }
}
