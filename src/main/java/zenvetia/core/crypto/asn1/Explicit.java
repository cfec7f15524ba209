/*
 * Represents an element under an application, context or private tag, decoded as a constructed
 * value whose children Constructed.doDecode collects; the tag class and number are then read back
 * from the identifier octet so encode can rebuild it, and getComponent returns the first child.
 */
package zenvetia.core.crypto.asn1;

public class Explicit extends Constructed{
  public Explicit(){}

  public Explicit(byte tagClass, int tagNum){
    this.tagNum = tagNum;
    this.classType = tagClass ;
  }

  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    Explicit ret = new Explicit();
    ret.doDecode(buf, offsets);
    // offsets[0] still points at the identifier octet, since doDecode writes only offsets[1]; e.g.
    // 0xA3 gives context class and number 3.
    byte b1 = buf[offsets[0]];
    ret.tagNum = b1 & MASK_NUMBER;
    ret.classType = (byte)(b1 & MASK_CLASS);
    return ret;
  }

  public Asn1 getComponent(){ return (Asn1)this.getComponents().elementAt(0); }

  public void doDecode(byte[] buf, int[] offsets)
    throws Asn1Exception{
    super.doDecode(buf, offsets);
    byte b1 = buf[offsets[0]];
    this.classType = (byte)(b1 & MASK_CLASS);
    this.tagNum = b1 & MASK_NUMBER;
  }

  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    if(this.classType == TAG_CLASS_APPLICATION) System.out.println("[APPLICATION "+tagNum+"] {");
    else if(this.classType == TAG_CLASS_CONTEXT) System.out.println("[CONTEXT-SPECIFIC "+tagNum+"] {");
    else if(this.classType == TAG_CLASS_UNIVERSAL) System.out.println("["+tagNum+"] {");
    for(int loop=0; loop<this.components.size(); loop++)
      ((Asn1)this.components.elementAt(loop)).info(this.depth);
    this.spit();
    System.out.println("}");
  }
}
