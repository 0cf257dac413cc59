package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One opening period of a day, e.g. open "9:00 AM" and close "5:00 PM". Lists of these are kept
 * per short day name ("Mon", "Tue", ...). An entry with "?" for both open and close marks the
 * listing as on demand.
 */
public class Hours implements Parcelable {
    private String open;
    private String close;

    public Hours() {
    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }

    /**
     * True when both lists hold the same periods in the same order. Two missing lists are equal
     * (both days closed); a missing list never equals a present one.
     */
    public static boolean hoursListEqual(List<Hours> first, List<Hours> second) {
        // A null list means the day is closed. Two closed days are equal, and a closed day never
        // equals an open one.
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        // Order matters: [9:00 AM–12:00 PM, 1:00 PM–5:00 PM] does not equal the same two periods
        // reversed.
        for (int i = 0; i < first.size(); i++) {
            Hours a = first.get(i);
            Hours b = second.get(i);
            // A null entry equals only another null entry in the same position.
            if (a == null || b == null) {
                if (a != b) {
                    return false;
                }
            } else if (!stringEqual(a.open, b.open) || !stringEqual(a.close, b.close)) {
                return false;
            }
        }
        return true;
    }

    private static boolean stringEqual(String a, String b) {
        // Compares null-safely, so two missing times count as equal.
        return a == null ? b == null : a.equals(b);
    }

    //region Parcelable
    public static final Creator<Hours> CREATOR = new Creator<Hours>() {
        @Override
        public Hours createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: open, then close.
            Hours hours = new Hours();
            hours.open = source.readString();
            hours.close = source.readString();
            return hours;
        }

        @Override
        public Hours[] newArray(int size) {
            return new Hours[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These two writes have to stay in the order that createFromParcel reads them.
        dest.writeString(open);
        dest.writeString(close);
    }
    //endregion
}
