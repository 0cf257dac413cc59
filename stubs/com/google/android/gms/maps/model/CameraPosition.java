package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's camera position: the point at the centre of the map and the zoom.
 */
public final class CameraPosition {
    public final LatLng target;
    /**
     * Has no tilt or bearing.
     */
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
