/*
 * Holds the full state of a keypad view and flattens it into an Android Parcel so it can be passed
 * between components. That state covers the keypad type, input limits, labels, hint and popup
 * texts, a secure key byte array, and many boolean switches and counters. Fields never assigned
 * are written with the defaults set here: empty strings, nulls, zeros and false. writeToParcel
 * writes the fields in its own fixed order, which differs from the declaration order, so any
 * reader of the parcel must consume them in exactly that sequence.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TransKeyViewDataParcel implements Parcelable {
    int keypadType;
    int inputType;
    int inputMaxLength;
    int inputMinLength;
    int cancelBtnOption;
    String nameLabel;
    /**
     * textPair starts as a two-element array of nulls, and writeStringArray records the array
     * length, so a reader gets back an array of the same size.
     */
    String[] textPair = new String[2];
    String keypadLabel = "";
    /**
     * secureKey stays null unless assigned, and Parcel.writeByteArray accepts null.
     */
    byte[] secureKey;
    int dataLength;
    int inputHintLength;
    int completeBtnOption;
    boolean useRandomNumpadFlag;
    boolean disableSymbolFlag;
    boolean disableSpaceFlag;
    String hintText;
    String minLengthLabel = "";
    String popupTitle;
    String secureData = "";
    int disableSymbolMessage;
    int hintLength = 0;
    int secureDataLength = 0;
    int sessionCount = 0;
    boolean completeBtnFlag = false;
    boolean dummyFlag = false;
    String cancelBtnFlagText = "";
    String errorMessage = null;
    boolean useAutoFocusingFlag = false;
    boolean dummyDataFlag = false;
    int sessionIndex = 0;
    int maxLengthMessageLength = 0;
    int inputPlainVisibleLength = 0;
    boolean useNavibarFlag = false;
    boolean useLandscapeScaleFlag = false;
    int resultCode = 0;
    boolean cancelBtnFlag = false;
    boolean cipherFlag = false;
    boolean secureFlag = false;
    boolean cipherDataFlag = false;
    boolean secureKeyFlag = false;
    boolean dataFlag = false;
    boolean secureDataFlag = false;
    boolean keypadRandomFlag = false;
    int inputPlainVisibleFlag = 0;
    int secureDataCount = 0;
    int sessionCountExtra = 0;

    /**
     * Parcelable requires a public static field named CREATOR, which the platform locates by
     * reflection to rebuild instances.
     */
    public static final Creator<TransKeyViewDataParcel> CREATOR = new TransKeyViewDataParcelCreator();

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here is positional and carries no field names, so inserting, removing or
        // reordering a line shifts every value after it for whoever reads the parcel.
        dest.writeInt(keypadType);
        dest.writeInt(inputType);
        dest.writeInt(inputMaxLength);
        dest.writeInt(inputMinLength);
        dest.writeInt(cancelBtnOption);
        dest.writeString(nameLabel);
        dest.writeStringArray(textPair);
        dest.writeString(keypadLabel);
        dest.writeByteArray(secureKey);
        dest.writeInt(dataLength);
        dest.writeInt(inputHintLength);
        dest.writeInt(completeBtnOption);
        // Each boolean is wrapped in a one-element array, so each flag takes an array length plus
        // its value, and a reader must read a boolean array per flag rather than a single byte.
        dest.writeBooleanArray(new boolean[]{useRandomNumpadFlag});
        dest.writeBooleanArray(new boolean[]{disableSymbolFlag});
        dest.writeBooleanArray(new boolean[]{disableSpaceFlag});
        dest.writeString(hintText);
        dest.writeString(minLengthLabel);
        dest.writeString(secureData);
        dest.writeInt(disableSymbolMessage);
        dest.writeInt(hintLength);
        // sessionCount is written before secureDataLength, the reverse of their declaration order,
        // and a reader has to follow the written order.
        dest.writeInt(sessionCount);
        dest.writeInt(secureDataLength);
        dest.writeInt(resultCode);
        dest.writeBooleanArray(new boolean[]{completeBtnFlag});
        dest.writeBooleanArray(new boolean[]{dummyFlag});
        dest.writeString(cancelBtnFlagText);
        dest.writeString(errorMessage);
        dest.writeBooleanArray(new boolean[]{cancelBtnFlag});
        dest.writeInt(inputPlainVisibleLength);
        dest.writeInt(sessionIndex);
        dest.writeBooleanArray(new boolean[]{useAutoFocusingFlag});
        dest.writeBooleanArray(new boolean[]{dummyDataFlag});
        dest.writeBooleanArray(new boolean[]{secureDataFlag});
        dest.writeInt(maxLengthMessageLength);
        dest.writeBooleanArray(new boolean[]{cipherFlag});
        dest.writeString(popupTitle);
        dest.writeBooleanArray(new boolean[]{secureFlag});
        dest.writeInt(inputPlainVisibleFlag);
        dest.writeBooleanArray(new boolean[]{cipherDataFlag});
        dest.writeBooleanArray(new boolean[]{secureKeyFlag});
        dest.writeBooleanArray(new boolean[]{dataFlag});
        dest.writeBooleanArray(new boolean[]{useNavibarFlag});
        dest.writeInt(secureDataCount);
        dest.writeInt(sessionCountExtra);
        dest.writeBooleanArray(new boolean[]{useLandscapeScaleFlag});
        dest.writeBooleanArray(new boolean[]{keypadRandomFlag});
    }
}
