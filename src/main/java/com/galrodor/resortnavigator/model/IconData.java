/*
 * Holds the display data for an icon as six strings: two colours, a style, a set, an svg string
 * and a title. It copies them through a Parcel. It declares no constructor, so CREATOR builds it
 * with the implicit no-argument one and fills each field in the order writeToParcel wrote it.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IconData implements Parcelable{
    private String colorIconShape;
    private String colorIconBackground;
    private String iconStyle;
    private String iconSet;
    private String svg;
    private String title;

    public String getColorIconShape() {
        return colorIconShape;
    }

    public void setColorIconShape(String colorIconShape) {
        this.colorIconShape = colorIconShape;
    }

    public String getColorIconBackground() {
        return colorIconBackground;
    }

    public void setColorIconBackground(String colorIconBackground) {
        this.colorIconBackground = colorIconBackground;
    }

    public String getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public String getIconSet() {
        return iconSet;
    }

    public void setIconSet(String iconSet) {
        this.iconSet = iconSet;
    }

    public String getSvg() {
        return svg;
    }

    public void setSvg(String svg) {
        this.svg = svg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) { this.title = title; }

    public static final Parcelable.Creator<IconData> CREATOR = new Parcelable.Creator<IconData>()
    {
        // iconSet is read before iconStyle, the reverse of their declaration order, because
        // writeToParcel writes them that way. Both sides must keep the same sequence, or the two
        // values swap.
        public IconData createFromParcel(Parcel in)
        {
            IconData iconData = new IconData();
            iconData.colorIconShape = in.readString();
            iconData.colorIconBackground = in.readString();
            iconData.iconSet = in.readString();
            iconData.iconStyle = in.readString();
            iconData.svg = in.readString();
            iconData.title = in.readString();
            return iconData;
        }

        public IconData[] newArray(int size)
        {
            return new IconData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All six values are strings, so a null field is written as a null string and comes back
        // as null.
        dest.writeString(colorIconShape);
        dest.writeString(colorIconBackground);
        dest.writeString(iconSet);
        dest.writeString(iconStyle);
        dest.writeString(svg);
        dest.writeString(title);
    }
}
