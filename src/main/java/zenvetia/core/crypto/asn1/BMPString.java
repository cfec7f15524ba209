/*
 * Keeps BMPString content octets as given and decodes them in getName as UTF-16 big-endian, so 00
 * 41 00 42 reads as AB; getBytes returns the stored array itself and info prints it in hex.
 */
package zenvetia.core.crypto.asn1;

import java.nio.charset.StandardCharsets;

public class BMPString extends Primitive{
  public BMPString(){
    this.tagNum = TAG_BMPSTRING;
  }
  
  public BMPString(byte[] contents){
    this.tagNum = TAG_BMPSTRING;
    this.contents = contents;
  }
  
  public static Asn1 decode(byte[] buf, int[] offsets) throws Asn1Exception{
    BMPString ret = new BMPString();
    ret.doDecode(buf, offsets);
    return ret;
  }
  
  public byte[] getBytes(){
    return this.contents;
  }
  
  public String getName(){
    return new String(this.contents, StandardCharsets.UTF_16BE);
  }

  public void info(int depth){
    this.depth = depth + 1;
    this.spit();
    System.out.print("BMPSTRING ");
    printHex(this.contents);
  }

}
