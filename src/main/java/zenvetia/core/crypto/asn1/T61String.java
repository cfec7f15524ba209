package zenvetia.core.crypto.asn1;

/**
 * T61String class
 *
 * The ASN.1 class which maps T61 STRING type.
 */
public class T61String extends Primitive {

  /**
   * This is the default constructor. This only exists to support decoding.
   * After being created with this constructor, doDecode(byte[], int[]) should
   * be called to decode the contents stored in the encoded[] array.
   *
   */
  public T61String() {
    // 20 is the universal tag number for T61String (TeletexString).
    tagNum = TAG_T61STRING;
  }

  /**
   * This constructor accepts the String value to be stored.
   *
   * @param t61 The value of the string.
   */
  public T61String(String t61) {
    tagNum = TAG_T61STRING;
    // Bytes come from the platform default charset; no T.61 conversion is done. getName decodes
    // with the same default.
    contents = t61.getBytes();
  }

  /** This static factory method decodes T61 STRING
   *
   * @param buf   The DER encoded buffer to be decoded to ASN.1 objects.
   * @param off   The offset into the buffer.
   */
  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Primitive r = new T61String();
    r.doDecode(buf, off);
    return r;
  }

  /**
   * Returns the stored value in string format.
   *
   * @return      The stored value.
   */
  public String getName() {
    // Uses the platform default charset, matching the constructor.
    return new String(contents);
  }

  @Override
  public void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("T61 STRING ");
    System.out.println(new String(contents));
  }
}
