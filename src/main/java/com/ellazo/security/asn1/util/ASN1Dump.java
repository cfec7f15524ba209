/*
 * Renders an ASN.1 structure as indented text: dumpAsString calls dump, which recurses and appends
 * to one shared StringBuilder. Sequences and sets print their name and then each child four spaces
 * deeper. Tagged objects print their tag number and recurse into the inner object, and other
 * objects print a short class name and their string form.
 */
package com.ellazo.security.asn1.util;

import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1Set;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObject;

import java.util.Enumeration;

/**
 * Indented text form of an ASN.1 structure, for logs.
 */
public class ASN1Dump {

    private static void dump(String indent, DERObject obj, StringBuilder buf) {
        if (obj instanceof ASN1Sequence || obj instanceof ASN1Set) {
            boolean isSeq = obj instanceof ASN1Sequence;
            buf.append(indent).append(isSeq ? "Sequence" : "Set").append('\n');
            // Sequences and sets are walked the same way. A null element prints NULL instead of
            // recursing.
            Enumeration e = isSeq ? ((ASN1Sequence) obj).getObjects() : ((ASN1Set) obj).getObjects();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                if (o == null) {
                    buf.append(indent).append("    NULL\n");
                } else {
                    dump(indent + "    ", ((DEREncodable) o).getDERObject(), buf);
                }
            }
        } else if (obj instanceof ASN1TaggedObject) {
            ASN1TaggedObject t = (ASN1TaggedObject) obj;
            buf.append(indent).append("Tagged [").append(t.getTagNo()).append(']')
               .append(t.isExplicit() ? "" : " IMPLICIT").append('\n');
            dump(indent + "    ", t.getObject(), buf);
        } else if (obj != null) {
            // The DER prefix is stripped from the simple class name, so a DERInteger prints as
            // Integer(...). A null obj prints nothing.
            buf.append(indent).append(obj.getClass().getSimpleName().replace("DER", ""))
               .append('(').append(obj).append(")\n");
        }
    }

    public static String dumpAsString(Object obj) {
        StringBuilder buf = new StringBuilder();
        if (obj instanceof DEREncodable) {
            dump("", ((DEREncodable) obj).getDERObject(), buf);
        } else {
            buf.append("unknown object type ").append(obj);
        }
        return buf.toString();
    }
}
