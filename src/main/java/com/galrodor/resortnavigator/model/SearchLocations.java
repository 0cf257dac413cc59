/*
 * Holds a location entry and keeps a normalized match key beside three of its raw values. Setting
 * title, uniqueId or searchStrings also stores a lowered copy, lower-cased with the default locale
 * and with all whitespace removed. The lowered setters overwrite those copies directly, so
 * whichever setter runs last decides what a copy holds.
 */
package com.galrodor.resortnavigator.model;

import java.util.ArrayList;
import java.util.List;

public class SearchLocations {
    private String loweredTitle;
    private String loweredUniqueId;
    private List<String> loweredSearchStrings;
    private String title;
    private String key;
    private String svg;
    private String uniqueId;
    private Boolean isSite;
    private List<String> searchStrings;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Example: "Site 12 A" becomes "site12a"; a null title leaves loweredTitle null.
        loweredTitle = title == null
                ? null : title.toLowerCase().replaceAll("\\s+","");
        this.title = title;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        loweredUniqueId = uniqueId == null
                ? null : uniqueId.toLowerCase().replaceAll("\\s+","");
        this.uniqueId = uniqueId;
    }

    public Boolean getIsSite() {
        return isSite;
    }

    public void setIsSite(Boolean site) {
        isSite = site;
    }

    public List<String> getSearchStrings() {
        return searchStrings;
    }

    public void setSearchStrings(List<String> searchStrings) {
        // A null list yields an empty loweredSearchStrings rather than null, while searchStrings
        // itself stays null. Each element must be non-null, because toLowerCase is called on it.
        loweredSearchStrings = new ArrayList<>();
        if(searchStrings != null) {
            for(String searchString : searchStrings) {
                loweredSearchStrings.add(searchString.toLowerCase().replaceAll("\\s+",""));
            }
        }
        this.searchStrings = searchStrings;
    }

    public String getLoweredTitle() {
        return loweredTitle;
    }

    /**
     * Stores the given value with no check against title, so the two can disagree afterwards.
     */
    public void setLoweredTitle(String loweredTitle) {
        this.loweredTitle = loweredTitle;
    }

    public String getLoweredUniqueId() {
        return loweredUniqueId;
    }

    public void setLoweredUniqueId(String loweredUniqueId) {
        this.loweredUniqueId = loweredUniqueId;
    }

    public List<String> getLoweredSearchStrings() {
        return loweredSearchStrings;
    }

    public void setLoweredSearchStrings(List<String> loweredSearchStrings) {
        this.loweredSearchStrings = loweredSearchStrings;
    }
}
