/*
 * Holds a BOOLEAN in one content octet; the int constructor keeps only the low byte, so 256 stores
 * 00 and reads false, while getTruth and info treat any nonzero octet as true.
 */
package zenvetia.core.crypto.asn1;

public class Boolean extends Primitive{
  public Boolean(){
    this.tagNum = TAG_BOOLEAN;
  }

  public Boolean(int value){
    this.tagNum = TAG_BOOLEAN; 
    this.contents = new byte[1];
    this.contents[0] = (byte)value;
  }
 
  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    Boolean ret = new Boolean();
    ret.doDecode(buf, offsets);
    return ret;
  } 

  public boolean getTruth(){
    if(this.contents[0] != (byte)0x00) return true;
    return false;
  }

  public void info(int depth){
    this.depth = depth + 1;
    spit();
    System.out.print("BOOLEAN ");
    if(this.contents[0] != (byte)0x00) System.out.println("TRUE");
    else System.out.println("FALSE");

  }
}
