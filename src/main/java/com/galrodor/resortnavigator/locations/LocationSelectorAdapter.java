/*
 * Fills RecyclerView rows with campground locations, showing each row's name, city and state, an
 * active or inactive label and a favorite star, plus a banner ad on rows at resource-configured
 * positions. Row taps and some ad taps go through openLocation, which picks the detail activity
 * from the business-only flag. Star taps add or remove a subscription geofence and a community
 * favorite. The shown list is the caller's own list, changed in place, while origLocations keeps
 * the unfiltered copy that filter() and the ad lookup read; updateData() refreshes both lists and
 * the device location.
 */
package com.galrodor.resortnavigator.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.detail.BusinessDetailActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.LocationAd;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.galrodor.resortnavigator.utils.StyleUtils;
import com.galrodor.resortnavigator.utils.SubscriptionGeofence;
import com.facebook.drawee.view.SimpleDraweeView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class LocationSelectorAdapter extends RecyclerView.Adapter<LocationSelectorAdapter.MyHolder> {

  private static final String TAG = "LocationSelectorAdaptor";
  private Activity mContext;
  /**
   * The caller's list itself, not a copy: filter() and updateData() clear and refill it, so the
   * caller sees those changes too.
   */
  private List<CampgroundLocation> locations;
  /**
   * Unfiltered copy taken at construction and refreshed by updateData(); filter() rebuilds
   * locations from it and ad clicks resolve IDs against it.
   */
  private List<CampgroundLocation> origLocations;
  /**
   * Origin for the per-row distance calculation; it is dereferenced on every bind, so it must be
   * non-null.
   */
  private Location mLocation;
  private SharedPreferences sharedPref;
  /**
   * Location IDs read on each bind of an active row; membership overrides the item's own favorite
   * flag.
   */
  private Set<String> mFavoriteLocations;
  /**
   * May be null or empty, in which case no row shows an ad.
   */
  private List<LocationAd> locationAds;
  /**
   * Computed once at construction, so every row gets the same text sizing for the adapter's
   * lifetime.
   */
  private Boolean extraLargeDisplay;

  /**
   * Caches the row's view lookups; holders are recycled across positions, so binding must reset
   * every visibility, listener and color it touches.
   */
  public static class MyHolder extends RecyclerView.ViewHolder {

    TextView titleTextView;
    TextView distanceTextView;
    TextView locationTextView;
    TextView activeTextView;
    ImageView imageViewFavorite;
    SimpleDraweeView adDrawee;
    SimpleDraweeView headerImage;
    RelativeLayout relativeLayout;

    MyHolder(View v) {
      super(v);

      titleTextView = v.findViewById(R.id.list_title);
      distanceTextView = v.findViewById(R.id.list_distance);
      locationTextView = v.findViewById(R.id.list_location);
      activeTextView = v.findViewById(R.id.active);
      imageViewFavorite = v.findViewById(R.id.imageview_favorite);
      adDrawee = v.findViewById(R.id.ad_drawee);
      headerImage = v.findViewById(R.id.location_header);
      relativeLayout = v.findViewById(R.id.location);
    }
  }

  LocationSelectorAdapter(Context context, List<CampgroundLocation> locations, Location mLocation, List<LocationAd> locationAds, Set<String> mFavoriteLocations) {

    // The cast throws ClassCastException unless the context is an Activity, which the
    // startActivity calls below rely on.
    this.mContext = (Activity) context;
    this.locations = locations;
    this.mFavoriteLocations = mFavoriteLocations;
    // Separate copy so that filtering the shown list never loses the items it hides.
    this.origLocations = new ArrayList<>();
    this.origLocations.addAll(locations);
    this.mLocation = mLocation;
    sharedPref = context.getSharedPreferences(
        "resort_navigator",
        Context.MODE_PRIVATE);
    this.locationAds = locationAds;
    extraLargeDisplay = StyleUtils.checkExtraLargeDisplay(mContext);


  }

  @Override
  public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
      .inflate(R.layout.list_item_campground_locations, parent, false);
    return new MyHolder(view);
  }

  @Override
  public void onBindViewHolder(final MyHolder holder, int position) {

    // Both resources must parse as integers, or parseInt throws NumberFormatException; an interval
    // of 0 makes the modulo below throw ArithmeticException.
    int adInterval = Integer.parseInt(mContext.getString(R.string.num_resorts_between_ads));
    int adStartPosition = Integer.parseInt(mContext.getString(R.string.ad_starting_position));
    //Only show ad if enabled through resources and ads exist
    if (locationAds != null && (locationAds.size() > 0 && position % adInterval == adStartPosition)) {
      //cycle through the ads in order
      int adPosition = (int) Math.floor(position / adInterval);
      // With interval 5, start 2 and three ads, rows 2, 7, 12 and 17 give 0, 1, 2 and 3, and 3 % 3
      // wraps row 17 back to the first ad; a start position not below the interval never matches.
      adPosition = adPosition % locationAds.size();
      final LocationAd selectedAd = locationAds.get(adPosition);
      //collect data for local scope
      Uri uri = Uri.parse(selectedAd.getDrawable());
      String adUrlString = selectedAd.getUrl();
      final String adTitle = selectedAd.getTitle();
      //Load ad into view
      final SimpleDraweeView adDrawee = holder.adDrawee;
      adDrawee.setImageURI(uri);
      adDrawee.setVisibility(View.VISIBLE);
      // Logged on every bind, so scrolling a row back into view logs another view event.
      FirebaseUtils.logViewItemEvent("banner_ad", adTitle, mContext, null);
      //PERFORM ACTION on click based on data
      adDrawee.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // When the action differs or the ID is not in origLocations, control falls through to
          // the URL handling.
          if (selectedAd.getAction() != null && selectedAd.getAction().equals("open-location")) {
            FirebaseUtils.logViewItemEvent("banner_ad_click", adTitle, mContext, null);
            //load resort by selectedAd's ActionKey
            CampgroundLocation campgroundLocation = getLocationByID(selectedAd.getActionKey());
            if (campgroundLocation != null) {
              openLocation(campgroundLocation);
              return;
            }
          }
          if (adUrlString != null && !adUrlString.equals("")) {
            try {
              // The URL object only checks the string's form; a malformed string logs an attempt
              // instead of a click, and the intent itself uses Uri.parse.
              URL url = new URL(adUrlString);
              FirebaseUtils.logViewItemEvent("banner_ad_click", adTitle, mContext, null);
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrlString));
              mContext.startActivity(intent);
            } catch (MalformedURLException e) {
              FirebaseUtils.logViewItemEvent("banner_ad_attempt", adTitle, mContext, null);
              e.printStackTrace();
            }
          } else {
            FirebaseUtils.logViewItemEvent("banner_ad_attempt", adTitle, mContext, null);
          }
        }
      });
    } else {
      // Hides an ad left on a recycled holder.
      holder.adDrawee.setVisibility(View.GONE);
    }

    //create variable for final to allow usage with onClickListener
    final CampgroundLocation currentItem = locations.get(position);
    holder.titleTextView.setText(currentItem.getName());

    // Whether the header shows depends on the inflated layout; this adapter never changes its
    // visibility.
    if (holder.headerImage.getVisibility() == View.VISIBLE) {
      ResortNavigatorUtils.setLocalOrRemoteDrawable(holder.headerImage, mContext, currentItem.getLocalDrawable(), currentItem.getDrawable(), false);

    }

    if (extraLargeDisplay) {
      holder.titleTextView.setTextSize(40);
      holder.locationTextView.setTextSize(26);
    }

    float[] distances = new float[3];
    // distanceBetween writes the distance in meters to distances[0] and the bearings to [1] and
    // [2].
    Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), currentItem.getLatitude(), currentItem.getLongitude(), distances);
    holder.locationTextView.setText(currentItem.getCity() + ", " + currentItem.getState());

    if (currentItem.getBusinessOnly()) {
      // INVISIBLE keeps the star's space so that business-only rows line up with the others.
      holder.imageViewFavorite.setVisibility(View.INVISIBLE);
    } else {
      holder.imageViewFavorite.setVisibility(View.VISIBLE);
      holder.imageViewFavorite.setImageResource(R.drawable.ic_star_white_24dp);
      if (currentItem.getFavorite()) {
        holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.app_colorAccent), android.graphics.PorterDuff.Mode.SRC_ATOP);
      } else {
        holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.greyed_out), android.graphics.PorterDuff.Mode.SRC_ATOP);
      }
    }
    // For active rows, the membership check below overrides the coloring just applied from the
    // item's own flag.
    if (currentItem.getActive()) {
      holder.activeTextView.setText(null);
      //create click listener
      holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openLocation(currentItem);
        }
      });
      if (mFavoriteLocations.contains(currentItem.getID())) {
        currentItem.setFavorite(true);
        holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.app_colorAccent), android.graphics.PorterDuff.Mode.SRC_ATOP);
      } else {
        currentItem.setFavorite(false);
        holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.greyed_out), android.graphics.PorterDuff.Mode.SRC_ATOP);
      }
      //favorite
      holder.imageViewFavorite.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            SubscriptionGeofence subscriptionGeofence = new SubscriptionGeofence("GeoFence");
            String toastMessage;
            // Toggles on the item's current flag; removing a favorite also clears the stored
            // currentLocationJson preference.
            if (currentItem.getFavorite()) {
              //remove favorite
              subscriptionGeofence.removeSubscriptionGeofence(currentItem, mContext);
              //remove current subscription location preferences
              sharedPref.edit().putString("currentLocationJson", null).apply();
              //reflect changes in the ui
              holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.greyed_out), android.graphics.PorterDuff.Mode.SRC_ATOP);
              toastMessage = mContext.getString(R.string.toast_remove_favorite_resort);
              FirebaseUtils.setCommunityFavorite(mContext,currentItem.getID(),false,currentItem);
              currentItem.setFavorite(false);

            } else {
              //add favorite
              subscriptionGeofence.buildSubscriptionGeofence(currentItem, mContext);
              holder.imageViewFavorite.setColorFilter(ContextCompat.getColor(mContext, R.color.app_colorAccent), android.graphics.PorterDuff.Mode.SRC_ATOP);
              toastMessage = mContext.getString(R.string.toast_add_favorite_resort);
              FirebaseUtils.setCommunityFavorite(mContext,currentItem.getID(),true,currentItem);
              currentItem.setFavorite(true);
            }
            Toast.makeText(mContext, toastMessage, Toast.LENGTH_LONG).show();
          }
        }
      );

    } else {
      holder.activeTextView.setText(R.string.location_inactive);
      // Inactive rows get no click listeners, so a recycled holder cannot open or favorite the
      // location it used to show.
      holder.relativeLayout.setOnClickListener(null);
      holder.imageViewFavorite.setOnClickListener(null);
    }
  }

  //get Location by ID, return null if not found
  private CampgroundLocation getLocationByID(String cLocationId) {
    for (CampgroundLocation origLocation : origLocations) {
      if (origLocation.getID().equals(cLocationId)) {
        return origLocation;
      }
    }
    return null;
  }

  private void openLocation(CampgroundLocation currentItem) {
    Intent intent;
    // A null business-only flag counts as false and opens GridMenuActivity.
    if (currentItem.getBusinessOnly() != null && currentItem.getBusinessOnly()) {
      intent = new Intent(mContext, BusinessDetailActivity.class);
    } else {
      intent = new Intent(mContext, GridMenuActivity.class);
    }
    //load selected item from firebase
    FirebaseUtils.loadSelectedCampgroundParams(currentItem, mContext);
    //Log View Item
    FirebaseUtils.logViewItemEvent("open_location", currentItem.getID(), mContext, currentItem.getID());
    intent.putExtra("currentLocationParcel", currentItem);
    mContext.startActivity(intent);
  }


  @Override
  public int getItemCount() {
    return locations.size();
  }

  /**
   * Drops any active filter; newLocations must not be the list passed to the constructor, because
   * that list is cleared before the copy.
   */
  void updateData(List<CampgroundLocation> newLocations, Location mLocation) {
    locations.clear();
    locations.addAll(newLocations);
    origLocations.clear();
    origLocations.addAll(newLocations);
    this.mLocation = mLocation;
    notifyDataSetChanged();
  }

  /**
   * Only the location fields are lowercased, so the query must already be lowercase: "lake"
   * matches the city "Lake George" but "Lake" matches nothing. An empty query restores every
   * location, and a null query throws.
   */
  void filter(String query) {
    //clear locations to build new query
    locations.clear();
    if (query.length() == 0) {
      //query is empty
      locations.addAll(origLocations);
    } else {
      //query search, name, city, and state
      for (CampgroundLocation cLocation : origLocations) {
        if ((cLocation.getName() != null && cLocation.getName().toLowerCase(Locale.getDefault()).contains(query)) ||
            (cLocation.getCity() != null && cLocation.getCity().toLowerCase(Locale.getDefault()).contains(query)) ||
            (cLocation.getState() != null && cLocation.getState().toLowerCase(Locale.getDefault()).contains(query))) {
          locations.add(cLocation);
        }
      }
    }
    //make sure to update locations
    notifyDataSetChanged();
  }
}
