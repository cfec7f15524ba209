/*
 * Bundles an input string, an encryption type code and any number of encrypted byte arrays, with a
 * readable dump.
 */
package com.zenvatra.saib.api;

import java.util.Arrays;

public class AIBCombineInputInfo {
    public String mInputData;
    public byte[][] mEncData;
    public int mEncType;

    public AIBCombineInputInfo(String pInputData, int pEncType, byte[]... pEncData) throws AIBException {
        mEncType = pEncType;
        mInputData = pInputData;
        // The varargs array is stored by reference.
        mEncData = pEncData;
    }

    @Override
    public String toString() {
        Integer encType;
        String inputData;
        String encData;
        encType = mEncType;
        inputData = mInputData == null ? "NULL" : mInputData;
        // Arrays.toString on byte[][] prints each inner array's default object text, not its
        // bytes.
        encData = mEncData != null ? Arrays.toString(mEncData) : "NULL";

        return String.format("ENCTYPE: [%d] INPUTDATA: [%s] ENCDATA: [%s]", encType, inputData, encData);
    }
}
