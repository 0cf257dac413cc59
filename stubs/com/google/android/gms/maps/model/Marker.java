package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker on the map: its position, title and the app's tag object.
 */
public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private Object mTag;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }
}
