/*
 * Immutable point: the constructor clamps latitude and wraps longitude, so LatLng(0, 190) equals
 * LatLng(0, -170).
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's point: latitude clamped to [-90, 90] and longitude wrapped into
 * [-180, 180) degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = wrapLongitude(longitude);
    }

    static double wrapLongitude(double longitude) {
        if (longitude >= -180 && longitude < 180) {
            return longitude;
        }
        double wrapped = (longitude + 180) % 360;
        if (wrapped < 0) {
            wrapped += 360;
        }
        return wrapped - 180;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
