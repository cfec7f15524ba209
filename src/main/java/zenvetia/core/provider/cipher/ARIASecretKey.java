/*
 * Holds raw ARIA key bytes, hands out copies through getEncoded, and can wipe them in place with
 * doFinal.
 */
package zenvetia.core.provider.cipher;

import zenvetia.core.javax.crypto.SecretKey;

public class ARIASecretKey implements SecretKey {

  /**
   * The constructor keeps the caller's array itself, so doFinal also zeroes that array.
   */
  private byte[] keyBytes;

  public ARIASecretKey(byte[] keyBytes){
    this.keyBytes = keyBytes;
  }

  public String getAlgorithm(){
    return new String("ARIA");
  }

  public String getFormat(){
    return new String("RAW");
  }

  public byte[] getEncoded(){
    try{
      return keyBytes.clone();
    }
    catch(Throwable e){
      throw sneakyThrow( e );
    }
  }
  public void doFinal(){
    for(int i=0, l=keyBytes.length ; i<l ; i++) keyBytes[i] = 0x00;
  }
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
