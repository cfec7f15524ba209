/*
 * Holds a GeneralizedTime as the given text's bytes in the platform default charset, with no check
 * of the time format; info prints the bytes back as text.
 */
package zenvetia.core.crypto.asn1;

public class GeneralizedTime extends Primitive{
  public GeneralizedTime(){
    this.tagNum = TAG_GENERALIZEDTIME;
  }

  public GeneralizedTime(String value){ 
    this.tagNum = TAG_GENERALIZEDTIME;
    this.contents = value.getBytes();
  }

  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    GeneralizedTime ret = new GeneralizedTime();
    ret.doDecode(buf, offsets);
    return ret;
  }

  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    System.out.print("GENERALIZED TIME ");
    System.out.println(new String(this.contents));
  }
}
