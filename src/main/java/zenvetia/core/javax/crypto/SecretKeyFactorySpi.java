package zenvetia.core.javax.crypto;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/** What a secret key factory of one algorithm does: keys from specs, specs from keys. */
public abstract class SecretKeyFactorySpi {
    public abstract SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException;

    public abstract KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException;

    public abstract SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException;
}
