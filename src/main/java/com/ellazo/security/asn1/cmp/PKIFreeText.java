/*
 * Wraps a sequence of UTF8 strings as free text. The sequence constructor checks that every
 * element is a DERUTF8String before keeping it, which keeps the cast in getStringAt valid. The
 * single-string constructor builds a one-element sequence, and the held sequence is itself the
 * encoding.
 */
package com.ellazo.security.asn1.cmp;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERUTF8String;

/** PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String */
public class PKIFreeText extends ASN1Encodable {
    private final ASN1Sequence strings;

    public PKIFreeText(ASN1Sequence seq) {
        // An empty sequence passes this loop and is kept as it is.
        for (int i = 0; i < seq.size(); i++) {
            if (!(seq.getObjectAt(i) instanceof DERUTF8String)) {
                throw new IllegalArgumentException("attempt to insert non UTF8 STRING into PKIFreeText");
            }
        }
        this.strings = seq;
    }

    public PKIFreeText(DERUTF8String p) {
        this.strings = new DERSequence(p);
    }

    public int size() {
        return strings.size();
    }

    public DERUTF8String getStringAt(int i) {
        return (DERUTF8String) strings.getObjectAt(i);
    }

    public DERObject toASN1Object() {
        return strings;
    }
}
