package com.galrodor.resortnavigator.model;

/**
 * Root of the content models: an id, a title, a description and a remote and a bundled image.
 * The fields are package-private so the Parcelable subclasses can read and write them directly.
 * Firebase and FirebaseUI build it through the public no-argument constructor, so a listing node
 * that only holds ids can be read as plain Base rows.
 */
public class Base {
    /**
     * These fields are not public, so the database keys come from the getter and setter names.
     * Renaming an accessor renames the key it reads and writes.
     */
    String id;
    String title;
    String description;
    String drawable;
    String localDrawable;

    public Base() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getLocalDrawable() {
        return localDrawable;
    }

    public void setLocalDrawable(String localDrawable) {
        this.localDrawable = localDrawable;
    }
}
