/*
 * Rebuilds a parcel object by reading its fields one after another in a fixed order of ints,
 * strings, arrays and booleans. Parcel stores no field names, so this order and each read's type
 * must match the writer exactly; a single mismatch shifts every later read. Each boolean comes
 * from a boolean array whose first element is taken.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a {@link TransKeyViewDataParcel} back in the order its writeToParcel wrote it. */
public class TransKeyViewDataParcelCreator implements Parcelable.Creator<TransKeyViewDataParcel> {

    @Override
    public TransKeyViewDataParcel createFromParcel(Parcel in) {
        TransKeyViewDataParcel v = new TransKeyViewDataParcel();
        v.keypadType = in.readInt();
        v.inputType = in.readInt();
        v.inputMaxLength = in.readInt();
        v.inputMinLength = in.readInt();
        v.cancelBtnOption = in.readInt();
        v.nameLabel = in.readString();
        // createStringArray and createByteArray return null when the writer recorded a null array,
        // so these fields can be null.
        v.textPair = in.createStringArray();
        v.keypadLabel = in.readString();
        v.secureKey = in.createByteArray();
        v.dataLength = in.readInt();
        v.inputHintLength = in.readInt();
        v.completeBtnOption = in.readInt();
        // Each flag is read as an array, and its first element is taken. An empty array throws
        // ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
        v.useRandomNumpadFlag = in.createBooleanArray()[0];
        v.disableSymbolFlag = in.createBooleanArray()[0];
        v.disableSpaceFlag = in.createBooleanArray()[0];
        v.hintText = in.readString();
        v.minLengthLabel = in.readString();
        v.secureData = in.readString();
        // This value is read as an int, not as a string.
        v.disableSymbolMessage = in.readInt();
        v.hintLength = in.readInt();
        v.sessionCount = in.readInt();
        v.secureDataLength = in.readInt();
        v.resultCode = in.readInt();
        v.completeBtnFlag = in.createBooleanArray()[0];
        v.dummyFlag = in.createBooleanArray()[0];
        v.cancelBtnFlagText = in.readString();
        v.errorMessage = in.readString();
        v.cancelBtnFlag = in.createBooleanArray()[0];
        v.inputPlainVisibleLength = in.readInt();
        v.sessionIndex = in.readInt();
        v.useAutoFocusingFlag = in.createBooleanArray()[0];
        v.dummyDataFlag = in.createBooleanArray()[0];
        v.secureDataFlag = in.createBooleanArray()[0];
        v.maxLengthMessageLength = in.readInt();
        v.cipherFlag = in.createBooleanArray()[0];
        v.popupTitle = in.readString();
        v.secureFlag = in.createBooleanArray()[0];
        // Unlike the other flags, this one is read as an int rather than from a boolean array.
        v.inputPlainVisibleFlag = in.readInt();
        v.cipherDataFlag = in.createBooleanArray()[0];
        v.secureKeyFlag = in.createBooleanArray()[0];
        v.dataFlag = in.createBooleanArray()[0];
        v.useNavibarFlag = in.createBooleanArray()[0];
        v.secureDataCount = in.readInt();
        v.sessionCountExtra = in.readInt();
        v.useLandscapeScaleFlag = in.createBooleanArray()[0];
        v.keypadRandomFlag = in.createBooleanArray()[0];
        return v;
    }

    @Override
    public TransKeyViewDataParcel[] newArray(int size) {
        // Returns an array of the requested size filled with nulls.
        return new TransKeyViewDataParcel[size];
    }
}
