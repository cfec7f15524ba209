/*
 * Rebuilds a result by reading eleven strings or ints and one byte array in a fixed order that
 * must match the writer's order exactly.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a {@link TranskeyResultData} back in the order its writeToParcel wrote it. */
public class TranskeyResultDataCreator implements Parcelable.Creator<TranskeyResultData> {

    @Override
    public TranskeyResultData createFromParcel(Parcel in) {
        TranskeyResultData v = new TranskeyResultData();
        v.cipherData = in.readString();
        v.cipherDataEx = in.readString();
        v.cipherDataExWithPadding = in.readString();
        v.cipherDataPBKDF = in.readString();
        v.dummyData = in.readString();
        // The only array in the result; it is null when the writer recorded a null byte array.
        v.secureKey = in.createByteArray();
        v.dataLength = in.readInt();
        v.secureData = in.readString();
        v.secureDataEx = in.readString();
        v.secureDataWithTimestamp = in.readString();
        v.errorMessage = in.readString();
        // The error and resultCode are the last two reads; their order matters just like the rest.
        v.error = in.readInt();
        v.resultCode = in.readInt();
        return v;
    }

    @Override
    public TranskeyResultData[] newArray(int size) {
        return new TranskeyResultData[size];
    }
}
