/*
 * Parses a distinguished name's RDNSequence into two parallel lists, one of attribute OIDs and one
 * of their string values, and prints them as "SYM=value" pairs joined by commas. The constructor
 * flattens every RDN set, so a multi-valued RDN becomes several consecutive pairs. toString maps
 * each OID through a symbol table, which is DefaultSymbols unless the caller passes another, and
 * falls back to the dotted id. The parsed sequence is kept and returned unchanged as the ASN.1
 * form, so re-encoding doesn't depend on the lists.
 */
package com.ellazo.security.asn1.x509;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1Set;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERString;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A distinguished name (RDNSequence). Its text form lists the most specific part first,
 * "CN=..,OU=..,O=..,C=..".
 */
public class X509Name extends ASN1Encodable {
    /**
     * Symbol table for toString. The keys are DERObjectIdentifier instances, so a lookup goes
     * through that class's equality, and any OID that isn't here is printed by its dotted id.
     */
    public static final Hashtable DefaultSymbols = new Hashtable();

    static {
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.6"), "C");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.10"), "O");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.11"), "OU");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.3"), "CN");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.7"), "L");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.8"), "ST");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.5"), "SERIALNUMBER");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.9"), "STREET");
        DefaultSymbols.put(new DERObjectIdentifier("2.5.4.12"), "T");
        DefaultSymbols.put(new DERObjectIdentifier("1.2.840.113549.1.9.1"), "E");
        DefaultSymbols.put(new DERObjectIdentifier("0.9.2342.19200300.100.1.25"), "DC");
        DefaultSymbols.put(new DERObjectIdentifier("0.9.2342.19200300.100.1.1"), "UID");
    }

    private final ASN1Sequence seq;
    private final List<DERObjectIdentifier> ordering = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public X509Name(ASN1Sequence seq) {
        this.seq = seq;
        for (int i = 0; i < seq.size(); i++) {
            // Each RDN is a SET of AttributeTypeAndValue, and each of those is a SEQUENCE of the
            // type OID and the value.
            ASN1Set rdn = ASN1Set.getInstance(seq.getObjectAt(i).getDERObject());
            for (int j = 0; j < rdn.size(); j++) {
                ASN1Sequence atv = ASN1Sequence.getInstance(rdn.getObjectAt(j));
                ordering.add(DERObjectIdentifier.getInstance(atv.getObjectAt(0)));
                DEREncodable value = atv.getObjectAt(1);
                // Strings are read through DERString; any other value type is kept as its toString
                // text, so ordering and values always grow together and stay index-aligned.
                values.add(value instanceof DERString ? ((DERString) value).getString() : String.valueOf(value));
            }
        }
    }

    public static X509Name getInstance(Object obj) {
        // Null is returned as null and an existing X509Name as the same object; anything else must
        // be accepted by ASN1Sequence.getInstance.
        if (obj == null || obj instanceof X509Name) return (X509Name) obj;
        return new X509Name(ASN1Sequence.getInstance(obj));
    }

    public List<String> getValues() {
        return values;
    }

    /** The name in encoded order (country first), or reversed. */
    public String toString(boolean reverse, Hashtable oidSymbols) {
        StringBuilder buf = new StringBuilder();
        for (int n = 0; n < ordering.size(); n++) {
            // Example: for a name encoded as C=a, O=b, CN=c, ordering is [C, O, CN]. With reverse
            // the indices run 2, 1, 0 and the result is "CN=c,O=b,C=a".
            int i = reverse ? ordering.size() - 1 - n : n;
            if (n > 0) buf.append(',');
            Object symbol = oidSymbols.get(ordering.get(i));
            buf.append(symbol != null ? symbol : ordering.get(i).getId()).append('=').append(values.get(i));
        }
        return buf.toString();
    }

    @Override
    public String toString() {
        return toString(true, DefaultSymbols);
    }

    public DERObject toASN1Object() {
        return seq;
    }
}
