/*
 * Stores a BIT STRING whose first content octet counts the unused bits: the byte constructor
 * prepends 0, and getBytes and info strip that octet, so AA is held as 00 AA.
 */
package zenvetia.core.crypto.asn1;

public class BitString extends Primitive{ 
  public BitString(){
    this.tagNum = TAG_BITSTRING;
  }

  public BitString(byte[] bytes){
    this.tagNum = TAG_BITSTRING;

    this.contents = new byte[bytes.length+1];
    System.arraycopy(bytes, 0, this.contents, 1, bytes.length);
    this.contents[0] = (byte)0x00;
  }

  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    BitString ret = new BitString();
    ret.doDecode(buf, offsets); 
    return ret;
  }

  public byte[] getBytes(){
    // Contents must hold the leading octet; empty contents give a length of -1 and a
    // NegativeArraySizeException.
    byte[] ret = new byte[this.contents.length-1];
    System.arraycopy(this.contents, 1, ret, 0, ret.length);
    return ret;
  }

  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    System.out.print("BIT STRING ");
    byte[] b = new byte[this.contents.length-1];
    System.arraycopy(this.contents, 1, b, 0, b.length);
    printHex(b);
  }
}
