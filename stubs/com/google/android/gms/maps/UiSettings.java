package com.google.android.gms.maps;

/**
 * Stand-in for the Maps SDK's map controls settings; the settings are kept, nothing is drawn.
 */
public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
