/*
 * Wraps one picture address so it can be passed between Android components as a Parcelable; the
 * parcel carries just the url string, written by writeToParcel and read back by CREATOR into a
 * fresh instance.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of a reservation unit, shown by the photo dialog from its url.
 */
public class Photo implements Parcelable {
    private String url;

    public Photo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    //region Parcelable
    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            Photo photo = new Photo();
            // A null url is written and read back as null, so an unset photo stays unset after the
            // round trip.
            photo.url = source.readString();
            return photo;
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }
    //endregion
}
