/*
 * Holds a named option with its own list of Rate objects, and parcels the title followed by the
 * rate list. CREATOR reads those two values in the same order into an instance built through the
 * package-private constructor, which it can call as a nested class.
 */
package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class StoreItemSelection implements Parcelable {

    public final static Parcelable.Creator<StoreItemSelection> CREATOR = new Parcelable.Creator<StoreItemSelection>() {

        @Override
        public StoreItemSelection createFromParcel(Parcel source) {
            StoreItemSelection storeItemSelection = new StoreItemSelection();
            storeItemSelection.title = source.readString();
            // A null rates list is written as a length of -1 and read back as null, not as an
            // empty list.
            storeItemSelection.rates = source.createTypedArrayList(Rate.CREATOR);
            return storeItemSelection;
        }

        @Override
        public StoreItemSelection[] newArray(int size) {
            return new StoreItemSelection[size];
        }
    };
    private String title;
    private List<Rate> rates;

    /**
     * Package-private, so code outside this package gets instances only through CREATOR.
     */
    StoreItemSelection() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Rate> getRates() {
        return rates;
    }

    public void setRates(List<Rate> rates) {
        this.rates = rates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // Must follow title here because CREATOR reads the title first.
        dest.writeTypedList(rates);

    }
}
