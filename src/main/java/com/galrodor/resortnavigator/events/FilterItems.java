/*
 * Parcelable holder for the filter's key-to-value map, passed between the events screen and its
 * filter dialog. It is written as an entry count followed by key and value pairs and read back in
 * the same order.
 */
package com.galrodor.resortnavigator.events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class FilterItems implements Parcelable {

    HashMap<String, String> filterMap;

    FilterItems(){
        filterMap = new HashMap<>();
        // A new filter starts with the single entry "hidden" = "false".
        filterMap.put("hidden", "false");

    }

    private FilterItems(Parcel in) {
        filterMap = new HashMap<>();

        // Reads the count first, then that many key and value pairs, matching writeToParcel's
        // order.
        int size = in.readInt();

        for(int i=0; i < size; i++){
            String key = in.readString();
            String value = in.readString();
            filterMap.put(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        int size = filterMap.size();
        parcel.writeInt(size);
        // With no entries only the zero count is written, and the reader's loop then runs zero
        // times.
        if(size > 0) {
            for (Map.Entry<String, String> entry : filterMap.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeString(entry.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FilterItems> CREATOR = new Parcelable.Creator<FilterItems>() {

        @Override
        public FilterItems createFromParcel(Parcel parcel) {
            return new FilterItems(parcel);
        }

        @Override
        public FilterItems[] newArray(int size) {
            return new FilterItems[size];
        }
    };


}
