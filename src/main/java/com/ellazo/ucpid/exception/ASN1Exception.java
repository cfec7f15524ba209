/*
 * Carries a numeric code together with a formatted message of the form "[code] text". The code
 * picks a MessageFormat pattern and the arguments fill its placeholders. Exceptions made from a
 * plain message get code -1.
 */
package com.ellazo.ucpid.exception;

import java.text.MessageFormat;

/**
 * An encode or decode failure of a UCPID structure. A numeric code picks the message; its arguments
 * name the class and the element count or tag involved.
 */
public class ASN1Exception extends RuntimeException {
    private final int code;

    public ASN1Exception(String message) {
        super(message);
        this.code = -1;
    }

    public ASN1Exception(int code, Object[] args) {
        super(message(code, args));
        this.code = code;
    }

    public ASN1Exception(int code, Object[] args, Throwable cause) {
        super(message(code, args), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    static String message(int code, Object[] args) {
        String pattern;
        switch (code) {
            case 20:   pattern = "{0}: missing required element {1}"; break;
            case 22:   pattern = "{0}: failed to encode"; break;
            case 50:   pattern = "{0}: unknown tag [{1}]"; break;
            case 1001: pattern = "{0}: no ASN.1 data"; break;
            case 1002: pattern = "{0}: failed to decode"; break;
            case 1004: pattern = "{0}: expected {1} elements"; break;
            case 1006: pattern = "{0}: unexpected tag [{1}]"; break;
            case 5003: pattern = "{0}: invalid structure"; break;
            default:   pattern = "{0}: ASN.1 error"; break;
        }
        // Example: code 1004 with {"UCPIDRequest", 2} gives "[1004] UCPIDRequest: expected 2
        // elements". Unknown codes use the generic pattern. Null args become an empty array, which
        // leaves the placeholders as written.
        return "[" + code + "] " + MessageFormat.format(pattern, args == null ? new Object[0] : args);
    }
}
