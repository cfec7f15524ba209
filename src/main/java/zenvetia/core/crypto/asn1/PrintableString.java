package zenvetia.core.crypto.asn1;

/**
 * PrintableString class
 *
 * The ASN.1 class which maps PRINTABLE STRING.
 */
public class PrintableString extends Primitive {

  /**
   * This is the default constructor. This only exists to support decoding.
   * After being created with this constructor, doDecode(byte[], int[]) should
   * be called to decode the contents stored in the encoded[] array.
   */
  public PrintableString() {
    // 19 is the universal tag number for PrintableString.
    tagNum = TAG_PRINTABLESTRING;
  }

  /**
   * This constructor accepts the String value to be stored.
   *
   * @param value The value of the string.
   */
  public PrintableString(String value) {
    tagNum = TAG_PRINTABLESTRING;
    // Encodes with the platform default charset. getName decodes with the default too, so text
    // round-trips only within one charset.
    contents = value.getBytes();
  }

  /** This static factory method decodes PRINTABLE STRING.
   *
   * @param buf   The DER encoded buffer to be decoded to ASN.1 objects.
   * @param off   The offset into the buffer.
   */
  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Primitive p = new PrintableString();
    p.doDecode(buf, off);
    return p;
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
    System.out.print("PRINTABLE STRING ");
    System.out.println(new String(contents));
  }
}
