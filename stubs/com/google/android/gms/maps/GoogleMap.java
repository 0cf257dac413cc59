package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Maps SDK's map object: a renderer stand-in that keeps its markers, camera
 * position, info-window adapter, click listener and my-location setting instead of drawing them.
 * Camera moves are worked out for real (Web Mercator, 256 dp tiles) against the map view's size.
 */
public class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    /**
     * Supplies the views of marker info windows: getInfoWindow for the whole window, or null to
     * keep the default frame and take its contents from getInfoContents (null for the default).
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final SupportMapFragment mFragment;
    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private boolean mMyLocationEnabled;

    GoogleMap(SupportMapFragment fragment, Context context) {
        mFragment = fragment;
        mContext = context;
    }

    /** Removes every marker. */
    public void clear() {
        mMarkers.clear();
    }

    public Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void moveCamera(@NonNull CameraUpdate update) {
        if (update.mBounds == null) {
            mCameraPosition = CameraPosition.fromLatLngZoom(update.mTarget,
                    Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom)));
        } else {
            mCameraPosition = fitBounds(update.mBounds, update.mPadding);
        }
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /**
     * Shows the device's location layer; needs a location permission, as on a device.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Test hook: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** Test hook: the adapter set with setInfoWindowAdapter. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    /** Test hook: the listener set with setOnInfoWindowClickListener. */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return mOnInfoWindowClickListener;
    }

    /**
     * The camera that shows the whole bounds inside the map less the padding: centred on the
     * bounds in Mercator space, at the largest zoom at which both spans fit.
     */
    private CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // For bounds moved before layout the Maps SDK throws IllegalStateException; this stub
        // falls back to the screen size.
        View view = mFragment.getView();
        // Before layout the map has no size yet; it fills the screen once laid out.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        double tile = 256 * metrics.density;
        double usableWidth = Math.max(1, width - 2 * padding);
        double usableHeight = Math.max(1, height - 2 * padding);

        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east + 360 - west;
        double northY = mercatorY(bounds.northeast.latitude);
        double southY = mercatorY(bounds.southwest.latitude);

        double zoom = MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, log2(usableWidth / tile / (lngSpan / 360)));
        }
        if (northY > southY) {
            zoom = Math.min(zoom, log2(usableHeight / tile / ((northY - southY) / (2 * Math.PI))));
        }
        zoom = Math.max(MIN_ZOOM, zoom);

        double centerLat = Math.toDegrees(2 * Math.atan(Math.exp((northY + southY) / 2)) - Math.PI / 2);
        return CameraPosition.fromLatLngZoom(new LatLng(centerLat, bounds.getCenter().longitude), (float) zoom);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
