package zenvetia.core.crypto.asn1;

/**
 * SEQUENCE class
 *
 * The class which maps the ASN.1 SEQUENCE type.
 */
public class Sequence extends Constructed {

  /**
   * This is the default constructor. This only exists to support decoding.
   * After being created with this constructor, doDecode(byte[], int[]) should
   * be called to decode the contents stored in the encoded[] array. This is
   * done automatically by the decode() factory method.
   *
   */
  public Sequence() {
    // 16 is the universal SEQUENCE number. In DER the constructed bit is also set, giving the tag
    // byte 0x30.
    tagNum = TAG_SEQUENCE;
    typeName = "SEQUENCE";
  }

  /** This static factory method decodes SEQUENCE.
   *
   * @param buf   The DER encoded buffer to be decoded to ASN.1 objects.
   * @param off   The offset into the buffer.
   */
  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Constructed construct = new Sequence();
    construct.doDecode(buf, off);
    return construct;
  }

}
