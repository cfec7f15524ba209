/*
 * Converts between ARIA key specs and ARIASecretKey objects. generateSecret accepts an ARIAKeySpec
 * or a SecretKeySpec whose algorithm is "ARIA"; getKeySpec and translateKey accept only keys
 * reporting algorithm "ARIA" and format "RAW", and rebuild them from their getEncoded bytes.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.ARIAKeySpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;

public class ARIASecretKeyFactory extends SecretKeyFactorySpi {


  public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException{
    if(keySpec instanceof ARIAKeySpec)
      return new ARIASecretKey(((ARIAKeySpec)keySpec).getKey());
    else if(keySpec instanceof SecretKeySpec){
      SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
      if(secretKeySpec.getAlgorithm().equals("ARIA"))
        return new ARIASecretKey(secretKeySpec.getEncoded());
      else
        throw new InvalidKeySpecException("Not a ARIA key spec");
    }
    else
      throw new InvalidKeySpecException("Not a ARIA key spec");
  }

  public KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException{
    if(!key.getAlgorithm().equals("ARIA"))
      throw new InvalidKeySpecException("Not a ARIA key");

    if(!key.getFormat().equals("RAW"))
      throw new InvalidKeySpecException("Key in unrecognized format");

    // The requested class is matched by its full name, so only ARIAKeySpec itself passes, not a
    // subclass.
    if(!keySpec.getName().equals("zenvetia.core.javax.crypto.spec.ARIAKeySpec"))
      throw new InvalidKeySpecException("Not a ARIA key spec");

    try{

      return new ARIAKeySpec(key.getEncoded());

    }catch(InvalidKeyException ike){
      throw new InvalidKeySpecException("Bad key " + ike.getMessage());
    }

  }

  public SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException{
    if(!key.getAlgorithm().equals("ARIA"))
      throw new InvalidKeyException("Not a ARIA key");

    if(!key.getFormat().equals("RAW"))
      throw new InvalidKeyException("Key in unrecognized format");

    // A fresh ARIASecretKey is built from the encoded bytes even when the key already is one.
    return new ARIASecretKey(key.getEncoded());
  }
}
