package com.galrodor.resortnavigator.model;

/**
 * A row of the searchable map listing. The key names the map's node under
 * searchablemap-detail, which the map screen opens as its item detail path.
 */
public class SearchableMapList {
    private String title;
    /**
     * Names the map's node under searchablemap-detail, which the map screen opens as its item
     * detail path.
     */
    private String key;

    public SearchableMapList() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
