package zenvetia.core.crypto.asn1;

import java.io.UnsupportedEncodingException;

/**
 * UTF8String class
 *
 * The ASN.1 class which maps UTF8 STRING type.
 */
public class UTF8String extends Primitive {

  /**
   * This is the default constructor. This only exists to support decoding.
   * After being created with this constructor, doDecode(byte[], int[]) should
   * be called to decode the contents stored in the encoded[] array.
   */
  public UTF8String() {
    // 12 is the universal tag number for UTF8String.
    tagNum = TAG_UTF8STRING;
  }

  /**
   * This constructor accepts the String value to be stored as UTF-8.
   */
  public UTF8String(String utf8) {
    tagNum = TAG_UTF8STRING;
    try {
      // "UTF8" is a charset every JVM must support. If the catch ever ran, contents would stay
      // null.
      contents = utf8.getBytes("UTF8");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
  }

  /** This static factory method decodes UTF8 Encoding String.
   *
   * @param buf   The DER encoded buffer to be decoded to ASN.1 objects.
   * @param off   The offset into the buffer.
   */
  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Primitive r = new UTF8String();
    r.doDecode(buf, off);
    return r;
  }

  /**
   * Returns the stored value decoded as UTF-8.
   *
   * @return      The stored value, or null if UTF-8 is not supported.
   */
  public String getName() {
    try {
      // Decodes as UTF-8, unlike info and getNameNonUTF8, which use the platform default charset.
      return new String(contents, "UTF8");
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      return null;
    }
  }

  @Override
  public void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("UTF8 STRING ");
    // Printed with the default charset, so non-ASCII text may differ from getName.
    System.out.println(new String(contents));
  }

  /**
   * Decodes with the platform default charset; multi-byte UTF-8 text matches getName only when
   * that default is UTF-8.
   */
  public String getNameNonUTF8() {
    return new String(contents);
  }
}
