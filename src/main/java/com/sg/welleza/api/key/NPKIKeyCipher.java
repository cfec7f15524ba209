/*
 * Converts between a JCA RSA private key and its password-encrypted PKCS#8 key-file bytes through
 * PKCS8Util, registering the ZenveTia provider before each use. encrypt unwraps the key and has
 * PKCS8Util encrypt it with the password and random. decrypt parses the file, decrypts it, and
 * rebuilds the key through the JCA RSA KeyFactory. Every failure surfaces as SGCryptoException.
 */
package com.sg.welleza.api.key;

import com.ellazo.security.asn1.ASN1Object;
import com.ellazo.security.asn1.pkcs.PrivateKeyInfo;
import com.ellazo.security.provider.PKCS8Util;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

/**
 * Password encryption of private key files, by the security provider's PKCS8Util: KISA
 * seedCBCWithSHA1 when writing; that, the older SEED-CBC and PBES2 when reading. The identity
 * random rides in the key as its randomNum attribute.
 */
public class NPKIKeyCipher {

    public static byte[] encrypt(PrivateKey key, String password, byte[] random) throws SGCryptoException {
        try {
            ZenveTia.addProvider();
            // key.getEncoded() is read as PKCS#8, and only the inner key octets reach
            // RSAPrivateCrtKey.
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
            PKCS8Util util = new PKCS8Util(new RSAPrivateCrtKey(info.getPrivateKey().getEncoded()));
            util.encrypt(password, random);
            return util.getEncoded();
        } catch (Exception e) {
            throw new SGCryptoException("failed to encrypt the private key: " + e.getMessage(), e);
        }
    }

    public static SGPrivateKey decrypt(byte[] encrypted, String password) throws SGCryptoException {
        PKCS8Util util;
        try {
            ZenveTia.addProvider();
            // This parse is caught on its own, so bytes that are not an encrypted key get a
            // different message from a wrong password below.
            util = new PKCS8Util(encrypted);
        } catch (RuntimeException e) {
            throw new SGCryptoException("not an encrypted private key: " + e.getMessage(), e);
        }
        try {
            // A null password is sent as an empty string.
            util.decrypt(password == null ? "" : password);
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(util.getPrivateKey().getEncoded()));
            // The file bytes as given are kept, so the result's getEncoded returns them rather
            // than a fresh encryption.
            return new SGPrivateKey(key, util.getRandom(), encrypted);
        } catch (Exception e) {
            throw new SGCryptoException("failed to decrypt the private key, check the password", e);
        }
    }
}
