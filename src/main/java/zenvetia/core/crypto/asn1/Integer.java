/*
 * Holds an INTEGER as two's-complement big-endian bytes from BigInteger, so -1 becomes FF and 128
 * becomes 00 80; getInt keeps the low 32 bits.
 */
package zenvetia.core.crypto.asn1;

import java.math.BigInteger;

public class Integer extends Primitive{
  public Integer(){
    this.tagNum = TAG_INTEGER;
  } 

  public Integer(BigInteger bi){ 
    this.tagNum = TAG_INTEGER;
    this.contents = bi.toByteArray();
  }

  public Integer(int num){ 
    this.tagNum = TAG_INTEGER;
    BigInteger bi = new BigInteger(num+"");
    this.contents = bi.toByteArray();
  }

  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    Integer ret = new Integer();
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
    System.out.print("INTEGER ");
    // Re-encoding through BigInteger drops redundant leading bytes, so stored 00 00 01 prints as
    // 01.
    byte[] b = new BigInteger(this.contents).toByteArray();
    printHex(b);
  }
}
