package com.galrodor.resortnavigator.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes and back, so it can ride in an intent that another process
 * (e.g. the alarm manager) rebuilds without the app's class loader.
 */
public class ParcelableUtil {

    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            // The bytes are meant only for unmarshall with the same type's creator.
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // The parcel goes back to the pool even when writing throws.
            parcel.recycle();
        }
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // Reading starts from the beginning of the restored data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
