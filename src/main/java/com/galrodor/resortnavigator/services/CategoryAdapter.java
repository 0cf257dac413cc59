/*
 * Binds GridMenuItem rows as grid buttons, each with a name and an icon, and turns a tap into a
 * list of services. An item without IconData gets a drawable resource named from the location's
 * icon set, or a PNG loaded by URL when none exists; an item with SVG IconData gets a coloured
 * shape and a tinted SVG icon layered as drawee overlays. A tap hides the category grid and
 * queries dbContext/subContext in the location database, then keeps a continuous listener on
 * config/business/listIcons that replaces the BusinessAdapter on each change. Icon preferences and
 * the current location are read once from SharedPreferences in the constructor, and stopListening
 * detaches the list, the config listener and the services adapter.
 */
package com.galrodor.resortnavigator.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.business.BusinessAdapter;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.IconData;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Firebase Adapter class used to populate and handle click events for the buttons.
 */
public class CategoryAdapter extends
    FirebaseRecyclerAdapter<GridMenuItem, CategoryAdapter.MyHolder> {

  /**
   * Static, so it is shared by every instance and overwritten by each constructor call.
   */
  private static DatabaseReference mLocationDatabase;
  private final RecyclerView servicesRecyclerView;
  private String dbContext;
  private final RecyclerView categoryRecyclerView;
  private Context mContext;
  /**
   * Becomes false once a category is tapped; callers read and reset it through the getter and
   * setter.
   */
  private Boolean categoryView = true;

  private CampgroundLocation mLocation;
  private int iconColor;
  private String mIconSet;
  private DatabaseReference mListIconsRef;
  private ValueEventListener mListIconsListener;
  private BusinessAdapter mBusinessAdapter;

  /**
   * Constructor.
   *
   * @param options the adapter options.
   * @param categoryRecyclerView the grid for top level items
   * @param servicesRecyclerView the list for services
   * @param catType the context for this recyclerview
   */
  public CategoryAdapter(FirebaseRecyclerOptions<GridMenuItem> options,
      RecyclerView servicesRecyclerView,
      RecyclerView categoryRecyclerView,
      String catType) {
    super(options);
    this.categoryRecyclerView = categoryRecyclerView;
    this.servicesRecyclerView = servicesRecyclerView;

    // The services list gets its vertical layout manager once, here, before any adapter is set on
    // it.
    servicesRecyclerView
        .setLayoutManager(new LinearLayoutManager(servicesRecyclerView.getContext()));

    mLocationDatabase = FirebaseUtils
        .getDatabaseLocationRef(categoryRecyclerView.getContext());

    this.dbContext = catType;

    mContext = categoryRecyclerView.getContext();

    // Get the icon preferences
    SharedPreferences prefs = categoryRecyclerView.getContext()
        .getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
    // Stored with a trailing underscore, so the default preference gives "vintage_".
    mIconSet = prefs.getString("iconSet", "vintage") + "_";
    String mJsonLocation = prefs.getString("currentLocationJson", null);

    if (mJsonLocation != null) {
      // The location parsed from JSON supplies the icon set and colours used while binding.
      mLocation = new Gson().fromJson(mJsonLocation, CampgroundLocation.class);
    }
    iconColor = prefs.getInt("colorIcon", 0);
  }

  @Override
  protected void onBindViewHolder(MyHolder holder,
      int position,
      final GridMenuItem model) {

    // A row without an id leaves the holder's views and click handler as they were.
    if (model.getId() == null) {
      return;
    }

    holder.nameTextView.setText(model.getName());

    if (model.getIconData() == null) {
      // Get the string name of the drawable image required based on the
      // location's icon set
      String shortIconSetName;
      // check for the plain svg set and change the name here as it is
      // named handdrawn in the drawable dir
      if(mLocation.getIconSet().equals(
          "svg_plain")){
        shortIconSetName = "handdrawn";
      }else{
        // Strips the "svg_" prefix, e.g. "svg_round" gives "round"; "svg_plain" maps to
        // "handdrawn" above.
        shortIconSetName = mLocation.getIconSet().replace("svg_",
            "");
      }
      // E.g. icon set "svg_round" with icon "x" looks up the drawable named "round_x".
      String drawableButtonName = shortIconSetName + "_" + model.getIcon();
      // Find the drawable image resource that matches using name
      int resId = mContext.getResources().getIdentifier(drawableButtonName,
          "drawable", mContext.getPackageName());
      // If found use it else use a png file
      if (resId != 0) {
        // A found resource is loaded through a res scheme URI whose path is the numeric resource
        // id.
        Uri uri;
        uri = new Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
            .path(String.valueOf(resId)).build();
        holder.draweeView.setImageURI(uri);
      } else {
        // With no matching drawable the icon is fetched as a PNG whose URL joins the full icon set
        // name and the drawable name.
        String imageUrl = "https://www.resortnavigator.net/iconsets/"
            + mLocation.getIconSet() + "/"
            + drawableButtonName + ".png";

        try {
          // Constructing the URL only checks that it is well formed; a malformed one is printed
          // and no image is set.
          new URL(imageUrl);
          Uri uri = Uri.parse(imageUrl);
          holder.draweeView.setImageURI(uri);

        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }
    } else if (model.getIconData().getSvg() != null) {
      List<Drawable> drawables = new ArrayList<>();
      String useIconSet;

      // The item's own icon set wins over the location's when it is not empty.
      if (TextUtils.isEmpty(model.getIconData().getIconSet())) {
        useIconSet = mLocation.getIconSet();
      } else {
        useIconSet = model.getIconData().getIconSet();
      }

      // calculate scale based on shape
      double scale;
      // E.g. a 200-pixel-wide view gives a 160-pixel icon for "svg_plain", 110 for any set
      // containing "parks" and 130 otherwise.
      if (useIconSet.equals("svg_plain")) {
        scale = 0.80d;
      } else if (useIconSet.contains("parks")) {
        scale = 0.55;
      } else {
        scale = 0.65;
      }

      int iconSize = (int) (((double) holder.draweeView.getLayoutParams().width) * scale);
      int bgSize = (int) (((double) holder.draweeView.getLayoutParams().height) * scale);

      try {
        // The background shape is added first so the icon overlay sits above it.
        drawables.add(
            getIconSetBackgroundDrawable(
                model.getIconData(), holder.draweeView, useIconSet));

        // get the color for the icon
        String colorIcon = mLocation.getColorBackground();

        // Icon colour order: the item's shape colour, then the location's, else the location's
        // background colour, except that "svg_plain" with neither shape colour set uses white.
        if (TextUtils.isEmpty(model.getIconData().getColorIconShape()) && TextUtils
            .isEmpty(mLocation.getColorIconShape())) {
          if ("svg_plain".equals(useIconSet)) {
            colorIcon = "#ffffff";
          }
        } else {
          if (!TextUtils.isEmpty(model.getIconData().getColorIconShape())) {
            colorIcon = model.getIconData().getColorIconShape();
          } else if (!TextUtils.isEmpty(mLocation.getColorIconShape())) {
            colorIcon = mLocation.getColorIconShape();
          }
        }

        String svgString = model.getIconData().getSvg();
        // The colour goes in twice: replacing literal currentColor in the SVG text, and as a CSS
        // fill on the svg element below.
        svgString = svgString.replaceAll("currentColor", colorIcon);

        SVG svg =
            SVG.getFromString(svgString);
        RenderOptions colorOptions = RenderOptions.create()
            .css("svg {fill: " + colorIcon
                + ";");
        Picture picture = svg.renderToPicture(iconSize, bgSize, colorOptions);
        PictureDrawable pictureDrawable = new PictureDrawable(picture);

        // The rendered icon is centred in the view without rescaling.
        drawables.add(
            new ScaleTypeDrawable(
                pictureDrawable,
                ScalingUtils.ScaleType.CENTER));

      } catch (SVGParseException e) {
        // If the background fails to parse the list stays empty; if only the icon fails, the
        // background alone is shown.
        e.printStackTrace();
      }
      holder.draweeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      // The scrim filter is cleared when there are no layers because a recycled holder may still
      // carry it from an earlier row.
      if (!drawables.isEmpty()) {
        // apply the translucent scrim color filter
        holder.draweeView
            .setColorFilter(ContextCompat
                    .getColor(mContext, R.color.translucent_scrim_bottom),
                PorterDuff.Mode.SRC_OVER);
      } else {
        // clear the color filter if previously applied
        holder.draweeView.clearColorFilter();
      }

      // A new hierarchy holds the overlays while keeping the view's current scale type for the
      // actual image.
      GenericDraweeHierarchy hierarchy =
          GenericDraweeHierarchyBuilder.newInstance(mContext.getResources())
              .setOverlays(drawables)
              .setActualImageScaleType(
                  holder.draweeView
                      .getHierarchy()
                      .getActualImageScaleType())
              .build();
      holder.draweeView.setHierarchy(hierarchy);
    }

    // Set for every row with an id, including rows whose IconData has no SVG and so got neither
    // image branch.
    holder.draweeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // hide the category buttons and show the services list
        categoryView = false;
        categoryRecyclerView.setVisibility(View.GONE);

        // get context to use for items to go to
        String subContext = model.getDbContext();
        // Items without their own dbContext are looked up by id, e.g. dbContext/<id>.
        if (subContext == null) {
          subContext = model.getId();
        }
        // populate the recycler list
        final Query query = mLocationDatabase.child(dbContext).child(subContext);
        // This is a continuous listener, so each change to the list icons config replaces the
        // service adapter; a click replaces the previous click's listener.
        if (mListIconsListener != null) {
          mListIconsRef.removeEventListener(mListIconsListener);
        }
        mListIconsRef = mLocationDatabase.child("config").child("business").child("listIcons");
        mListIconsListener = mListIconsRef
            .addValueEventListener(new ValueEventListener() {
              @Override
              public void onDataChange(DataSnapshot dataSnapshot) {
                // Each config change builds new options on the same query, and the new listIcons
                // snapshot is passed to the BusinessAdapter.
                FirebaseRecyclerOptions<Business> options =
                    new FirebaseRecyclerOptions.Builder<Business>()
                        .setQuery(query, Business.class)
                        .build();

                // The previous services adapter stops listening before it is replaced, so only one
                // feeds the list.
                if (mBusinessAdapter != null) {
                  mBusinessAdapter.stopListening();
                }
                mBusinessAdapter =
                    new BusinessAdapter(options, dbContext, dataSnapshot);

                mBusinessAdapter.startListening();
                servicesRecyclerView.setVisibility(View.VISIBLE);
                servicesRecyclerView.setAdapter(mBusinessAdapter);
              }

              @Override
              public void onCancelled(DatabaseError databaseError) {
              }
            });
      }
    });
  }

  /**
   * Shape colour order: the item's background colour, then the location's, else white.
   */
  private Drawable getIconSetBackgroundDrawable(IconData iconData, SimpleDraweeView drawee,
      String useIconSet)
      throws SVGParseException {
    String colorShape;
    if (!TextUtils.isEmpty(iconData.getColorIconBackground())) {
      colorShape = iconData.getColorIconBackground();
    } else if (!TextUtils.isEmpty(mLocation.getColorIconBackground())) {
      colorShape = mLocation.getColorIconBackground();
    } else {
      colorShape = "#ffffff";
    }

    return getIconSetShapeDrawable(colorShape, drawee, useIconSet);
  }

  /**
   * Draws an icon set's shape in an 80 by 80 view box, scaled to the view's layout size, filled
   * with the given colour.
   */
  public static Drawable getIconSetShapeDrawable(String colorShape, SimpleDraweeView drawee,
      String useIconSet) throws SVGParseException {
    // The CSS fill paints every shape that sets no fill of its own; the traditional outline
    // rectangle sets fill to none.
    RenderOptions iconOptions =
        RenderOptions.create().css("svg {fill: " + colorShape + ";");

    String svgPath = "";
    // An icon set not listed keeps the empty path, e.g. "svg_plain", which yields an empty,
    // transparent picture.
    switch (useIconSet) {
      case "vintage":
      case "svg_vintage":
        // draw full square, rounded corners
        svgPath = "<rect x=\"0\" y=\"0\" width=\"80\" height=\"80\" rx=\"15\" />";
        break;
      case "parks":
      case "parks_color":
      case "svg_parks":
        svgPath =
            "<path d=\"M34.5 2.3867513459481a10 10 0 0 1 10 0l24.641016151378 14.226497308104a10 10 0 0 1 5 8.6602540378444l0 28.452994616207a10 10 0 0 1 -5 8.6602540378444l-24.641016151378 14.226497308104a10 10 0 0 1 -10 0l-24.641016151378 -14.226497308104a10 10 0 0 1 -5 -8.6602540378444l0 -28.452994616207a10 10 0 0 1 5 -8.6602540378444\"/>";
        break;
      case "round":
      case "round_color":
      case "svg_round":
        // draw circle full size
        svgPath = "<circle cx=\"40\" cy=\"40\" r=\"39\" />";
        break;
      case "traditional":
      case "svg_traditional":
        // The traditional shape is a one-pixel outline in the shape colour around a slightly inset
        // filled rectangle.
        svgPath =
            "<rect x=\"2\" y=\"2\" width=\"76\" height=\"76\" rx=\"15\" fill=\"none\" stroke=\""
                + colorShape
                + "\" stroke-width=\"1\" />"
                + "<rect x=\"4\" y=\"4\" width=\"72\" height=\"72\" rx=\"14\"  />";
    }

    // The 80 by 80 view box is stretched to the drawee's layout width and height.
    SVG svgShape =
        SVG.getFromString("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 80 80\">"
            + svgPath
            + "</svg>");
    Picture pic = svgShape
        .renderToPicture(drawee.getLayoutParams().width,
            drawee.getLayoutParams().height,
            iconOptions);
    return new PictureDrawable(pic);
  }

  /**
   * Each row inflates the grid menu item layout.
   */
  @Override
  public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_item_grid_menu, parent, false);

    return new MyHolder(view);
  }

  /**
   * Stops the category list and the services list a click opened, with its config listener.
   */
  @Override
  public void stopListening() {
    // The config listener is removed and nulled so a second call skips it; the services adapter is
    // stopped but kept.
    super.stopListening();
    if (mListIconsListener != null) {
      mListIconsRef.removeEventListener(mListIconsListener);
      mListIconsListener = null;
    }
    if (mBusinessAdapter != null) {
      mBusinessAdapter.stopListening();
    }
  }

  public Boolean getCategoryView() {
    return categoryView;
  }

  public void setCategoryView(Boolean categoryView) {
    this.categoryView = categoryView;
  }

  /**
   * ViewHolder class for each menu item returned by the adapter.
   */
  public static class MyHolder extends RecyclerView.ViewHolder {

    /**
     * The name label and the icon view, looked up once when the holder is created.
     */
    TextView nameTextView;
    SimpleDraweeView draweeView;

    public MyHolder(View v) {
      super(v);
      nameTextView = v.findViewById(R.id.menu_text);
      draweeView = v.findViewById(R.id.menu_icon);
    }
  }
}
