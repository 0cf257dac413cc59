package com.google.android.gms.location;

/**
 * Stand-in for Play services' geofence value made by Geofence.Builder (and read back from a
 * transition intent, where only the request id travels).
 */
final class CircularGeofence implements Geofence {
    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final int mTransitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        mRequestId = requestId;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mTransitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public float getRadius() {
        return mRadius;
    }

    @Override
    public int getTransitionTypes() {
        return mTransitionTypes;
    }

    @Override
    public String toString() {
        return "Geofence[" + mRequestId + " (" + mLatitude + "," + mLongitude + ") r=" + mRadius
                + " transitions=" + mTransitionTypes + "]";
    }
}
