/*
 * Holds one social link as three strings: site, drawable and url. It parcels them in that order,
 * and CREATOR reads them back in the same order into a new instance.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SocialMedia implements Parcelable {
    public final static Parcelable.Creator<SocialMedia> CREATOR = new Parcelable.Creator<SocialMedia>() {

        @Override
        public SocialMedia createFromParcel(Parcel source) {
            SocialMedia socialMedia = new SocialMedia();
            socialMedia.site = source.readString();
            socialMedia.drawable = source.readString();
            socialMedia.url = source.readString();
            return socialMedia;
        }

        @Override
        public SocialMedia[] newArray(int size) {
            return new SocialMedia[size];
        }
    };

    /**
     * Private, so in code only this class, including its nested CREATOR, can create instances. All
     * three fields start null until read or set.
     */
    private SocialMedia() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with createFromParcel's reads; moving a line here without moving its
        // counterpart swaps the values.
        dest.writeString(site);
        dest.writeString(drawable);
        dest.writeString(url);
    }

    private String site;
    private String drawable;
    private String url;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
