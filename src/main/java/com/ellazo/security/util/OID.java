/*
 * Keeps two lookup tables between algorithm names and dotted object identifiers, both filled once
 * by the static block. Name lookups ignore case, because names are stored and searched
 * upper-cased. Several names can share one identifier, such as SHA1 and SHA-1, and the reverse
 * table keeps the first name registered for it.
 */
package com.ellazo.security.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Algorithm names and their object identifiers, both ways.
 */
public class OID {
    private static final Map<String, String> NAME_TO_OID = new HashMap<>();
    private static final Map<String, String> OID_TO_NAME = new HashMap<>();

    private static void add(String name, String oid) {
        // Because the reverse table uses putIfAbsent, registration order matters: "1.3.14.3.2.26"
        // maps back to "SHA1", not "SHA-1", and the SEED identifier maps back to "SEED", not
        // "SEED/CBC".
        NAME_TO_OID.put(name.toUpperCase(), oid);
        OID_TO_NAME.putIfAbsent(oid, name);
    }

    static {
        add("SHA1", "1.3.14.3.2.26");
        add("SHA-1", "1.3.14.3.2.26");
        add("SHA256", "2.16.840.1.101.3.4.2.1");
        add("SHA-256", "2.16.840.1.101.3.4.2.1");
        add("SHA384", "2.16.840.1.101.3.4.2.2");
        add("SHA512", "2.16.840.1.101.3.4.2.3");
        add("MD5", "1.2.840.113549.2.5");
        add("RSA", "1.2.840.113549.1.1.1");
        add("SHA1withRSA", "1.2.840.113549.1.1.5");
        add("SHA256withRSA", "1.2.840.113549.1.1.11");
        add("SHA384withRSA", "1.2.840.113549.1.1.12");
        add("SHA512withRSA", "1.2.840.113549.1.1.13");
        add("RSAES-OAEP", "1.2.840.113549.1.1.7");
        add("SEED", "1.2.410.200004.1.4");
        add("SEED/CBC", "1.2.410.200004.1.4");
        add("ARIA", "1.2.410.200046.1.1.2");
        add("AES256", "2.16.840.1.101.3.4.1.42");
        add("AES128", "2.16.840.1.101.3.4.1.2");
        add("HmacSHA1", "1.2.840.113549.2.7");
        add("HmacSHA256", "1.2.840.113549.2.9");
        add("PBEwithSHA1andSEED-CBC", "1.2.410.200004.1.15");
        add("PBEwithMD5andDES-CBC", "1.2.840.113549.1.5.3");
        add("PBEwithSHAandDESede-CBC", "1.2.840.113549.1.12.1.3");
    }

    /** The identifier of a named algorithm, or null. */
    public static String getAlgOid(String name) {
        // Example: "sha-256" is upper-cased to "SHA-256" and yields "2.16.840.1.101.3.4.2.1". A
        // null name returns null before any upper-casing.
        return name == null ? null : NAME_TO_OID.get(name.toUpperCase());
    }

    /** The name of an algorithm identifier, or null. */
    public static String getAlgName(String oid) {
        // The identifier must match exactly. The name comes back in its registered case, such as
        // "SHA256withRSA".
        return OID_TO_NAME.get(oid);
    }
}
