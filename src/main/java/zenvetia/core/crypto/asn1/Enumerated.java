/*
 * Holds an ENUMERATED value as two's-complement big-endian bytes from BigInteger.toByteArray, so
 * 255 is stored as 00 FF to stay positive. getInt keeps only the low 32 bits of a longer value,
 * and info prints it in hex, e.g. ff.
 */
package zenvetia.core.crypto.asn1;

import java.math.BigInteger;

public class Enumerated extends Primitive{
  public Enumerated(){
    this.tagNum = TAG_ENUMERATED;
  } 

  public Enumerated(BigInteger bi){ 
    this.tagNum = TAG_ENUMERATED;
    this.contents = bi.toByteArray();
  }

  public Enumerated(int num){ 
    this.tagNum = TAG_ENUMERATED;
    BigInteger bi = new BigInteger(num + "");
    this.contents = bi.toByteArray();
  }

  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    Enumerated ret = new Enumerated();
    ret.doDecode(buf, offsets);
    return ret;
  }

  public BigInteger getBigInteger(){
    return new BigInteger(this.contents);
  }

  public int getInt(){
    return new BigInteger(this.contents).intValue();
  }

  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    System.out.print("ENUMERATED ");
    System.out.println(new BigInteger(this.contents).toString(16));
  }
}
