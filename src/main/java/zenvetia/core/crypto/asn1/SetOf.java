package zenvetia.core.crypto.asn1;

/**
 * Maps both SET and SET OF, which share universal tag number 17.
 */
public class SetOf extends Constructed {

  /**
   * This is the default constructor. This only exists to support decoding.
   * After being created with this constructor, doDecode(byte[], int[])
   * should be called to decode the contents stored in the encoded[]
   * array.
   */
  public SetOf() {
    // With the constructed bit, the DER tag byte for 17 is 0x31.
    tagNum = TAG_SETOF;
    typeName = "SET";
  }

  /** This static factory method decodes SET OF.
   *
   * @param buf   The DER encoded buffer to be decoded to ASN.1 objects.
   * @param off   The offset into the buffer.
   */
  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Constructed r = new SetOf();
    r.doDecode(buf, off);
    return r;
  }
}
