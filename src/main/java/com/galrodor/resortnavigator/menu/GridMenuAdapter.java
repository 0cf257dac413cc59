/*
 * Binds a list of GridMenuItem values to grid tiles, each showing a name and an icon. A tap on the
 * tile or on its icon opens the item through ResortNavigatorUtils.openMainMenuItem. The
 * constructor settles the icon set and the name colour once, from the "resort_navigator"
 * preferences and the community, so every bind uses the same values. onBindViewHolder takes one of
 * two icon paths: an item whose IconData carries SVG text is drawn by setSvgIcon as overlays on
 * the drawee hierarchy, with its shape from getIconSetBackgroundDrawable; any other item is loaded
 * by URI in setIcon. The holder's hasOverlays flag records which path a recycled tile last took,
 * so the overlay hierarchy is replaced before a plain icon loads.
 */
package com.galrodor.resortnavigator.menu;

import android.app.Activity;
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
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.model.IconData;
import com.galrodor.resortnavigator.services.CategoryAdapter;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiles of a menu grid: each item's icon in the community's icon set and its name. A tap
 * opens the item's screen through ResortNavigatorUtils.openMainMenuItem.
 */
public class GridMenuAdapter extends RecyclerView.Adapter<GridMenuAdapter.MyHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so it
     * must not change without the adapter being notified.
     */
    private final List<GridMenuItem> mItems;
    private final CampgroundLocation mLocation;
    private final Activity mContext;
    /**
     * Set once in the constructor and read by both icon paths; setSvgIcon uses it only when the
     * item's IconData names no set of its own.
     */
    private final String mIconSet;
    private final int mColorIcon;

    GridMenuAdapter(List<GridMenuItem> items, CampgroundLocation location, Activity context) {
        mItems = items;
        mLocation = location;
        mContext = context;

        // the icon set checked when the community was chosen, else the community's own
        SharedPreferences prefs = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        String iconSet = prefs.getString("iconSet", null);
        // TextUtils.isEmpty treats null and "" alike, so a stored empty string also falls through
        // to the community's set; a null location skips straight to the default_icon_set resource.
        if (TextUtils.isEmpty(iconSet) && location != null) {
            iconSet = location.getIconSet();
        }
        // Example: no preference and a community set of "svg_parks" gives "svg_parks"; no
        // preference and a null location gives the default_icon_set string.
        mIconSet = TextUtils.isEmpty(iconSet) ? context.getString(R.string.default_icon_set) : iconSet;
        // 0 when the community sets no icon colour; the names then keep the layout's colour
        mColorIcon = prefs.getInt("colorIcon", 0);
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_grid_menu, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        final GridMenuItem item = mItems.get(position);

        holder.nameTextView.setText(item.getName());
        // Each adapter uses one value for every tile, so a recycled tile never carries a different
        // name colour from another bind.
        if (mColorIcon != 0) {
            holder.nameTextView.setTextColor(mColorIcon);
        }

        // Both a non-null IconData and non-empty SVG text are needed; an item with IconData but no
        // SVG takes the drawable or URI path below.
        if (item.getIconData() != null && !TextUtils.isEmpty(item.getIconData().getSvg())) {
            setSvgIcon(holder.draweeView, item.getIconData());
            holder.hasOverlays = true;
        } else {
            // a recycled SVG tile drops its shape and icon overlays
            if (holder.hasOverlays) {
                // The fresh hierarchy has no overlays and carries over only the current
                // actual-image scale type, so the old shape and glyph do not show under the new
                // image.
                holder.draweeView.setHierarchy(GenericDraweeHierarchyBuilder.newInstance(mContext.getResources())
                        .setActualImageScaleType(holder.draweeView.getHierarchy().getActualImageScaleType())
                        .build());
                holder.hasOverlays = false;
            }
            // setIcon also clears any scrim colour filter that an earlier SVG bind left on this
            // view.
            setIcon(holder.draweeView, item.getIcon());
        }

        // The listener captures this bind's item; a new one replaces the old on each bind, so a
        // recycled tile never opens its previous item.
        View.OnClickListener openItem = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ResortNavigatorUtils.openMainMenuItem(mContext, item, mLocation);
            }
        };
        holder.itemView.setOnClickListener(openItem);
        // Set on the icon view as well as the tile, so a tap on either opens the item.
        holder.draweeView.setOnClickListener(openItem);
    }

    /**
     * The bundled drawable &lt;set&gt;_&lt;icon&gt; ("svg_plain" icons are named "handdrawn", other
     * "svg_" sets drop the prefix), else the set's PNG on the icon server.
     */
    private void setIcon(SimpleDraweeView draweeView, String icon) {
        // replace drops every "svg_" in the name; e.g. "svg_parks" becomes "parks", "svg_plain"
        // becomes "handdrawn", and a set without that prefix stays as it is.
        String shortIconSetName = mIconSet.equals("svg_plain") ? "handdrawn" : mIconSet.replace("svg_", "");
        String drawableButtonName = shortIconSetName + "_" + icon;
        // getIdentifier returns 0 when the package has no drawable of that name, which sends the
        // load to the remote PNG.
        int resId = mContext.getResources().getIdentifier(drawableButtonName, "drawable", mContext.getPackageName());
        draweeView.clearColorFilter();
        if (resId != 0) {
            draweeView.setImageURI(UriUtil.getUriForResourceId(resId));
        } else {
            // The folder uses the full set name and the file the short name, e.g. set "svg_parks"
            // and icon "pool" give svg_parks/parks_pool.png.
            draweeView.setImageURI(Uri.parse("https://www.resortnavigator.net/iconsets/"
                    + mIconSet + "/" + drawableButtonName + ".png"));
        }
    }

    /**
     * The item's SVG in the icon colour over its set's shape, under a translucent scrim.
     */
    private void setSvgIcon(SimpleDraweeView draweeView, IconData iconData) {
        // An icon set on the item overrides the adapter's set for the scale, the glyph colour and
        // the shape.
        String useIconSet = TextUtils.isEmpty(iconData.getIconSet()) ? mIconSet : iconData.getIconSet();

        double scale;
        if (useIconSet.equals("svg_plain")) {
            scale = 0.80d;
        } else if (useIconSet.contains("parks")) {
            scale = 0.55;
        } else {
            scale = 0.65;
        }
        // Sized from the layout params, not the measured view; e.g. a 100 by 100 px view gives 80
        // px for the plain set, 55 px for a parks set and 65 px for any other set.
        int iconSize = (int) (draweeView.getLayoutParams().width * scale);
        int bgSize = (int) (draweeView.getLayoutParams().height * scale);

        // the item's shape colour, else the community's, else its background colour (white for
        // the plain set)
        String colorIcon = mLocation != null ? mLocation.getColorBackground() : null;
        String locationShape = mLocation != null ? mLocation.getColorIconShape() : null;
        if (!TextUtils.isEmpty(iconData.getColorIconShape())) {
            colorIcon = iconData.getColorIconShape();
        } else if (!TextUtils.isEmpty(locationShape)) {
            colorIcon = locationShape;
        } else if ("svg_plain".equals(useIconSet) || TextUtils.isEmpty(colorIcon)) {
            colorIcon = "#ffffff";
        }

        // The shape is added first so the glyph is layered above it.
        List<Drawable> drawables = new ArrayList<>();
        try {
            drawables.add(getIconSetBackgroundDrawable(iconData, draweeView, useIconSet));
            // Swapping currentColor and setting the CSS fill both give the glyph the chosen
            // colour, whether the SVG names currentColor or sets no fill.
            SVG svg = SVG.getFromString(iconData.getSvg().replaceAll("currentColor", colorIcon));
            Picture picture = svg.renderToPicture(iconSize, bgSize,
                    RenderOptions.create().css("svg {fill: " + colorIcon + ";"));
            drawables.add(new ScaleTypeDrawable(new PictureDrawable(picture), ScalingUtils.ScaleType.CENTER));
        } catch (SVGParseException e) {
            // A parse failure in either the shape or the glyph clears the list, so the tile gets
            // no partial overlay and, below, no scrim.
            e.printStackTrace();
            drawables.clear();
        }

        // The glyph is a Picture, and hardware-accelerated canvases before API 23 cannot draw one,
        // so the view is drawn in a software layer.
        draweeView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (!drawables.isEmpty()) {
            draweeView.setColorFilter(ContextCompat.getColor(mContext, R.color.translucent_scrim_bottom),
                    PorterDuff.Mode.SRC_OVER);
        } else {
            draweeView.clearColorFilter();
        }
        // Rebuilt on every SVG bind, keeping only the view's current actual-image scale type.
        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(mContext.getResources())
                .setOverlays(drawables)
                .setActualImageScaleType(draweeView.getHierarchy().getActualImageScaleType())
                .build();
        draweeView.setHierarchy(hierarchy);
    }

    /**
     * The set's shape in an 80 by 80 box, scaled to the view, filled with the item's background
     * colour, else the community's, else white.
     */
    private Drawable getIconSetBackgroundDrawable(IconData iconData, SimpleDraweeView drawee, String useIconSet)
            throws SVGParseException {
        String locationBackground = mLocation != null ? mLocation.getColorIconBackground() : null;
        String colorShape;
        if (!TextUtils.isEmpty(iconData.getColorIconBackground())) {
            colorShape = iconData.getColorIconBackground();
        } else if (!TextUtils.isEmpty(locationBackground)) {
            colorShape = locationBackground;
        } else {
            colorShape = "#ffffff";
        }

        // The chosen colour, the view and the set name go to CategoryAdapter; any
        // SVGParseException it throws reaches the catch in setSvgIcon.
        return CategoryAdapter.getIconSetShapeDrawable(colorShape, drawee, useIconSet);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * The views of one tile.
     */
    static class MyHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        SimpleDraweeView draweeView;
        /**
         * False for a new holder; onBindViewHolder sets it after an SVG bind and clears it once
         * the plain hierarchy is restored.
         */
        boolean hasOverlays = false;

        MyHolder(View v) {
            super(v);
            nameTextView = v.findViewById(R.id.menu_text);
            draweeView = v.findViewById(R.id.menu_icon);
        }
    }
}
