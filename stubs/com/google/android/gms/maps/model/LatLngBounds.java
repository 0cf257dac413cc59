package com.google.android.gms.maps.model;

import androidx.annotation.NonNull;

/**
 * Stand-in for the Maps SDK's lat/lng rectangle: south-west and north-east corners; when the
 * west longitude is greater than the east one the rectangle crosses the 180th meridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(@NonNull LatLng southwest, @NonNull LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(@NonNull LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    /** The midpoint of the latitudes and of the longitude span. */
    public LatLng getCenter() {
        double west = southwest.longitude;
        double east = northeast.longitude;
        double lngSpan = east >= west ? east - west : east + 360 - west;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, west + lngSpan / 2);
    }

    private static boolean containsLongitude(double west, double east, double longitude) {
        if (west <= east) {
            return longitude >= west && longitude <= east;
        }
        return longitude >= west || longitude <= east;
    }

    // Degrees east from one longitude to another, in [0, 360).
    private static double eastwardDistance(double from, double to) {
        double distance = (to - from) % 360;
        return distance < 0 ? distance + 360 : distance;
    }

    /**
     * Builds the smallest bounds holding every included point (going the shorter way round when
     * a point could extend the longitudes either east or west).
     */
    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.NaN;
        private double mEast = Double.NaN;

        public Builder include(@NonNull LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(mWest)) {
                mWest = lng;
                mEast = lng;
            } else if (!containsLongitude(mWest, mEast, lng)) {
                // Extending west to the point, or east to it: keep the narrower result.
                if (eastwardDistance(lng, mWest) < eastwardDistance(mEast, lng)) {
                    mWest = lng;
                } else {
                    mEast = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(mWest)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
