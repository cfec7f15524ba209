/*
 * Holds a UTCTime as its text, written as US-ASCII under tag 0x17. getAdjustedTime widens it to a
 * form with a four-digit year, which getDate hands to GeneralizedTime's parser.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/** UTCTime, YYMMDDhhmmssZ; years 50-99 are 19xx. */
public class DERUTCTime extends ASN1Object {
    private final String time;

    public DERUTCTime(String time) {
        this.time = time;
    }

    public DERUTCTime(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        // Formatted in UTC with a two-digit year and with seconds.
        f.setTimeZone(new SimpleTimeZone(0, "Z"));
        this.time = f.format(date);
    }

    DERUTCTime(byte[] contents) {
        this.time = new String(contents, StandardCharsets.US_ASCII);
    }

    public static DERUTCTime getInstance(Object obj) {
        if (obj == null || obj instanceof DERUTCTime) return (DERUTCTime) obj;
        // Tagged values are unwrapped and checked again; null returns null.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getTime() {
        return time;
    }

    /** The time with a four-digit year. */
    public String getAdjustedTime() {
        String t = time.endsWith("Z") ? time.substring(0, time.length() - 1) : time;
        // Ten digits mean the seconds were left out, so 00 is added.
        if (t.length() == 10) t = t + "00";
        // Only the year's first digit is compared: 0 to 4 gives 20xx, and 5 to 9 gives 19xx.
        return (t.charAt(0) < '5' ? "20" : "19") + t + "Z";
    }

    public Date getDate() throws ParseException {
        return DERGeneralizedTime.parse(getAdjustedTime());
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x17, time.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String toString() {
        return time;
    }
}
