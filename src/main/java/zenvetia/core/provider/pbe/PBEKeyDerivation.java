package zenvetia.core.provider.pbe;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import zenvetia.core.javax.crypto.MessageDigest;

/** A key derivation from a password (PKCS#5, PKCS#12): mode says which material (key, IV, MAC key). */
public interface PBEKeyDerivation {
    byte[] generateKey(int mode, MessageDigest md, Key key, AlgorithmParameterSpec param, int keyLen)
            throws InvalidKeyException, InvalidAlgorithmParameterException;
}
