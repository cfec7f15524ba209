package com.sg.welleza.api.pkcs12;

import com.sg.welleza.api.exception.SGException;

/** A PKCS#12 file that can't be read or made. */
public class SGPKCS12Exception extends SGException {
    public SGPKCS12Exception(String message) {
        super(message);
    }

    public SGPKCS12Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
