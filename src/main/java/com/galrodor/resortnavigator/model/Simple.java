/*
 * Adds an HTML description, an always flag and a map from string keys to Hours lists on top of
 * Base. It also supplies the parcel encoding for that map, which StoreItem calls. setHoursParcel
 * and getHoursParcel must run at the same point in a class's write and read sequences.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Simple extends Base {
    String htmlDescription;
    Boolean always;
    Map<String, List<Hours>> hours;

    /**
     * Package-private, so only classes in this package can construct Simple or extend it directly.
     */
    Simple() {
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public Boolean getAlways() {
        return always;
    }

    public void setAlways(Boolean always) {
        this.always = always;
    }

    public Map<String, List<Hours>> getHours() {
        return hours;
    }

    public void setHours(Map<String, List<Hours>> hours) {
        this.hours = hours;
    }

    /**
     * Gets hours parcel.
     *
     * @param source the source
     * @return the hours parcel
     */
    static Map<String,List<Hours>> getHoursParcel(Parcel source) {
        // Reads a count, then that many key and Hours-list pairs. It always returns a new HashMap,
        // so a map that was null or empty on the writing side comes back empty rather than null.
        int hoursCount = source.readInt();
        Map hours = new HashMap<String,List<Hours>>();
        for (int i = 0; i < hoursCount; i++) {
            hours.put(source.readString(),source.createTypedArrayList(Hours.CREATOR));
        }
        return hours;
    }

    /**
     * Sets hours parcel.
     *
     * @param parcel the parcel
     */
    void setHoursParcel(Parcel parcel) {
        // Example: a map with keys "a" and "b" writes 2, then "a", its list, "b", its list, in the
        // map's iteration order. Null and empty maps both write just 0.
        if(hours != null && !hours.isEmpty()) {
            parcel.writeInt(hours.size());
            for (Map.Entry<String, List<Hours>> entry : hours.entrySet())
            {
                parcel.writeString(entry.getKey());
                parcel.writeTypedList(entry.getValue());
            }
        } else {
            parcel.writeInt(0);
        }
    }

}
