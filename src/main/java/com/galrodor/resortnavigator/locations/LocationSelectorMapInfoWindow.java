/*
 * Supplies the content view for a Google Maps marker's info window, built from the
 * CampgroundLocation stored as the marker's tag. The view shows the name, city and state, and a
 * button labeled by the business-only flag and tinted with the location's background color.
 * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for the
 * inside.
 */
package com.galrodor.resortnavigator.locations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class LocationSelectorMapInfoWindow implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public LocationSelectorMapInfoWindow(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The context must be an Activity for its layout inflater; the cast throws otherwise.
        Activity activity = (Activity) context;
        View infoWindow = activity.getLayoutInflater().inflate(R.layout.infowindow_location,
                null);


        TextView name = (TextView)infoWindow.findViewById(R.id.name);
        TextView details = (TextView)infoWindow.findViewById(R.id.details);
        Button detailButton = (Button)infoWindow.findViewById(R.id.detail_button);

        CampgroundLocation cLoc = (CampgroundLocation) marker.getTag();
        // An untagged marker returns null, so the map falls back to its default contents.
        if (cLoc == null) {
            return null;
        }
        // Must be a color string such as #RRGGBB; unparseable values throw
        // IllegalArgumentException.
        int primaryStyle = Color.parseColor(cLoc.getColorBackground());

        if (cLoc.getBusinessOnly()) {
            detailButton.setText(context.getString(R.string.park_detail));
        } else {
            detailButton.setText(context.getString(R.string.enter_park));
        }

        // The cast requires the layout to give the button a StateListDrawable background.
        StateListDrawable drawable = (StateListDrawable) detailButton.getBackground();
        drawable.setColorFilter(primaryStyle, PorterDuff.Mode.SRC_ATOP);
        name.setText(cLoc.getName());
        details.setText(cLoc.getCity() + ", " + cLoc.getState());

        return infoWindow;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
