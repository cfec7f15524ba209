/*
 * Wraps a UTCTime as the single value of a PKCS#9 signingTime attribute, ready to be placed among
 * the signed attributes.
 */
package zenvetia.core.jarsigner;

import zenvetia.core.crypto.asn1.UTCTime;
import zenvetia.core.crypto.pkcs7.Attribute;

/** The signingTime signed attribute (PKCS#9). */
public class SigningTime extends Attribute {
    public SigningTime(UTCTime time) {
        super("1.2.840.113549.1.9.5", time);
    }
}
