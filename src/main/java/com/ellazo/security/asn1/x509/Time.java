/*
 * Wraps one of two time encodings, a UTC time or a generalized time, and reads a Date or a string
 * from whichever is held. The Date constructor picks the encoding by year, and getInstance unwraps
 * tagged objects before checking the type.
 */
package com.ellazo.security.asn1.x509;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DERGeneralizedTime;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERUTCTime;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }
 */
public class Time extends ASN1Encodable {
    private final DERObject time;

    public Time(DERObject time) {
        if (!(time instanceof DERUTCTime) && !(time instanceof DERGeneralizedTime)) {
            throw new IllegalArgumentException("unknown object passed to Time");
        }
        this.time = time;
    }

    public Time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // The year is taken in UTC. Years 1950 to 2049 use the UTC-time form and all others the
        // generalized form, so 2049 gives DERUTCTime and 2050 gives DERGeneralizedTime.
        if (year < 1950 || year > 2049) {
            this.time = new DERGeneralizedTime(date);
        } else {
            this.time = new DERUTCTime(date);
        }
    }

    public static Time getInstance(Object obj) {
        if (obj == null || obj instanceof Time) return (Time) obj;
        // Each call strips one tag level until a plain object remains. An object of any other
        // class then fails in the Time constructor.
        if (obj instanceof ASN1TaggedObject) return getInstance(((ASN1TaggedObject) obj).getObject());
        if (obj instanceof DERObject) return new Time((DERObject) obj);
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public Date getDate() {
        try {
            // A ParseException from the stored string is rethrown unchecked as
            // IllegalStateException.
            return time instanceof DERUTCTime ? ((DERUTCTime) time).getDate() : ((DERGeneralizedTime) time).getDate();
        } catch (ParseException e) {
            throw new IllegalStateException("invalid date string: " + e.getMessage());
        }
    }

    public String getTime() {
        return time instanceof DERUTCTime ? ((DERUTCTime) time).getAdjustedTime() : ((DERGeneralizedTime) time).getTime();
    }

    public DERObject toASN1Object() {
        return time;
    }
}
