/*
 * Holds a GeneralizedTime as its text, written as US-ASCII under tag 0x18. Dates are formatted in
 * UTC to whole seconds with a trailing Z. The static parse, which UTCTime also uses, turns the
 * text back into a Date.
 */
package com.ellazo.security.asn1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/** GeneralizedTime, YYYYMMDDhhmmss[.fff]Z. */
public class DERGeneralizedTime extends ASN1Object {
    private final String time;

    public DERGeneralizedTime(String time) {
        this.time = time;
    }

    public DERGeneralizedTime(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        // A zero-offset zone makes the digits UTC rather than the JVM's local time.
        f.setTimeZone(new SimpleTimeZone(0, "Z"));
        this.time = f.format(date);
    }

    DERGeneralizedTime(byte[] contents) {
        this.time = new String(contents, StandardCharsets.US_ASCII);
    }

    public static DERGeneralizedTime getInstance(Object obj) {
        if (obj == null || obj instanceof DERGeneralizedTime) return (DERGeneralizedTime) obj;
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    public String getTime() {
        return time;
    }

    public Date getDate() throws ParseException {
        return parse(time);
    }

    static Date parse(String t) throws ParseException {
        // Strips the Z and then everything from the first dot, so hhmmss.fffZ loses the Z and then
        // the .fff, and the remaining fourteen digits are read in UTC.
        String s = t.endsWith("Z") ? t.substring(0, t.length() - 1) : t;
        int dot = s.indexOf('.');
        if (dot > 0) s = s.substring(0, dot);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(new SimpleTimeZone(0, "Z"));
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over rather than
        // fail; text that cannot be parsed gives a ParseException.
        return f.parse(s);
    }

    @Override
    void encode(DEROutputStream out) throws IOException {
        out.writeEncoded(0x18, time.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String toString() {
        return time;
    }
}
