package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.ItemDetailActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.activity.BookingWebActivity;
import com.galrodor.resortnavigator.business.BusinessListingActivity;
import com.galrodor.resortnavigator.contactinfo.ContactInfoActivity;
import com.galrodor.resortnavigator.delivery.CampsiteDeliveryActivity;
import com.galrodor.resortnavigator.detail.BookingDetailActivity;
import com.galrodor.resortnavigator.detail.BusinessDetailActivity;
import com.galrodor.resortnavigator.detail.ReservationDetailActivity;
import com.galrodor.resortnavigator.dining.DiningActivity;
import com.galrodor.resortnavigator.events.AgendaActivity;
import com.galrodor.resortnavigator.events.EventDetailActivity;
import com.galrodor.resortnavigator.events.EventsActivity;
import com.galrodor.resortnavigator.forms.CustomFormActivity;
import com.galrodor.resortnavigator.forms.NotificationFormActivity;
import com.galrodor.resortnavigator.hunts.ScavengerHuntActivity;
import com.galrodor.resortnavigator.maps.MapsActivity;
import com.galrodor.resortnavigator.maps.SearchableMapActivity;
import com.galrodor.resortnavigator.maps.SearchableMapListingActivity;
import com.galrodor.resortnavigator.menu.GridMenuActivity;
import com.galrodor.resortnavigator.messages.MessagesActivity;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.DetailButton;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.LocationAd;
import com.galrodor.resortnavigator.recreation.RecreationActivity;
import com.galrodor.resortnavigator.regulations.RegulationsActivity;
import com.galrodor.resortnavigator.reservations.ReservationsActivity;
import com.galrodor.resortnavigator.rewards.RedeemScanActivity;
import com.galrodor.resortnavigator.rewards.RewardScanBaseActivity;
import com.galrodor.resortnavigator.rewards.RewardsDetailActivity;
import com.galrodor.resortnavigator.services.ServicesActivity;
import com.galrodor.resortnavigator.simple.SimpleActivity;
import com.galrodor.resortnavigator.store.CartListingActivity;
import com.galrodor.resortnavigator.store.OrderHistoryActivity;
import com.galrodor.resortnavigator.store.StoreListingActivity;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: the intents behind menu items, detail buttons, bookings
 * and agenda rows, images, ads, call buttons, QR codes and the stored current community.
 */
public class ResortNavigatorUtils {

    private static final String TAG = "ResortNavigatorUtils";

    /**
     * The intent for an action named by the data: a detail button's action, a booking's
     * postBookingAction, an agenda row's type or an ad's action. The key is the action's argument.
     * <ul>
     * <li>"acuityBooking": BookingDetailActivity, "itemKey" = the Acuity booking id.</li>
     * <li>"booking": BookingWebActivity, "bookingKey" = the key under &lt;loc&gt;/bookings.</li>
     * <li>"store": StoreListingActivity, "storeItemKey" = the store item key.</li>
     * <li>"form": CustomFormActivity, "formId" = the form key.</li>
     * <li>"event": EventDetailActivity, "EVENT_URL" = the event path under &lt;loc&gt;, e.g.
     * "events-local/1561993200000".</li>
     * <li>"business": BusinessDetailActivity, "itemDetailPath" = the business path under &lt;loc&gt;.</li>
     * <li>"reservation": detail.ReservationDetailActivity, "itemDetailPath" = the path under
     * &lt;loc&gt;.</li>
     * <li>"searchablemap": SearchableMapActivity, "mapKey" = the map under
     * &lt;loc&gt;/searchablemap-detail.</li>
     * <li>"hunt": ScavengerHuntActivity, "itemKey" = a hunt key, or "hunts" / "hunts-admin" for the
     * lists.</li>
     * <li>"simple": SimpleActivity, "menuId" = the list under &lt;loc&gt;.</li>
     * <li>"messages": MessagesActivity, "menuId" = the node under &lt;loc&gt;.</li>
     * <li>"menu": GridMenuActivity, "gridDbContext" = the menu under &lt;loc&gt;.</li>
     * <li>"url": ACTION_VIEW of the key. "phone": ACTION_DIAL of the key.</li>
     * </ul>
     * Any other action gives null.
     */
    public static Intent getActionIntent(String action, String key, Context context) {
        Intent intent;
        // A null action is switched as "" so it reaches default and gives null. Switching on a
        // null string would throw a NullPointerException.
        switch (action == null ? "" : action) {
            case "acuityBooking":
                intent = new Intent(context, BookingDetailActivity.class);
                intent.putExtra("itemKey", key);
                break;
            case "booking":
                intent = new Intent(context, BookingWebActivity.class);
                intent.putExtra("bookingKey", key);
                break;
            case "store":
                intent = new Intent(context, StoreListingActivity.class);
                intent.putExtra("storeItemKey", key);
                break;
            case "form":
                intent = new Intent(context, CustomFormActivity.class);
                intent.putExtra("formId", key);
                break;
            case "event":
                intent = new Intent(context, EventDetailActivity.class);
                intent.putExtra("EVENT_URL", key);
                break;
            case "business":
                intent = new Intent(context, BusinessDetailActivity.class);
                intent.putExtra("itemDetailPath", key);
                break;
            case "reservation":
                intent = new Intent(context, ReservationDetailActivity.class);
                intent.putExtra("itemDetailPath", key);
                break;
            case "searchablemap":
                intent = new Intent(context, SearchableMapActivity.class);
                intent.putExtra("mapKey", key);
                break;
            case "hunt":
                intent = new Intent(context, ScavengerHuntActivity.class);
                intent.putExtra("itemKey", key);
                break;
            case "simple":
                intent = new Intent(context, SimpleActivity.class);
                intent.putExtra("menuId", key);
                break;
            case "messages":
                intent = new Intent(context, MessagesActivity.class);
                intent.putExtra("menuId", key);
                break;
            case "menu":
                intent = new Intent(context, GridMenuActivity.class);
                intent.putExtra("gridDbContext", key);
                break;
            case "url":
                // The key is parsed as it stands, so it must carry its own scheme.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(key));
                break;
            case "phone":
                // ACTION_DIAL only fills in the dialer and places no call, so no call permission
                // is needed.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + key));
                break;
            default:
                StyleUtils.debugText(TAG + " unknown action", action);
                return null;
        }
        return intent;
    }

    /**
     * The same actions as {@link #getActionIntent(String, String, Context)}, for an item type and
     * its path under &lt;loc&gt; ("business", "reservation", "event", ...).
     */
    public static Intent getActionIntent(String type, Context context, String itemDetailPath) {
        return getActionIntent(type, itemDetailPath, context);
    }

    /**
     * A detail button's action; "searchablemap" also gets the button's "actionParams" (the
     * locations to highlight, or one value-less parameter holding the search text).
     */
    public static Intent getActionIntent(String action, String key, Context context,
                                         ArrayList<DetailButton.DetailActionParams> actionParams) {
        Intent intent = getActionIntent(action, key, context);
        // Only "searchablemap" receives actionParams. Every other action ignores them even when
        // they are given.
        if (intent != null && actionParams != null && "searchablemap".equals(action)) {
            intent.putParcelableArrayListExtra("actionParams", actionParams);
        }
        return intent;
    }

    /**
     * A detail button's action on a screen tied to a time, such as an event: a non-zero dateTime
     * (epoch ms) is passed on as "dateTime".
     */
    public static Intent getActionIntent(String action, String key, Context context, long dateTime,
                                         ArrayList<DetailButton.DetailActionParams> actionParams) {
        Intent intent = getActionIntent(action, key, context, actionParams);
        // A dateTime of 0 means "no time", so the extra is left out. Receivers must read a missing
        // extra as no time.
        if (intent != null && dateTime != 0) {
            intent.putExtra("dateTime", dateTime);
        }
        return intent;
    }

    /**
     * Opens the main-menu item of the community whose uniqueId (or id) is menuItemKey, as a tap on
     * it in the grid would. The items are read once from &lt;app_db&gt;/location-data/&lt;id&gt;/main-menu.
     */
    public static void openMainMenuItem(final Activity activity, final String menuItemKey,
                                        final CampgroundLocation location) {
        // With no location, or one with an empty id, the stored current community is read instead.
        DatabaseReference locationRef = location != null && !TextUtils.isEmpty(location.getID())
                ? FirebaseUtils.getDatabaseLocationRefWithID(activity, location.getID())
                : FirebaseUtils.getDatabaseLocationRef(activity);
        // The items are read once, so later changes to the menu are not followed.
        locationRef.child("main-menu").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    GridMenuItem item = ds.getValue(GridMenuItem.class);
                    // The first child matching either uniqueId or id wins, in the database's child
                    // order.
                    if (item != null && menuItemKey != null
                            && (menuItemKey.equals(item.getUniqueId()) || menuItemKey.equals(item.getId()))) {
                        // Goes through the item overload, so a "menu" item makes a second read for
                        // its sub-items.
                        openMainMenuItem(activity, item, location);
                        return;
                    }
                }
                StyleUtils.debugText(TAG + " no menu item", menuItemKey);
            }

            // A failed read is ignored, so nothing opens and nothing is shown.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Opens a menu item. A "menu" item (a sub-menu) first reads its items from
     * &lt;loc&gt;/&lt;dbContext&gt; and opens GridMenuActivity with "gridMenuItem", the authorised
     * items as "menuItems" and "drawerMenuEnabled" = false; the other types are started at once
     * (see {@link #getMenuItemIntent}).
     */
    public static void openMainMenuItem(final Activity activity, final GridMenuItem item,
                                        final CampgroundLocation location) {
        if ("menu".equals(item.getType())) {
            // Without a dbContext, the item's id names the node of its sub-items.
            String dbContext = item.getDbContext() != null ? item.getDbContext() : item.getId();
            FirebaseUtils.getDatabaseLocationRef(activity).child(dbContext)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            ArrayList<GridMenuItem> menuItems = new ArrayList<>();
                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                GridMenuItem subItem = ds.getValue(GridMenuItem.class);
                                // Null children and items whose auth flags are not set are left
                                // out of the sub-menu.
                                if (subItem != null && isAuthorized(subItem.getAuth(), activity)) {
                                    menuItems.add(subItem);
                                }
                            }
                            Intent intent = new Intent(activity, GridMenuActivity.class);
                            intent.putExtra("gridMenuItem", item);
                            intent.putParcelableArrayListExtra("menuItems", menuItems);
                            intent.putExtra("drawerMenuEnabled", false);
                            // "currentLocationParcel" is added only for a known community.
                            if (location != null) {
                                intent.putExtra("currentLocationParcel", location);
                            }
                            activity.startActivity(intent);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
            // Returning here keeps the sub-menu from also reaching getMenuItemIntent, whose "menu"
            // case starts GridMenuActivity without "menuItems".
            return;
        }

        Intent intent = getMenuItemIntent(activity, item, location);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            StyleUtils.debugText(TAG + " unknown menu item type", item.getType());
        }
    }

    /**
     * The screen for a menu item's type. Every intent but "orders", "url", "phone" and
     * "hunt-grading" carries the item as "gridMenuItem" (the screens read its name, dbContext, id
     * and uniqueId from it); each also gets "menuName" = the item's name, "itemTabs" = its tabs when
     * it has any, and "requiresLogin" = true when the item requires a login.
     * <ul>
     * <li>"events": EventsActivity. "messages": MessagesActivity (node = id).</li>
     * <li>"maps": MapsActivity (the resort and local maps).</li>
     * <li>"searchablemap": SearchableMapActivity (dbContext = the map).
     * "searchablemap-listing": SearchableMapListingActivity.</li>
     * <li>"business-listing": BusinessListingActivity. "business-detail": BusinessDetailActivity
     * (path dbContext/uniqueId).</li>
     * <li>"dining": DiningActivity. "recreation": RecreationActivity. "services":
     * ServicesActivity.</li>
     * <li>"simple": SimpleActivity (dbContext or id = the list). "regulations":
     * RegulationsActivity.</li>
     * <li>"reservations": ReservationsActivity. "reservation-detail":
     * detail.ReservationDetailActivity (path dbContext/uniqueId).</li>
     * <li>"contacts": ContactInfoActivity.</li>
     * <li>"store" (the list at uniqueId) and "store-detail" (the store item uniqueId):
     * StoreListingActivity. "cart": CartListingActivity.</li>
     * <li>"orders": OrderHistoryActivity, the user's own orders (no "gridMenuItem").
     * "orders-admin": OrderHistoryActivity with "gridMenuItem", the staff completion list.</li>
     * <li>"deliveries": CampsiteDeliveryActivity.</li>
     * <li>"hunts": ScavengerHuntActivity; uniqueId "hunts" lists the hunts, "hunts-admin" the
     * grading list, any other uniqueId opens that hunt. "hunt-grading": ScavengerHuntActivity with
     * "itemKey" = "hunts-admin".</li>
     * <li>"rewards": RewardsDetailActivity (the user's QR code and points). "scan-earn":
     * RewardScanBaseActivity (reward type = uniqueId). "scan-redeem": RedeemScanActivity. (Event
     * scanning opens from an event, which it needs.)</li>
     * <li>"notification-form": NotificationFormActivity. "form": CustomFormActivity, "formId" =
     * uniqueId (or id).</li>
     * <li>"item-detail": ItemDetailActivity with "currentLocationParcel" = the community, its own
     * detail page.</li>
     * <li>"booking": BookingWebActivity, "bookingKey" = uniqueId.</li>
     * <li>"agenda": AgendaActivity.</li>
     * <li>"menu": GridMenuActivity, a sub-menu (see {@link #openMainMenuItem(Activity,
     * GridMenuItem, CampgroundLocation)}).</li>
     * <li>"url": ACTION_VIEW of uniqueId. "phone": ACTION_DIAL of uniqueId.</li>
     * </ul>
     * Any other type gives null.
     */
    private static Intent getMenuItemIntent(Context context, GridMenuItem item, CampgroundLocation location) {
        Class<?> target;
        // putItem is true for every type except "orders" and "hunt-grading", which clear it.
        boolean putItem = true;
        // Cases that need extras build the intent themselves. The rest leave it null, and it is
        // made from target after the switch.
        Intent intent = null;
        // A null type is switched as "" and falls to default, giving null.
        switch (item.getType() == null ? "" : item.getType()) {
            case "events":
                target = EventsActivity.class;
                break;
            case "messages":
                target = MessagesActivity.class;
                break;
            case "maps":
                target = MapsActivity.class;
                break;
            case "searchablemap":
                target = SearchableMapActivity.class;
                break;
            case "searchablemap-listing":
                target = SearchableMapListingActivity.class;
                break;
            case "business-listing":
                target = BusinessListingActivity.class;
                break;
            case "business-detail":
                target = BusinessDetailActivity.class;
                break;
            case "dining":
                target = DiningActivity.class;
                break;
            case "recreation":
                target = RecreationActivity.class;
                break;
            case "services":
                target = ServicesActivity.class;
                break;
            case "simple":
                target = SimpleActivity.class;
                break;
            case "regulations":
                target = RegulationsActivity.class;
                break;
            case "reservations":
                target = ReservationsActivity.class;
                break;
            case "reservation-detail":
                target = ReservationDetailActivity.class;
                break;
            case "contacts":
                target = ContactInfoActivity.class;
                break;
            case "store":
            case "store-detail":
                target = StoreListingActivity.class;
                break;
            case "cart":
                target = CartListingActivity.class;
                break;
            case "orders":
                // the staff list is chosen by the presence of the item
                target = OrderHistoryActivity.class;
                putItem = false;
                break;
            case "orders-admin":
                target = OrderHistoryActivity.class;
                break;
            case "deliveries":
                target = CampsiteDeliveryActivity.class;
                break;
            case "hunts":
                target = ScavengerHuntActivity.class;
                break;
            case "hunt-grading":
                target = ScavengerHuntActivity.class;
                putItem = false;
                intent = new Intent(context, target);
                intent.putExtra("itemKey", "hunts-admin");
                break;
            case "rewards":
                target = RewardsDetailActivity.class;
                break;
            case "scan-earn":
                target = RewardScanBaseActivity.class;
                break;
            case "scan-redeem":
                target = RedeemScanActivity.class;
                break;
            case "notification-form":
                target = NotificationFormActivity.class;
                break;
            case "form":
                target = CustomFormActivity.class;
                intent = new Intent(context, target);
                // formId falls back to the item's id when uniqueId is null.
                intent.putExtra("formId", item.getUniqueId() != null ? item.getUniqueId() : item.getId());
                break;
            case "item-detail":
                target = ItemDetailActivity.class;
                intent = new Intent(context, target);
                // location may be null, and then the extra holds null.
                intent.putExtra("currentLocationParcel", location);
                break;
            case "booking":
                target = BookingWebActivity.class;
                intent = new Intent(context, target);
                intent.putExtra("bookingKey", item.getUniqueId());
                break;
            case "agenda":
                target = AgendaActivity.class;
                break;
            case "menu":
                target = GridMenuActivity.class;
                intent = new Intent(context, target);
                intent.putExtra("drawerMenuEnabled", false);
                break;
            case "url":
                // "url" and "phone" return at once, so they get no "menuName", tabs or
                // "requiresLogin" extras.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUniqueId()));
            case "phone":
                return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.getUniqueId()));
            default:
                return null;
        }

        if (intent == null) {
            intent = new Intent(context, target);
        }
        if (putItem) {
            intent.putExtra("gridMenuItem", item);
        }
        intent.putExtra("menuName", item.getName());
        // The tabs are copied into an ArrayList because the parcelable-list extra needs one. An
        // empty list adds no extra.
        if (item.getTabs() != null && !item.getTabs().isEmpty()) {
            intent.putParcelableArrayListExtra("itemTabs", new ArrayList<>(item.getTabs()));
        }
        // requiresLogin is a Boolean that may be null. Both null and false leave the extra out.
        if (Boolean.TRUE.equals(item.getRequiresLogin())) {
            intent.putExtra("requiresLogin", true);
        }
        return intent;
    }

    /**
     * True for a null or empty auth list; otherwise true when one of the listed names is a
     * boolean flag set in the "resort_navigator" prefs (the flags AuthUIActivity stores from
     * user-authorization). User groups are checked by the caller.
     */
    public static boolean isAuthorized(List<String> auth, Context context) {
        // No listed flags means the item is open to everyone.
        if (auth == null || auth.isEmpty()) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        for (String flag : auth) {
            // Only a stored boolean true counts; a string "true" or any other type does not. Any
            // one listed flag is enough, and null names are skipped.
            if (flag != null && Boolean.TRUE.equals(prefs.getAll().get(flag))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the ad stored at &lt;locationRef&gt;/ads/&lt;adKey&gt; (a LocationAd) as a Snackbar on
     * the anchor, or on the screen's content when the anchor is null. Nothing is shown when there
     * is no ad for the key or it has ended.
     */
    public static void displayAd(View anchor, String adKey, DatabaseReference locationRef, Activity activity) {
        displayAd(anchor, adKey, locationRef, activity, true);
    }

    /**
     * As {@link #displayAd(View, String, DatabaseReference, Activity)}, for a screen that calls it
     * on every resume: the ad is shown only on the first run.
     */
    public static void displayAd(final View anchor, final String adKey, DatabaseReference locationRef,
                                 final Activity activity, Boolean firstRun) {
        // firstRun is a Boolean, so a null counts as "not the first run" and shows nothing.
        if (TextUtils.isEmpty(adKey) || !Boolean.TRUE.equals(firstRun)) {
            return;
        }
        locationRef.child("ads").child(adKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final LocationAd ad = dataSnapshot.getValue(LocationAd.class);
                // The read returns later, when the screen may already be closing. No Snackbar is
                // built then.
                if (ad == null || activity.isFinishing()) {
                    return;
                }
                // an end date of 0 means the ad does not end
                if (ad.getEndDate() != null && ad.getEndDate() != 0 && ad.getEndDate() < System.currentTimeMillis()) {
                    return;
                }

                View parent = anchor != null ? anchor : activity.findViewById(android.R.id.content);
                Snackbar snackbar = Snackbar.make(parent, ad.getTitle() != null ? ad.getTitle() : "",
                        Snackbar.LENGTH_LONG);

                // the ad's image goes before its title
                if (!TextUtils.isEmpty(ad.getDrawable())) {
                    // The image is added to the parent of the Snackbar's text view, at index 0 so
                    // it sits before the text.
                    View text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                    SimpleDraweeView image = new SimpleDraweeView(activity);
                    // The image is a 48 dp square; at a density of 2.0 that is 96 × 96 px.
                    int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
                    ((ViewGroup) text.getParent()).addView(image, 0, new LinearLayout.LayoutParams(size, size));
                    insertDrawable(ad.getDrawable(), image);
                }

                // the ad opens its action, else its web address
                Intent adIntent = null;
                if (!TextUtils.isEmpty(ad.getAction())) {
                    // An unknown action gives a null intent, and then there is no Open button even
                    // when the ad has a url.
                    adIntent = getActionIntent(ad.getAction(), ad.getActionKey(), activity);
                } else if (!TextUtils.isEmpty(ad.getUrl())) {
                    adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
                }
                if (adIntent != null) {
                    final Intent openIntent = adIntent;
                    snackbar.setAction(R.string.open, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click is logged apart from the view, so clicks can be set against
                            // views.
                            FirebaseUtils.logViewItemEvent("banner_ad_click", adKey, activity);
                            activity.startActivity(openIntent);
                        }
                    });
                }
                // The view is logged whenever the ad is shown, with or without an action.
                FirebaseUtils.logViewItemEvent("banner_ad", adKey, activity);
                snackbar.show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The id of the current community (prefs currentLocationID), or null when none is chosen.
     */
    public static String getLocationID(Context context) {
        return context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getString("currentLocationID", null);
    }

    /**
     * The current community stored as prefs currentLocationJson, or null when none is stored.
     */
    public static CampgroundLocation getCampgroundLocation(Context context) {
        String json = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE)
                .getString("currentLocationJson", null);
        // Gson throws on stored text that is not valid JSON; it is not caught here.
        return json != null ? new Gson().fromJson(json, CampgroundLocation.class) : null;
    }

    /**
     * Makes the community the current one in the stored fields (location, id, time zone, colours,
     * icon set) and the location database reference.
     */
    public static void setStorageFieldsForCommunity(Context context, CampgroundLocation campgroundLocation) {
        FirebaseUtils.loadSelectedCampgroundParams(campgroundLocation, context);
    }

    /**
     * Shows the bundled drawable named localDrawable, else the image drawable (a URL or a drawable
     * name), else the app's "header" drawable.
     */
    public static void setLocalOrRemoteDrawable(SimpleDraweeView view, Context context, String localDrawable,
                                                String drawable) {
        setLocalOrRemoteDrawable(view, context, localDrawable, drawable, true);
    }

    /**
     * As the four-argument form; with useDefaultHeader false (list rows) the view is left empty
     * when the item has no image.
     */
    public static void setLocalOrRemoteDrawable(SimpleDraweeView view, Context context, String localDrawable,
                                                String drawable, boolean useDefaultHeader) {
        // getIdentifier returns 0 for an unknown name, and an empty name skips the lookup.
        int resId = TextUtils.isEmpty(localDrawable) ? 0
                : context.getResources().getIdentifier(localDrawable, "drawable", context.getPackageName());
        if (resId != 0) {
            // A bundled drawable takes precedence over the image drawable.
            view.setImageURI(UriUtil.getUriForResourceId(resId));
        } else if (!TextUtils.isEmpty(drawable)) {
            insertDrawable(drawable, view);
        } else if (useDefaultHeader) {
            insertDrawable("header", view);
        }
    }

    /**
     * Shows an image given as a URL (http, https, file, content or res://), or as the name of a
     * bundled drawable. Nothing is shown for an empty value or an unknown name.
     */
    public static void insertDrawable(String drawable, SimpleDraweeView view) {
        if (TextUtils.isEmpty(drawable)) {
            // Clears the view, so a reused row does not keep an earlier image.
            view.setImageURI((Uri) null);
            return;
        }
        Uri uri = Uri.parse(drawable);
        // A value without a scheme is taken as a drawable name. For example "header" becomes its
        // resource URI, while a URL keeps its own scheme. An unknown name gives null and clears
        // the view.
        if (uri.getScheme() == null) {
            Context context = view.getContext();
            int resId = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
            uri = resId != 0 ? UriUtil.getUriForResourceId(resId) : null;
        }
        view.setImageURI(uri);
    }

    /**
     * Makes a call button dial the number when the device can place calls (analytics
     * "call_click") and returns true; otherwise a TextView button shows the number itself, does
     * nothing when tapped, and false is returned.
     */
    public static boolean manageCallButton(final String phone, final Context context, View button, final String title) {
        // Devices without telephony, such as many tablets, take the other branch.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics label is the title, or the number when there is no title.
                    FirebaseUtils.logViewItemEvent("call_click", title != null ? title : phone, context);
                    context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                }
            });
            return true;
        }
        // Only a TextView can show the number. Any other view just loses its click handler.
        if (button instanceof android.widget.TextView) {
            ((android.widget.TextView) button).setText(phone);
        }
        // Removes a handler left by an earlier binding of a reused view.
        button.setOnClickListener(null);
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no ConnectivityManager or no active network.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Scrolls the list so the row at position, whose view has just grown, is in sight once it is
     * laid out. A row that is gone (NO_POSITION) is not scrolled to.
     */
    public static void scrollToItem(View view, final RecyclerView recyclerView, final int position) {
        // Posting waits until after the current layout pass, so the grown row has its final height
        // when the list scrolls.
        view.post(new Runnable() {
            @Override
            public void run() {
                // NO_POSITION is -1, the position of a row that has been removed.
                if (position != RecyclerView.NO_POSITION) {
                    recyclerView.smoothScrollToPosition(position);
                }
            }
        });
    }

    /**
     * Draws the payload as a black on white QR code, 60% of the screen width, into the view.
     */
    public static void getQRCode(String payload, SimpleDraweeView view, Context context) {
        // For example, a 1080 px wide screen gives a 648 × 648 px code.
        int size = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.6);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size);
            // One int per pixel: 648 × 648 is 419,904 ints, about 1.7 MB, before the bitmap
            // itself.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // The matrix is read as (column, row), while the array is filled row by row.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // The stride equals the width because the rows are packed with no padding.
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            view.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // On failure the view keeps whatever it showed before.
            e.printStackTrace();
        }
    }

    public static String upperFirstLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first character changes, using the device locale; for example "pool" becomes
        // "Pool". Null and "" are returned as given.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * True for a non-empty string of digits only, such as a scanned barcode number.
     */
    public static boolean stringIsNumeric(String text) {
        // isDigitsOnly is true for "", so the empty check is needed to reject an empty string.
        return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
    }

    /**
     * Today's time of day given as "h:mm AM"/"h:mm PM", in epoch ms in the device's zone; 0 when the
     * text is no such time (e.g. "?").
     */
    public static long getTodayMillisForTime(String time) {
        try {
            // Locale.US lets "AM"/"PM" parse whatever the device language. For example "2:30 PM"
            // gives today at 14:30 local time. Callers must treat 0 as "no time".
            LocalTime localTime = DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US).parseLocalTime(time);
            return LocalDate.now().toDateTime(localTime).getMillis();
        } catch (IllegalArgumentException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * An address that shows a document (a PDF menu) in the browser through Google's document
     * viewer.
     */
    public static String getChromeDocumentViewer(String url) {
        try {
            // Encoding keeps the document address's own "?" and "&" inside the url parameter. For
            // example, a space becomes "+".
            return "https://docs.google.com/viewer?url=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so in practice the raw url is never returned.
            return url;
        }
    }
}
