/*
 * Holds an IA5String as the given text's bytes in the platform default charset; getName and info
 * decode them with that same default charset.
 */
package zenvetia.core.crypto.asn1;

public class IA5String extends Primitive{
  public IA5String(){
    this.tagNum = TAG_IA5STRING;
  }
  
  public IA5String(String name){
    this.tagNum = TAG_IA5STRING;
    this.contents = name.getBytes();
  }

  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    IA5String ret = new IA5String();
    ret.doDecode(buf, offsets);
    return ret;
  }

  public String getName(){
    return new String(contents);
  }

  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    System.out.print("IA5 STRING ");
    System.out.println(new String(this.contents));
  }
}
