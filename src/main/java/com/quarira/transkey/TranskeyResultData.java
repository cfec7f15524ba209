/*
 * Carries the outcome of a keypad session across a Parcel. That outcome holds several cipher and
 * secure data strings, a dummy data string, the secure key bytes, a data length, an error message,
 * and error and result codes. No field has a default, so unset strings and secureKey are written
 * as null.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyResultData implements Parcelable {
    public String cipherData;
    public String cipherDataEx;
    public String cipherDataExWithPadding;
    public String cipherDataPBKDF;
    public String dummyData;
    public int dataLength;
    public String secureData;
    public String secureDataEx;
    public String secureDataWithTimestamp;
    public byte[] secureKey;
    public String errorMessage;
    public int error;
    public int resultCode;

    /**
     * Parcelable looks up this public static CREATOR to rebuild instances from a parcel.
     */
    public static final Creator<TranskeyResultData> CREATOR = new TranskeyResultDataCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cipherData);
        dest.writeString(cipherDataEx);
        dest.writeString(cipherDataExWithPadding);
        dest.writeString(cipherDataPBKDF);
        dest.writeString(dummyData);
        // secureKey is written between dummyData and dataLength rather than in declaration order,
        // so a reader must follow this sequence.
        dest.writeByteArray(secureKey);
        dest.writeInt(dataLength);
        dest.writeString(secureData);
        dest.writeString(secureDataEx);
        dest.writeString(secureDataWithTimestamp);
        dest.writeString(errorMessage);
        dest.writeInt(error);
        dest.writeInt(resultCode);
    }
}
