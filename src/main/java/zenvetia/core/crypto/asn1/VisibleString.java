package zenvetia.core.crypto.asn1;

/**
 * VisibleString class
 *
 * The ASN.1 class which maps VISIBLE STRING type.
 */
public class VisibleString extends Primitive {

  /**
   * This is the default constructor. This only exists to support decoding.
   * After being created with this constructor, doDecode(byte[], int[]) should
   * be called to decode the contents stored in the encoded[] array.
   */
  public VisibleString() {
    // 26 is the universal tag number for VisibleString.
    tagNum = TAG_VISIBLESTRING;
  }

  /**
   * This constructor accepts the String value to be stored.
   *
   * @param value The value of the string.
   */
  public VisibleString(String value) {
    tagNum = TAG_VISIBLESTRING;
    // Encodes with the platform default charset. getName decodes with the same default, so round
    // trips hold only within one charset.
    contents = value.getBytes();
  }

  /** This static factory method decodes VISIBLE STRING
   *
   * @param buf   The DER encoded buffer to be decoded to ASN.1 objects.
   * @param off   The offset into the buffer.
   */
  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Primitive r = new VisibleString();
    r.doDecode(buf, off);
    return r;
  }

  /**
   * Returns the stored value in string format.
   *
   * @return      The stored value.
   */
  public String getName() {
    // Decodes with the platform default charset, matching the constructor.
    return new String(contents);
  }

  @Override
  public void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("VISIBLE STRING ");
    System.out.println(new String(contents));
  }
}
