/*
 * Rebuilds a Parcel, and from it a Parcelable, out of raw marshalled bytes.
 */
package com.sensetime.faceapi.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelUtils {

    public static Parcel toParcel(byte[] data) {
        if (data == null) {
            return null;
        }

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // Rewinds to the start so that reading begins at the first unmarshalled byte.
        parcel.setDataPosition(0);
        return parcel;
    }

    public static <T> T parseParcelable(byte[] data, Parcelable.Creator<T> creator) {
        if (data == null) {
            return null;
        }

        Parcel parcel = toParcel(data);
        T result = creator.createFromParcel(parcel);
        // The parcel is recycled as soon as the creator returns, so the creator must not keep a
        // reference to it.
        parcel.recycle();
        return result;
    }
}
