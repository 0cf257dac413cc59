/*
 * Holds one hunt: text fields, flags, a duration and a list of Step objects, plus the title and
 * description it inherits from Simple. The Firebase annotation lets a database record carry
 * properties this class lacks without breaking the mapping. Instances move between Android
 * components as a Parcel. writeToParcel writes every field in a fixed sequence, and CREATOR reads
 * them back in that same sequence into a new Hunt, so the two lists must always change together.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class Hunt extends Simple implements Parcelable {
    private String key;
    private boolean userStarted;
    private String type;
    private String prize;
    private String hashtag;
    private String shareComment;
    /**
     * Boxed, but writeToParcel unboxes listed and ordered, so the constructor gives both a false
     * value up front.
     */
    private Boolean listed;
    private Boolean ordered;
    private int duration;
    /**
     * Starts as an empty list in the constructor. The parcel code writes and reads it as a typed
     * list through Step.CREATOR, so each element is itself Parcelable.
     */
    private List<Step> steps;
    /**
     * Declaring drawable here hides the drawable field inherited from Simple, which Location reads
     * directly. The getter, setter and parcel code in this class all use this one.
     */
    private String drawable;
    private boolean requiresLogin;
    private String disclaimer;
    private boolean disclaimerRequired;

    /**
     * Also called by CREATOR, which then overwrites the defaults with the values read from the
     * parcel.
     */
    public Hunt() {
        listed = false;
        ordered = false;
        steps = new ArrayList<>();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isUserStarted() {
        return userStarted;
    }

    public void setUserStarted(boolean userStarted) {
        this.userStarted = userStarted;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrize() {
        return prize;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getShareComment() {
        return shareComment;
    }

    public void setShareComment(String shareComment) {
        this.shareComment = shareComment;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public Boolean getListed() {
        return listed;
    }

    public void setListed(Boolean listed) {
        this.listed = listed;
    }

    public Boolean getOrdered() {
        return ordered;
    }

    public void setOrdered(Boolean ordered) {
        this.ordered = ordered;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public void setSteps(List<Step> steps) {
        this.steps = steps;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) { this.drawable = drawable; }

    public boolean isRequiresLogin() {
        return requiresLogin;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public boolean isDisclaimerRequired() {
        return disclaimerRequired;
    }

    public void setDisclaimerRequired(boolean disclaimerRequired) {
        this.disclaimerRequired = disclaimerRequired;
    }

    public static final Parcelable.Creator<Hunt> CREATOR = new Parcelable.Creator<Hunt>()
    {
        // Reads in exactly the order writeToParcel writes: seven strings, two flag bytes, the int
        // duration, the step list, drawable, two more flag bytes, disclaimer and a last flag byte.
        // Any byte other than 0 reads as true.
        public Hunt createFromParcel(Parcel in)
        {
            Hunt hunt = new Hunt();
            hunt.key = in.readString();
            hunt.type = in.readString();
            hunt.title = in.readString();
            hunt.description = in.readString();
            hunt.prize = in.readString();
            hunt.hashtag = in.readString();
            hunt.shareComment = in.readString();
            hunt.listed = in.readByte() != 0;
            hunt.ordered = in.readByte() != 0;
            hunt.duration = in.readInt();
            hunt.steps = in.createTypedArrayList(Step.CREATOR);
            hunt.drawable = in.readString();
            // userStarted travels after drawable rather than next to the other flags, and its
            // position here must stay matched to the write side.
            hunt.userStarted = in.readByte() != 0;
            hunt.requiresLogin = in.readByte() != 0;
            hunt.disclaimer = in.readString();
            hunt.disclaimerRequired = in.readByte() != 0;
            return hunt;
        }

        public Hunt[] newArray(int size)
        {
            return new Hunt[size];
        }


    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with createFromParcel. Inserting, removing or moving a field
        // here without the same change there shifts every later read.
        dest.writeString(key);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(prize);
        dest.writeString(hashtag);
        dest.writeString(shareComment);
        // Each boolean goes out as byte 1 or 0. For example, listed true writes 1, which
        // createFromParcel turns back into true.
        dest.writeByte((byte) (listed ? 1 : 0));
        dest.writeByte((byte) (ordered ? 1 : 0));
        dest.writeInt(duration);
        dest.writeTypedList(steps);
        dest.writeString(drawable);
        dest.writeByte((byte) (userStarted ? 1 : 0));
        dest.writeByte((byte) (requiresLogin ? 1 : 0));
        dest.writeString(disclaimer);
        dest.writeByte((byte) (disclaimerRequired ? 1 : 0));
    }
}
