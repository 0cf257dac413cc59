package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tab of a tabbed screen: its title and the id of the database context it lists
 * (e.g. "events-resort"). A list of these travels as the "itemTabs" extra.
 */
public class Tab implements Parcelable {
    /**
     * Either field may be null, because writeString and readString carry a null through the
     * parcel.
     */
    private String id;
    private String title;

    public Tab() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    //region Parcelable
    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel source) {
            // Same order as writeToParcel: id, then title.
            Tab tab = new Tab();
            tab.id = source.readString();
            tab.title = source.readString();
            return tab;
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel. A new field has to be written and read at
        // the same position in both.
        dest.writeString(id);
        dest.writeString(title);
    }
    //endregion
}
