/*
 * Holds a submission's completion flag, answer text, drawable name and score. It copies itself
 * through a Parcel, writing and reading the four fields in the same order.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HuntSubmission implements Parcelable{
    private Boolean completed;
    private String answer;
    private String drawable;
    private int scored;

    /**
     * completed starts false so writeToParcel can unbox it. scored starts at -1, which is below
     * any score of zero or more set later.
     */
    public HuntSubmission() {
        this.completed = false;
        this.scored = -1;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getDrawable() {
        return drawable;
    }

    public void setDrawable(String drawable) { this.drawable = drawable; }

    public int getScored() {
        return scored;
    }

    public void setScored(int scored) {
        this.scored = scored;
    }

    public static final Parcelable.Creator<HuntSubmission> CREATOR = new Parcelable.Creator<HuntSubmission>()
    {
        // Starts from the default constructor, then overwrites all four fields in write order: the
        // flag byte, answer, drawable, then the int score.
        public HuntSubmission createFromParcel(Parcel in)
        {
            HuntSubmission huntSubmission = new HuntSubmission();
            huntSubmission.completed = in.readByte() != 0;
            huntSubmission.answer = in.readString();
            huntSubmission.drawable = in.readString();
            huntSubmission.scored = in.readInt();
            return huntSubmission;
        }

        public HuntSubmission[] newArray(int size)
        {
            return new HuntSubmission[size];
        }


    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // completed is written as byte 1 or 0, and any non-zero byte is read back as true.
        dest.writeByte((byte) (completed ? 1 : 0));
        dest.writeString(answer);
        dest.writeString(drawable);
        dest.writeInt(scored);
    }
}
