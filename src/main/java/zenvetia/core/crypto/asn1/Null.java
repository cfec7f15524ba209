/*
 * Represents NULL with empty contents, so encode writes the identifier and a zero length octet;
 * info prints only NULL.
 */
package zenvetia.core.crypto.asn1;

public class Null extends Primitive{
  public Null(){
    this.tagNum = TAG_NULL;
    this.contents = new byte[0];
  }
  
  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    Null ret = new Null();
    ret.doDecode(buf, offsets);
    return ret;
  }

  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    System.out.println("NULL");
  }
}
