/*
 * Rebuilds the parameters by reading their fields in one fixed order that must match the writer's
 * field for field. Each boolean is read as an array and its first element is taken.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads a {@link TranskeyParams} back in the order its writeToParcel wrote it. */
public class TranskeyParamsCreator implements Parcelable.Creator<TranskeyParams> {

    @Override
    public TranskeyParams createFromParcel(Parcel in) {
        TranskeyParams v = new TranskeyParams();
        v.keypadType = in.readInt();
        v.inputType = in.readInt();
        v.nameLabel = in.readString();
        v.inputMaxLength = in.readInt();
        v.inputMinLength = in.readInt();
        // An empty array here throws ArrayIndexOutOfBoundsException, and a null array throws
        // NullPointerException.
        v.disableSymbol = in.createBooleanArray()[0];
        v.disableSpace = in.createBooleanArray()[0];
        // The symbol message is read as a string here.
        v.disableSymbolMessage = in.readString();
        v.hint = in.readString();
        v.maxLengthMessage = in.readString();
        v.minLengthMessage = in.readString();
        v.cancelBtnOption = in.readInt();
        v.completeBtnOption = in.readInt();
        v.popupTitle = in.readString();
        v.useRandomNumpad = in.createBooleanArray()[0];
        v.useAutoFocusing = in.createBooleanArray()[0];
        v.useLandscapeScale = in.createBooleanArray()[0];
        v.useNavibar = in.createBooleanArray()[0];
        v.inputPlainVisibleLength = in.readInt();
        return v;
    }

    @Override
    public TranskeyParams[] newArray(int size) {
        // Returns an array of the requested size filled with nulls.
        return new TranskeyParams[size];
    }
}
