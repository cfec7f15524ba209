/*
 * Converts between dotted object-identifier text and the content bytes of an ASN.1 OBJECT
 * IDENTIFIER. The string constructor encodes with toContents, decode fills contents through
 * doDecode, and getOid and info turn the bytes back into dotted text. Both directions pack the
 * first two arcs into one byte as first*40+second, so at least two arcs are needed.
 */
package zenvetia.core.crypto.asn1;

import java.util.StringTokenizer;

public class Oid extends Primitive {

  public Oid() {
    super();
    tagNum = TAG_OID;
  }

  public Oid(String oid) {
    tagNum = TAG_OID;
    contents = toContents(oid);
  }

  public static Asn1 decode(byte[] buf, int[] off) throws Asn1Exception {
    Primitive r = new Oid();
    r.doDecode(buf, off);
    return r;
  }

  public String getOid() {
    StringBuffer oid = new StringBuffer();
    // For 1.2.840 the first byte is 42, which splits into 42/40=1 and 42%40=2.
    oid.append(this.contents[0] / 40);
    oid.append(new StringBuffer(".").append(this.contents[0] % 40).toString());
    int value = 0;
    for (int i = 1; i < this.contents.length; i++) {
      int b = contents[i];
      // A byte with bit 7 clear ends an arc, and each set byte adds seven bits first, so 0x86 0x48
      // gives (6<<7)|72 = 840.
      if ((b & 0x80) == 0) {
        b = (value << 7) | b;
        value = 0;
        oid.append(new StringBuffer(".").append(b).toString());
      } else {
        value = (value << 7) | (b & 0x7f);

      }
    }
    return oid.toString();
  }

  private static final byte[] toContents(String oid) {
    StringTokenizer token = new StringTokenizer(oid, ".", false);
    int len = token.countTokens();
    int[] a = new int[len];
    // oid to int array
    for (int i = 0; i < a.length; i++) {
      a[i] = java.lang.Integer.parseInt(token.nextToken());
    }
    // int array to octet string
    byte[] b2 = new byte[50];
    int idx = 0;
    int bitCount = 0;
    int first = 1;
    // Arcs are written from last to third, each with its low seven bits first and its end marker
    // cleared; for 840 this gives 0x48 then 0x86, and the reversal below restores 0x86 0x48 in
    // forward order.
    for (int i = (a.length - 1); i > 1; i--) {
      int v = a[i];
      first = 1;
      do {
        b2[idx] = (byte) (v & 0x7F | 0x80);
        if (first == 1) {
          b2[idx] &= 0x7F;
        }
        first = 0;
        v = v >>> 7;
        bitCount++;
        idx++;
      } while (v != 0);
    }

    byte[] b = new byte[bitCount + 1];
    for (int i = 1; i < b.length; i++) {
      b[i] = b2[bitCount - i];
    }
    b[0] = (byte) (a[0] * 40 + a[1]);

    return b;
  }

  @Override
  public void info(int depth) {
    this.depth = depth + 1;
    spit();
    System.out.print("OBJECT IDENTIFIER ");
    System.out.println(getOid());
  }
}
