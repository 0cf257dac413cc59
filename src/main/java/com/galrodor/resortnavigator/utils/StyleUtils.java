/*
 * Applies the app's stored theme colours to toolbars, tabs, spinners, buttons and rating bars, and
 * builds widgets the detail screens share: icon buttons in a weighted button bar, map and link
 * buttons that fire view intents, HTML descriptions, an address block and a condensed weekly hours
 * table. An instance reads its colours from the "resort_navigator" private preferences when
 * constructed and again in reloadColors. Every instance styling method uses those cached values,
 * so setDefaultColors, reloadColors or the setters must run before styling for new colours to
 * appear. Static helpers cover reflection on an input layout, a screen-size check, a progress
 * dialog, debug printing and a contrast test.
 */
package com.galrodor.resortnavigator.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.Business;
import com.galrodor.resortnavigator.model.Hours;
import com.galrodor.resortnavigator.model.Location;
import com.galrodor.resortnavigator.model.Simple;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StyleUtils {
    /**
     * Colours are packed ARGB ints; 0 is what reloadColors stores when a key was never written,
     * and the toolbar methods treat 0 as "leave the view's own colour".
     */
    private int colorPrimary;
    private int colorBackground;
    private int colorAccent;
    private int colorHighlightedText;

    /**
     * Created lazily from the colour fields the first time they are needed and then reused, so a
     * drawable keeps the colour that was current when it was built even if the fields change
     * later.
     */
    private ColorDrawable accentDrawable;
    private ColorDrawable backgroundDrawable;

    /**
     * Loads the colours at once so a fresh instance can style views immediately.
     */
    public StyleUtils(Context activity) {
        reloadColors(activity);
    }

    /**
     * Writes the resource-defined defaults into the preferences and then re-reads them into the
     * fields. apply() writes to disk in the background but updates the in-memory preferences at
     * once, so the reloadColors call below already sees the new values. Highlighted text defaults
     * to the accent colour, and the "colorIcon" key is written but not read by this class.
     */
    public void setDefaultColors(Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "resort_navigator", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("colorPrimary", activity.getResources().getColor(R.color.app_colorPrimary));
        editor.putInt("colorBackground", activity.getResources().getColor(R.color.app_background));
        editor.putInt("colorAccent",activity.getResources().getColor(R.color.app_colorAccent));
        editor.putInt("colorHighlightedText",activity.getResources().getColor(R.color.app_colorAccent));
        editor.putInt("colorIcon", Color.WHITE);
        editor.apply();

        reloadColors(activity);
    }

    /**
     * Missing keys fall back to 0, except highlighted text, which falls back to the accent value
     * loaded just before it; that is why colorAccent has to be read first.
     */
    public void reloadColors(Context activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                "resort_navigator", Context.MODE_PRIVATE);
        this.colorPrimary = sharedPreferences.getInt("colorPrimary",0);
        this.colorBackground = sharedPreferences.getInt("colorBackground",0);
        this.colorAccent = sharedPreferences.getInt("colorAccent",0);
        this.colorHighlightedText = sharedPreferences.getInt("colorHighlightedText",this.colorAccent);
    }

    /**
     * Uses reflection to replace the private focused and default hint colours of the
     * TextInputLayout with one colour, then calls its private updateLabelState(true) so the label
     * repaints with it. If a field or the method is absent, the exception is caught and printed,
     * and any assignments made before it stay in effect.
     */
    public static void setInputTextLayoutColor(
            int color, TextInputLayout inputTextLayout) {
        try {
            Field fFocusedTextColor =
                    inputTextLayout.getClass().getDeclaredField("mFocusedTextColor");
            fFocusedTextColor.setAccessible(true);
            // A single empty state set matches every state, so this list yields the one colour
            // whether or not the field is focused or enabled.
            int states[][] = { new int[] {} };
            int colors[] = new int[] { color };
            ColorStateList myList = new ColorStateList(states, colors);
            fFocusedTextColor.set(inputTextLayout, myList);


            // Looked up on TextInputLayout itself rather than on getClass(), because
            // getDeclaredField does not search superclasses and the instance may be a subclass.
            Field fDefaultTextColor =
                    TextInputLayout.class.getDeclaredField("mDefaultTextColor");
            fDefaultTextColor.setAccessible(true);
            fDefaultTextColor.set(inputTextLayout, myList);

            Method method = inputTextLayout.getClass().getDeclaredMethod(
                    "updateLabelState", boolean.class);
            method.setAccessible(true);
            method.invoke(inputTextLayout, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero colours are skipped so views keep their layout colours when no preferences were saved.
     * The background goes on the root of the toolbar's view hierarchy, which colours the whole
     * window content behind it.
     */
    public void setToolbarAndBackground(Toolbar toolbar) {
        if(this.colorPrimary != 0)
            toolbar.setBackgroundColor(this.colorPrimary);
        if(this.colorBackground != 0)
            toolbar.getRootView().setBackgroundColor(this.colorBackground);
    }

    public void setBackground(View v) {
        if(this.colorPrimary != 0)
            v.setBackgroundColor(this.colorBackground);
    }

    /**
     * The content scrim is what shows once the toolbar has collapsed, so it gets the primary
     * colour too, matching the expanded background.
     */
    public void setCollapsableToolbarAndBackground(CollapsingToolbarLayout toolbar) {
        if(this.colorPrimary != 0) {
            toolbar.setBackgroundColor(this.colorPrimary);
            toolbar.setContentScrimColor(this.colorPrimary);
        }
        if(this.colorBackground != 0)
            toolbar.getRootView().setBackgroundColor(this.colorBackground);
    }

    /**
     * Requires the activity layout to contain R.id.toolbar and R.id.collapsing_toolbar. Installs
     * the toolbar as the action bar with an up arrow, then colours it through the overload above.
     */
    public void setCollapsableToolbarAndBackground(AppCompatActivity activity) {
        activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));
        if (activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setCollapsableToolbarAndBackground((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar));
    }

    /**
     * Unlike the toolbar methods there is no zero check, so with no stored colours the tab
     * background and indicator are set to 0, which is fully transparent.
     */
    public void setTabLayout(TabLayout tabLayout) {
        tabLayout.setBackgroundColor(this.colorPrimary);

        tabLayout.setSelectedTabIndicatorColor(this.colorAccent);
    }

    /**
     * One popup background drawable is built per instance and shared by every spinner styled
     * through it.
     */
    public void setSpinner(Spinner spinner) {
        //UI specific setups
        if (backgroundDrawable == null)
            backgroundDrawable = new ColorDrawable(this.colorBackground);
        spinner.setPopupBackgroundDrawable(backgroundDrawable);
    }

    public void setButtonColor(Button button) {
        button.setBackgroundColor(this.colorAccent);
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public void setColorPrimary(int colorPrimary) {
        this.colorPrimary = colorPrimary;
    }

    public int getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(int colorBackground) {
        this.colorBackground = colorBackground;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public void setColorAccent(int colorAccent) {
        this.colorAccent = colorAccent;
    }

    public int getColorHighlightedText() {
        return colorHighlightedText;
    }

    public void setColorHighlightedText(int colorHighlightedText) {
        this.colorHighlightedText = colorHighlightedText;
    }

    public void setRatingBar(AppCompatRatingBar ratingBar) {
        //Ratingbar
        if (accentDrawable == null)
            accentDrawable = new ColorDrawable(this.colorAccent);
        // Progress tint lists exist only from API 21, so older devices keep the default star
        // colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(this.colorAccent));
        }
    }

    /**
     * Builds a button-bar entry with a white SVG icon above the label. Zero width plus weight 1
     * makes every button added this way take an equal share of the bar's width, and its height
     * matches the bar.
     */
    public TextView createButton(String title, String picture, LinearLayout buttonBar, Context context) {
        TextView button = new TextView(context);
        button.setText(title);
        button.setBackgroundColor(this.colorAccent);
        button.setGravity(Gravity.CENTER);
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding: at density 2.0 padding is (int)(5*2+0.5) = 10 px and
        // the side margin is (int)(2*2+0.5) = 4 px.
        int pixels = (int) (5 * scale + 0.5f);
        int margin = (int) (2 * scale + 0.5f);
        button.setPadding(pixels, pixels, pixels, pixels);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        layoutParams.setMargins(margin, pixels, margin, 0);

        button.setLayoutParams(layoutParams);

        try {
            SVG svg = SVG.getFromString(picture);
            // The CSS rule fills every shape white, so the icon shows on the accent background
            // whatever fill the SVG source declares.
            RenderOptions rb = RenderOptions.create().css("svg {fill: #ffffff;}");
            // The icon is 36 dp square; at density 3.0 that is 108 px, used both as the render
            // size and as the drawable bounds.
            int size = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 36, context.getResources().getDisplayMetrics());
            Drawable d = new PictureDrawable(svg.renderToPicture(size, size, rb));
            d.setBounds(0, 0, size, size);
            // PictureDrawable draws through Canvas.drawPicture, which hardware-accelerated
            // canvases support only on newer API levels, so this view is drawn in software.
            button.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            button.setCompoundDrawables(null, d, null, null);
        } catch (SVGParseException e) {
            e.printStackTrace();
        }

        buttonBar.addView(button);
        return button;
    }

    /**
     * Same layout as the SVG overload, except the label is capped at two lines, the height wraps
     * its content and the icon keeps its intrinsic size.
     */
    public TextView createButton(String title, int resourceDrawable, LinearLayout buttonBar, Context context) {
        TextView button = new TextView(context);
        button.setText(title);
        button.setMaxLines(2);
        button.setBackgroundColor(this.colorAccent);
        button.setGravity(Gravity.CENTER);
        final float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (5 * scale + 0.5f);
        int margin = (int) (2 * scale + 0.5f);
        button.setPadding(pixels, pixels, pixels, pixels);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        layoutParams.setMargins(margin, pixels, margin, 0);

        button.setLayoutParams(layoutParams);

        Drawable d = context.getResources().getDrawable(resourceDrawable);
        // setCompoundDrawables draws with the drawable's bounds, so without setBounds the icon
        // would have zero size and not appear.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        button.setCompoundDrawables(null, d, null, null);

        buttonBar.addView(button);
        return button;
    }

    /**
     * Map button for a location, shared by the detail screens: a map search for an address, city
     * or coordinates, else the resort's own map for an action key or searchable name.
     */
    public void createMapButton(final Activity activity, final Location location, final Location inCampgroundLocation, LinearLayout buttonBar) {
        // When an in-campground location is given, all six address and coordinate values come from
        // it; the outer location still supplies the title used in the logged click events.
        final String address = inCampgroundLocation != null ? inCampgroundLocation.getAddress() : location.getAddress();
        final String city = inCampgroundLocation != null ? inCampgroundLocation.getCity() : location.getCity();
        final String state = inCampgroundLocation != null ? inCampgroundLocation.getState() : location.getState();
        final String zip = inCampgroundLocation != null ? inCampgroundLocation.getZip() : location.getZip();
        final Double latitude = inCampgroundLocation != null ? inCampgroundLocation.getLatitude() : location.getLatitude();
        final Double longitude = inCampgroundLocation != null ? inCampgroundLocation.getLongitude() : location.getLongitude();

        // Three outcomes: a map search button when there is an address, a city or both
        // coordinates; otherwise a resort map button when the in-campground location has a
        // searchable name or action key; otherwise nothing is added to the bar.
        if(!TextUtils.isEmpty(address) || !TextUtils.isEmpty(city) || (latitude != null && longitude != null)) {
            TextView mapButton = createButton(activity.getString(R.string.map), activity.getString(R.string.map_svg), buttonBar, activity);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logViewItemEvent("map_click", location.getTitle(), activity);
                    String url = null;

                    try {
                        StringBuilder mapsURL = new StringBuilder();

                        // Coordinates take priority over the address text. Latitude 44.5 and
                        // longitude -110.8 build "44.5, -110.8", which URLEncoder turns into the
                        // query value "44.5%2C+-110.8".
                        if(latitude != null && longitude != null) {
                            mapsURL.append(latitude.toString());
                            mapsURL.append(", ");
                            mapsURL.append(longitude.toString());
                        } else {
                            // Null parts are skipped, but empty strings are still appended with
                            // their separators; address "1 Main St", city "Hill", state "CO" and a
                            // null zip build "1 Main St Hill, CO ".
                            if(address != null) {
                                mapsURL.append(address);
                                mapsURL.append(" ");
                            }

                            if(city != null) {
                                mapsURL.append(city);
                                mapsURL.append(", ");
                            }

                            if(state != null) {
                                mapsURL.append(state);
                                mapsURL.append(" ");
                            }

                            if(zip != null) {
                                mapsURL.append(zip);
                            }
                        }

                        // Locale.ENGLISH keeps the formatted URL independent of the device locale.
                        url = String.format(Locale.ENGLISH,"https://www.google.com/maps/search/?api=1&query=%s", URLEncoder.encode(mapsURL.toString(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(websiteIntent);
                }
            });
        } else if(inCampgroundLocation != null && (!TextUtils.isEmpty(inCampgroundLocation.getSearchableName()) || !TextUtils.isEmpty(inCampgroundLocation.getActionKey()))) {
            TextView mapButton = createButton(activity.getString(R.string.map), activity.getString(R.string.map_svg), buttonBar, activity);
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logViewItemEvent("map_click", location.getTitle(), activity);
                    try {
                        Intent intent;

                        // An action key takes precedence over the searchable name; the key and its
                        // params are handed to ResortNavigatorUtils.getActionIntent under the
                        // "searchablemap" type.
                        if(!TextUtils.isEmpty(inCampgroundLocation.getActionKey())) {
                            StyleUtils.debugText("inCampgroundLocation.getActionKey()", inCampgroundLocation.getActionKey());
                            intent =  ResortNavigatorUtils.getActionIntent("searchablemap", inCampgroundLocation.getActionKey(), activity, inCampgroundLocation.getActionParams());
                        } else {
                            // The maps activity class name comes from a string resource and is
                            // resolved by reflection; if no such class exists,
                            // ClassNotFoundException is caught and nothing opens.
                            intent = new Intent(activity, Class.forName(activity.getString(R.string.activity_maps)));
                            intent.putExtra("menuName", inCampgroundLocation.getTitle());
                            intent.putExtra("searchableName", inCampgroundLocation.getSearchableName());
                        }

                        activity.startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Opens the URL in a browser on click and logs eventName; shared by the detail screens.
     */
    public static void createLinkButton(final Activity activity, final String url, final String title, final String eventName, TextView view) {
        // A null, empty or whitespace-only URL hides the view instead of binding a click handler.
        if(url == null || url.trim().equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FirebaseUtils.logViewItemEvent(eventName, title, activity);
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    // If no installed app can handle the view intent, startActivity throws, and
                    // the user gets a toast instead of a crash.
                    try {
                        activity.startActivity(websiteIntent);
                    } catch (Exception e) {
                        Toast.makeText(activity, activity.getString(R.string.no_browser_message), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and later renders like the single-argument form used on
     * older releases. Links take the highlighted-text colour, and LinkMovementMethod is needed for
     * anchors in the text to respond to taps.
     */
    public void htmlToTextView(TextView description, String htmlDescription) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            description.setText(Html.fromHtml(htmlDescription, Html.FROM_HTML_MODE_LEGACY));
        else
            description.setText(Html.fromHtml(htmlDescription));
        description.setLinkTextColor(this.colorHighlightedText);
        description.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A non-empty HTML description wins; otherwise the plain description is shown as is, null
     * included.
     */
    public void setDescriptionFromModel(TextView description, Simple model) {
        if(model.getHtmlDescription() != null && !model.getHtmlDescription().equals(""))
            htmlToTextView(description, model.getHtmlDescription());
        else
            description.setText(model.getDescription());
    }

    /**
     * Rewraps the description so the lines beside the hours table keep their line breaks, then
     * gives the text an end margin. It waits for a global layout pass because line positions and
     * measured heights exist only after layout. The listener removes itself first so it runs once,
     * even though setText and setLayoutParams below trigger another layout.
     */
    public void wrapHours(final RelativeLayout layout) {
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final TextView textview = layout.findViewById(R.id.description);
                final Layout textviewLayout = textview.getLayout();
                final RelativeLayout.LayoutParams textViewLayout = (RelativeLayout.LayoutParams) textview.getLayoutParams();
                // 8 dp converted through densityDpi over the 160 dpi baseline; at 480 dpi this
                // gives 8*480/160 = 24 px.
                final int margins = (8 * layout.getResources().getDisplayMetrics().densityDpi) / DisplayMetrics.DENSITY_DEFAULT;
                final LinearLayout hours = layout.findViewById(R.id.hours);
                if (hours.getVisibility() != View.GONE) {
                    int hoursHeight = hours.getMeasuredHeight();
                    int[] hoursPosition = new int[2];
                    int[] textViewPosition = new int[2];
                    layout.getLocationInWindow(hoursPosition);
                    textview.getLocationInWindow(textViewPosition);
                    // Starts the running height at the vertical offset of the description's top
                    // from the enclosing layout's top, both in window coordinates, so lines are
                    // counted from where the layout begins.
                    int textHeight = textViewPosition[1] - hoursPosition[1];
                    final int lineHeight = textview.getLineHeight();
                    int lineCount = 0;
                    String text = textview.getText().toString();
                    StringBuilder wrappedStart = new StringBuilder();
                    int previousLineEnd = 0;
                    if (text.length() != 0 && textviewLayout != null) {
                        while (textHeight < hoursHeight + margins && lineCount < textviewLayout.getLineCount()) {
                            // Wrap all lines the hours table will be drawn next to
                            // For everything before that, we should align it to remove the tabs
                            int lineEnd = textviewLayout.getLineEnd(lineCount);
                            // True when this laid-out line already contains an explicit newline
                            // from the text itself.
                            boolean newLine = text.substring(previousLineEnd, lineEnd).contains("\n");
                            // A soft-wrapped line is trimmed and given an explicit break so it
                            // keeps the break it had while narrowed next to the table; a line with
                            // its own newline is copied unchanged.
                            if (lineEnd > 0 && !newLine && previousLineEnd != lineEnd) {
                                String line = text.substring(previousLineEnd, lineEnd).trim();
                                wrappedStart.append(line);
                                // In addition to assigning the newline the hours menu might fall mid line and not join up
                                wrappedStart.append("\n");
                            } else if(newLine)
                                wrappedStart.append(text.substring(previousLineEnd, lineEnd));
                            textHeight += lineHeight;
                            lineCount++;
                            previousLineEnd = lineEnd;
                        }

                        // Text after the last processed line is appended trimmed and without
                        // forced breaks, so it reflows across the full width.
                        wrappedStart.append(text.substring(previousLineEnd).trim());
                        textview.setText(wrappedStart.toString());
                    }

                }
                // The right margin is set even when the hours table is hidden; the end margin is
                // set as well on API 17 and later, where layouts can be right-to-left.
                textViewLayout.setMargins(textViewLayout.leftMargin, textViewLayout.topMargin, margins, textViewLayout.bottomMargin);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    textViewLayout.setMarginEnd(margins);
                }
                textview.setLayoutParams(textViewLayout);
            }
        });
    }

    /**
     * The address line is shown trimmed or hidden. City, state and zip are filled only when an
     * address or city exists; the city gets a trailing comma only when a non-blank state follows,
     * so city " Aspen " and state "CO" show "Aspen," and "CO".
     */
    public void buildAddress(Business business, View view) {
        if(!TextUtils.isEmpty(business.getAddress()))
            ((TextView)view.findViewById(R.id.address)).setText(business.getAddress().trim());
        else
            view.findViewById(R.id.address).setVisibility(View.GONE);

        if(!(TextUtils.isEmpty(business.getAddress()) && TextUtils.isEmpty(business.getCity()))) {
            // Split out address components into view
            if(business.getCity() != null && !business.getCity().trim().equals("") && business.getState() != null && !business.getState().trim().equals("")) {
                String city = business.getCity().trim() + ",";
                ((TextView)view.findViewById(R.id.city)).setText(city);
            } else if(!TextUtils.isEmpty(business.getCity())){
                ((TextView)view.findViewById(R.id.city)).setText(business.getCity().trim());
            }

            if(!TextUtils.isEmpty(business.getState())) {
                ((TextView)view.findViewById(R.id.state)).setText(business.getState().trim());
            }

            if(!TextUtils.isEmpty(business.getZip())) {
                ((TextView)view.findViewById(R.id.zip)).setText(business.getZip().trim());
            }
        } else {
            if(TextUtils.isEmpty(business.getAddress()))
                view.setVisibility(View.GONE);
            else {
                view.findViewById(R.id.city).setVisibility(View.GONE);
                view.findViewById(R.id.state).setVisibility(View.GONE);
                view.findViewById(R.id.zip).setVisibility(View.GONE);
            }
        }
    }

    public static Boolean checkExtraLargeDisplay(Activity context) {
        // Extra large means a physical screen diagonal above 13.7 inches
        final boolean isExtraLargeDisplay;
        // Computes the physical diagonal from the real pixel size, including system bars, and the
        // per-axis dpi. A 2560 x 1600 screen at 160 dpi both ways is 16 x 10 inches, about 18.87
        // inches diagonal, so true. Before API 17 it always returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            float widthInches = size.x / metrics.xdpi;
            float heightInches = size.y / metrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            isExtraLargeDisplay = (diagonalInches > 13.7);
        } else {
            isExtraLargeDisplay = false;
        }
        return isExtraLargeDisplay;
    }

    /**
     * Collapses Monday to Sunday into runs of consecutive days whose hour lists
     * Hours.hoursListEqual reports equal, one run per line: the days view gets "Mon - Fri" for a
     * range or the full name for a single day, and the hours view gets "open - close" per slot or
     * "Closed" when a day has no list. When hours is null, neither view is touched.
     */
    public void buildHoursText(Map<String, List<Hours>> hours, TextView hoursTextView, TextView daysTextView, Boolean checkDelivery) {
        // LinkedHashMap keeps insertion order, so the key loop walks the week from Monday; the
        // abbreviations are also the keys looked up in hours.
        Map<String, String> daysMapping = new LinkedHashMap<String, String>() {{
            put("Mon", "Monday");
            put("Tue", "Tuesday");
            put("Wed", "Wednesday");
            put("Thu", "Thursday");
            put("Fri", "Friday");
            put("Sat", "Saturday");
            put("Sun", "Sunday");
        }};
        StringBuilder days = new StringBuilder();
        StringBuilder hoursString = new StringBuilder();

        if(hours != null) {
            String previousDay = "";
            String closingDay = "";
            List<Hours> previousHours = null;
            for(String possibleDay : daysMapping.keySet()) {
                // The first day opens the first run.
                if(previousDay.equals("")) {
                    previousHours = hours.get(possibleDay);
                    previousDay = possibleDay;
                } else if(!Hours.hoursListEqual(previousHours, hours.get(possibleDay))) {
                    boolean multiline = false;
                    boolean onDemand = false;
                    if(previousHours == null) {
                        hoursString.append("Closed\n");
                    } else {
                        StringBuilder currentHours = null;
                        // Several slots in one day are joined by newlines, and multiline adds a
                        // blank line after the day label to keep the two columns roughly aligned.
                        for (Hours h : previousHours) {
                            if (currentHours == null) {
                                currentHours = new StringBuilder();
                            } else {
                                currentHours.append("\n");
                                multiline = true;
                            }
                            // A slot whose open and close are both "?" marks the run as on demand,
                            // and such a run writes neither hours nor days.
                            if(h.getOpen().equals("?") && h.getClose().equals("?"))
                                onDemand = true;
                            else {
                                currentHours.append(h.getOpen());
                                currentHours.append(" - ");
                                currentHours.append(h.getClose());
                            }
                        }
                        // With checkDelivery true, slot times and day labels are never written,
                        // although "Closed" is still written for a day without hours.
                        if (currentHours != null && !checkDelivery && !onDemand) {
                            hoursString.append(currentHours.toString());
                            hoursString.append("\n");
                        }
                    }

                    // Skip adding days if for delivery and if this is an optional listing
                    if(!checkDelivery && !onDemand) {
                        if (!closingDay.equals(""))
                            previousDay += " - " + closingDay;
                        // Only single-day runs are expanded to full names. If Mon to Fri are 9:00
                        // - 17:00 and Sat to Sun 10:00 - 14:00, the days view reads "Mon - Fri"
                        // then "Sat - Sun" and the hours view "9:00 - 17:00" then "10:00 - 14:00".
                        if (!previousDay.contains("-"))
                            previousDay = daysMapping.get(previousDay);
                        days.append(previousDay);
                        days.append("\n");

                        if (multiline) {
                            days.append("\n");
                        }
                    }

                    previousHours = hours.get(possibleDay);
                    previousDay = possibleDay;
                    closingDay = "";
                } else {
                    closingDay = possibleDay;
                }
            }
            // After the loop the run still open is written the same way, but without a trailing
            // newline.
            boolean multiline = false;
            boolean onDemand = false;
            if(previousHours == null) {
                hoursString.append("Closed");
            } else {
                StringBuilder currentHours = null;
                for(Hours h : previousHours) {
                    if(currentHours == null) {
                        currentHours = new StringBuilder();
                    }
                    else {
                        currentHours.append("\n");
                        multiline = true;
                    }

                    if(h.getOpen().equals("?") && h.getClose().equals("?"))
                        onDemand = true;
                    else {
                        currentHours.append(h.getOpen());
                        currentHours.append(" - ");
                        currentHours.append(h.getClose());
                    }
                }
                if(currentHours != null && !checkDelivery && !onDemand)
                    hoursString.append(currentHours.toString());
            }

            // Skip adding days if for delivery and if this is an optional listing
            if(!checkDelivery && !onDemand) {
                if (!closingDay.equals(""))
                    previousDay += " - " + closingDay;
                if (!previousDay.contains("-"))
                    previousDay = daysMapping.get(previousDay);
                days.append(previousDay);
                if (multiline) {
                    days.append("\n");
                }
            }

            daysTextView.setText(days);
            hoursTextView.setText(hoursString);

            daysTextView.setVisibility(View.VISIBLE);
            hoursTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns an indeterminate spinner dialog in the custom style that is already showing and
     * ignores touches outside it, so the caller must keep the reference and dismiss it.
     */
    public static ProgressDialog createProgressDialog(final Context context, String title, String message) {

        ProgressDialog progressDialog = new ProgressDialog(context, R.style.CustomAlertDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        return progressDialog;
    }

    public static void debugText(String label, Object text) {
        // On Android, standard output is redirected to logcat, so these lines appear there.
        System.out.println("DEBUG: " + label + " - " + text);
    }

    public static void debugText(String label) {
        System.out.println("DEBUG: " + label);
    }

    /**
     * Calculate the contrast between two colours, as defined at
     * <a href=http://www.w3.org/TR/WCAG20/>http://www.w3.org/TR/WCAG20/</a>.
     *
     * @param colour1
     *            A colour.
     * @param colour2
     *            Another colour.
     * @return The contrast ratio between the colours.
     */

    private static double contrast(int colour1, int colour2) {
        // Relative luminance runs from 0 for black to 1 for white.
        double luminance1 = Color.luminance(colour1);
        double luminance2 = Color.luminance(colour2);
        // Brighter over darker, each plus 0.05, which keeps the divisor above zero for black:
        // white on black gives 1.05 / 0.05 = 21, identical colours give 1.
        return (Math.max(luminance1, luminance2) + 0.05)
                / (Math.min(luminance1, luminance2) + 0.05);
    }

    /**
     * Pass if the contrast ratio between the colours is above 4.5.
     */
    public static boolean passesContrast(int colour1, int colour2) {
        // Strictly greater, so a ratio of exactly 4.5 fails; white on black, at 21, passes.
        return contrast(colour1, colour2) > 4.5;
    }

}
