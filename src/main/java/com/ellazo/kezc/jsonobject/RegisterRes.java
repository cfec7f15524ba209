package com.ellazo.kezc.jsonobject;

import com.ellazo.kezc.util.KICAResult;

/**
 * Which auth types are registered for a certificate: "t" or "f" each.
 */
public class RegisterRes extends KICAResult {
    private String typePIN;
    private String typePTN;
    private String typeBIO;

    public RegisterRes() {
        super(0, null);
    }

    public void setTypePIN(String typePIN) { this.typePIN = typePIN; }

    public void setTypePTN(String typePTN) { this.typePTN = typePTN; }

    public void setTypeBIO(String typeBIO) { this.typeBIO = typeBIO; }
}
