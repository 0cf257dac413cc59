package com.galrodor.resortnavigator.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

/**
 * A map image with searchable places on it. The node's drawable and localDrawable are read
 * straight from the snapshot by the map screen; androidScrim is a "#AARRGGBB" colour laid over
 * the image, and displaySearch shows the matches in the search drop-down.
 */
@IgnoreExtraProperties
public class SearchableMap {
    private String title;
    /**
     * May be null when the map lists no places.
     */
    private List<SearchLocations> locations;
    /**
     * For example "#80000000" lays half-transparent black over the image.
     */
    private String androidScrim;
    /**
     * Defaults to false, so matches stay out of the drop-down unless the node turns this on.
     */
    private boolean displaySearch;

    public SearchableMap() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<SearchLocations> getLocations() {
        return locations;
    }

    public void setLocations(List<SearchLocations> locations) {
        this.locations = locations;
    }

    public String getAndroidScrim() {
        return androidScrim;
    }

    public void setAndroidScrim(String androidScrim) {
        this.androidScrim = androidScrim;
    }

    public boolean isDisplaySearch() {
        return displaySearch;
    }

    public void setDisplaySearch(boolean displaySearch) {
        this.displaySearch = displaySearch;
    }
}
