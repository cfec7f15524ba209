/*
 * Holds an ASN.1 UTCTime as its text bytes. The text comes from a caller, from decode, or from the
 * hour constructor, which writes the clock as YYMMDDhhmmssZ. getTime and info return the text as
 * it is, while getDate parses the 11- and 13-character forms into a Date.
 */
package zenvetia.core.crypto.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UTCTime extends Primitive {

  public UTCTime() {
    super();
    tagNum = TAG_UTCTIME;
  }

  public UTCTime(String dateTime) {
    tagNum = TAG_UTCTIME;
    contents = dateTime.getBytes();
  }

  /**
   * Starts from the current time in the zone with ID AEST, which TimeZone replaces with GMT if it
   * does not recognise the ID, and shifts it by the given number of hours.
   */
  public UTCTime(int hour) {
    tagNum = TAG_UTCTIME;
    TimeZone tz = TimeZone.getTimeZone("AEST");
    Calendar cal = Calendar.getInstance(tz);
    cal.add(Calendar.HOUR_OF_DAY, hour);
    StringBuffer buf = new StringBuffer();
    // Keeps the last two digits of the year, so 2024 becomes 24.
    buf.append(String.valueOf(cal.get(Calendar.YEAR)).substring(2, 4));
    // Calendar months start at 0, so January becomes 01.
    append(buf, cal.get(Calendar.MONTH) + 1);
    append(buf, cal.get(Calendar.DATE));
    append(buf, cal.get(Calendar.HOUR_OF_DAY));
    append(buf, cal.get(Calendar.MINUTE));
    append(buf, cal.get(Calendar.SECOND));
    buf.append("Z");
    contents = buf.toString().getBytes();
  }

  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Primitive r = new UTCTime();
    r.doDecode(buf, off);
    return r;
  }

  public String getTime() {
    return new String(contents);
  }

  @Override
  public void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("UTC TIME ");
    System.out.println(new String(contents));
  }

  public Date getDate() {
    String ts = new String(contents);
    // Only text ending in Z is parsed, and it is read in the same zone the hour constructor uses;
    // any other text gives null.
    if (ts.endsWith("Z")) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("AEST"));
      int size = ts.length();
      switch (size) {
        case 13:
          // Two-digit years 00-49 are placed in 2000-2049 and 50-99 in 1950-1999; Calendar months
          // are zero based.
          cal.set(java.lang.Integer.parseInt(ts.substring(0, 2))
                  + (java.lang.Integer.parseInt(ts.substring(0, 2)) < 50 ? 2000 : 1900),
                  java.lang.Integer.parseInt(ts.substring(2, 4)) - 1,
                  java.lang.Integer.parseInt(ts.substring(4, 6)),
                  java.lang.Integer.parseInt(ts.substring(6, 8)),
                  java.lang.Integer.parseInt(ts.substring(8, 10)),
                  java.lang.Integer.parseInt(ts.substring(10, 12)));
          break;
        // Eleven characters means YYMMDDhhmmZ with no seconds, so the seconds are set to 0.
        case 11:
          cal.set(java.lang.Integer.parseInt(ts.substring(0, 2))
                  + (java.lang.Integer.parseInt(ts.substring(0, 2)) < 50 ? 2000 : 1900),
                  java.lang.Integer.parseInt(ts.substring(2, 4)) - 1,
                  java.lang.Integer.parseInt(ts.substring(4, 6)),
                  java.lang.Integer.parseInt(ts.substring(6, 8)),
                  java.lang.Integer.parseInt(ts.substring(8, 10)));
          cal.set(Calendar.SECOND, 0);
          break;
        // With any other length the calendar still holds the time read by getInstance, so that
        // current time is returned.
        default:
          break;
      }
      return cal.getTime();
    } else {
      return null;
    }
  }

  /**
   * Pads one-digit values with a leading zero, so 7 becomes 07.
   */
  private void append(StringBuffer buff, int value) {
    if (value < 10) {
      buff.append(new StringBuffer("0").append(value).toString());
    } else {
      buff.append(value);
    }
  }
}
