/*
 * Describes a button on a detail screen: icon, title, an action with its key, an analytics label,
 * a list of text and value parameters, and icon data. Both the button and its nested parameter
 * type are Parcelable. The button's parcel nests the parameters as a typed list and the icon data
 * as its own Parcelable, so each type's read and write sides must stay in the same order.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DetailButton implements Parcelable {

    private String icon;
    private String title;
    private String action;
    private String actionKey;
    private String analyticsTitle;
    private ArrayList<DetailActionParams> actionParams;
    private IconData iconData;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getAnalyticsTitle() {
        return analyticsTitle;
    }

    public void setAnalyticsTitle(String analyticsTitle) {
        this.analyticsTitle = analyticsTitle;
    }

    public ArrayList<DetailActionParams> getActionParams() {
        return actionParams;
    }

    public void setActionParams(ArrayList<DetailActionParams> actionParams) {
        this.actionParams = actionParams;
    }

    public IconData getIconData() {
        return iconData;
    }

    public void setIconData(IconData iconData) {
        this.iconData = iconData;
    }

    /**
     * A text and value pair carried with a button's action, parcelled as two strings, text then
     * value.
     */
    public static class DetailActionParams implements Parcelable {
        private String text;
        private String value;

        /**
         * Builds an empty pair to be filled through the setters.
         */
        public DetailActionParams() {}

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        //region Parcelable
        protected DetailActionParams(Parcel in) {
            // Reads text before value, the same order writeToParcel uses.
            text = in.readString();
            value = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeString(value);
        }

        public static final Creator<DetailActionParams> CREATOR = new Creator<DetailActionParams>() {
            @Override
            public DetailActionParams createFromParcel(Parcel in) {
                // Delegates to the parcel constructor, so the read order lives in one place.
                return new DetailActionParams(in);
            }

            @Override
            public DetailActionParams[] newArray(int size) {
                return new DetailActionParams[size];
            }
        };
        //endregion
    }

    //region Parcelable
    public static final Creator<DetailButton> CREATOR = new Creator<DetailButton>() {
        @Override
        public DetailButton createFromParcel(Parcel source) {
            // Reads in write order: five strings, then the parameter list, then the icon data.
            DetailButton detailButton = new DetailButton();
            detailButton.icon = source.readString();
            detailButton.title = source.readString();
            detailButton.action = source.readString();
            detailButton.actionKey = source.readString();
            detailButton.analyticsTitle = source.readString();
            // Uses the nested CREATOR, so each element is rebuilt by the protected parcel
            // constructor. A list written as null comes back null.
            detailButton.actionParams = source.createTypedArrayList(DetailActionParams.CREATOR);
            // Passes IconData's class loader so the platform can load the class named in the
            // parcel. A null written by writeToParcel reads back as null.
            detailButton.iconData = source.readParcelable(IconData.class.getClassLoader());
            return detailButton;
        }

        @Override
        public DetailButton[] newArray(int size) {
            return new DetailButton[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeString(action);
        dest.writeString(actionKey);
        dest.writeString(analyticsTitle);
        dest.writeTypedList(actionParams);
        // Flags 0 marks an ordinary write rather than a return value.
        dest.writeParcelable(iconData, 0);
    }
    //endregion
}
