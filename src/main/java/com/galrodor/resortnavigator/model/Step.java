/*
 * Carries one hunt step between Android components as a Parcelable, flattened into its ten string
 * fields. writeToParcel and CREATOR must stay in step: a field added to one must be added at the
 * same position in the other, or every later field shifts into the wrong slot.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a scavenger hunt. The type says how it is completed: "answer" (typed answer
 * compared with answer), "qrscan" (scanned code compared with qrval) or "photo" (a picture is
 * uploaded). Submissions are stored under the step's key.
 */
public class Step implements Parcelable {
    private String key;
    private String title;
    private String type;
    private String clue;
    private String answer;
    private String hint;
    private String qrval;
    private String drawable;
    private String hashtag;
    private String shareComment;

    /**
     * createFromParcel starts from this empty instance and then assigns each field directly,
     * without going through the setters.
     */
    public Step() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClue() {
        return clue;
    }

    public void setClue(String clue) {
        this.clue = clue;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getQrval() {
        return qrval;
    }

    public void setQrval(String qrval) {
        this.qrval = qrval;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) {
        this.drawable = drawable;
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

    //region Parcelable
    public static final Creator<Step> CREATOR = new Creator<Step>() {
        @Override
        public Step createFromParcel(Parcel source) {
            // Reads the strings in the order writeToParcel writes them.
            Step step = new Step();
            // readString gives back null wherever writeString was given null, so an unset field
            // comes back null rather than as an empty string.
            step.key = source.readString();
            step.title = source.readString();
            step.type = source.readString();
            step.clue = source.readString();
            // answer, hint and qrval are all Strings, so swapping two of these reads would still
            // compile and run but would quietly exchange their values.
            step.answer = source.readString();
            step.hint = source.readString();
            step.qrval = source.readString();
            step.drawable = source.readString();
            step.hashtag = source.readString();
            step.shareComment = source.readString();
            return step;
        }

        @Override
        public Step[] newArray(int size) {
            // Returns an array of nulls of the requested length, for the framework to fill.
            return new Step[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is key, title, type, clue, answer, hint, qrval, drawable, hashtag,
        // shareComment, and createFromParcel reads in that same order; the flags argument is not
        // consulted.
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(clue);
        dest.writeString(answer);
        dest.writeString(hint);
        dest.writeString(qrval);
        dest.writeString(drawable);
        dest.writeString(hashtag);
        dest.writeString(shareComment);
    }
    //endregion
}
