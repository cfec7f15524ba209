/*
 * Caller-facing keypad settings with defaults: keypad type 5, input type 0, maximum length 16,
 * minimum length 0, and every switch off. They are flattened into a Parcel through writeToParcel
 * and the shared CREATOR. Messages here are Strings, including disableSymbolMessage, which
 * TransKeyViewDataParcel holds as an int under the same name.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyParams implements Parcelable {

    public int keypadType = 5;
    public int inputType = 0;
    public int inputMaxLength = 16;
    public int inputMinLength = 0;
    public boolean disableSymbol = false;
    public boolean disableSpace = false;

    public int cancelBtnOption = 0;
    public int completeBtnOption = 0;

    public boolean useRandomNumpad = false;
    public boolean useAutoFocusing = false;
    public boolean useLandscapeScale = false;
    public boolean useNavibar = false;

    public String nameLabel;
    public String disableSymbolMessage;
    public String hint;
    public String maxLengthMessage;
    public String minLengthMessage;
    public String popupTitle;

    public int inputPlainVisibleLength = 0;

    /**
     * Parcelable looks up this public static CREATOR to rebuild instances from a parcel.
     */
    public static final Creator<TranskeyParams> CREATOR = new TranskeyParamsCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is fixed and positional, with nameLabel third rather than with the other
        // strings, so a reader must use this same sequence.
        dest.writeInt(keypadType);
        dest.writeInt(inputType);
        dest.writeString(nameLabel);
        dest.writeInt(inputMaxLength);
        dest.writeInt(inputMinLength);
        // Each boolean goes out as a one-element array and must be read back as an array.
        dest.writeBooleanArray(new boolean[]{disableSymbol});
        dest.writeBooleanArray(new boolean[]{disableSpace});
        dest.writeString(disableSymbolMessage);
        dest.writeString(hint);
        dest.writeString(maxLengthMessage);
        dest.writeString(minLengthMessage);
        dest.writeInt(cancelBtnOption);
        dest.writeInt(completeBtnOption);
        dest.writeString(popupTitle);
        dest.writeBooleanArray(new boolean[]{useRandomNumpad});
        dest.writeBooleanArray(new boolean[]{useAutoFocusing});
        dest.writeBooleanArray(new boolean[]{useLandscapeScale});
        dest.writeBooleanArray(new boolean[]{useNavibar});
        dest.writeInt(inputPlainVisibleLength);
    }
}
