/*
 * Holds raw bytes as an ASN.1 OCTET STRING, built from an array or filled from a DER buffer by
 * doDecode, and printed by info as an indented hex dump.
 */
package zenvetia.core.crypto.asn1;

/**
 * OCTET STRING class
 */
public class OctetString extends Primitive {

  public OctetString() {
    tagNum = TAG_OCTETSTRING;
  }

  public OctetString(byte[] ocstr) {
    tagNum = TAG_OCTETSTRING;
    contents = ocstr;
  }

  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Primitive r = new OctetString();
    r.doDecode(buf, off);
    return r;
  }

  public byte[] getContents() {
    return contents;
  }

  @Override
  public void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("OCTET STRING ");
    printHex(contents);
  }

}
