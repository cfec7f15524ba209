/*
 * Holds a GeneralString as bytes; the String constructor, getName and info all use the platform
 * default charset, so text round-trips only when the default is the same at both ends.
 */
package zenvetia.core.crypto.asn1;

public class GeneralString extends Primitive{  
  public GeneralString(){
    this.tagNum = TAG_GENERALSTRING;
  }
  
  public GeneralString(String name){
    this.tagNum = TAG_GENERALSTRING;
    this.contents = name.getBytes();
  }
  
  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    GeneralString ret = new GeneralString();
    ret.doDecode(buf, offsets);
    return ret;
  }

  public String getName(){
    return new String(this.contents);
  }
  
  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    System.out.print("GENERAL STRING ");
    System.out.println(new String(this.contents));
  }
}
