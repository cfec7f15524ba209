/*
 * Checks RsaCryptoUtils with Base64 key strings. It round-trips a value through a fresh key pair,
 * and checks that a bad key string or an oversized input comes back as an empty string or null
 * instead of throwing.
 */
package com.obvatro.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;
import java.security.KeyPair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsaCryptoUtilsTest {

    @Test
    public void encryptsWithPublicKeyStringAndDecryptsWithPrivate() {
        KeyPair pair = RsaCryptoUtils.INSTANCE.generatorRsaKeyPair();
        String pub = Base64.encodeToString(pair.getPublic().getEncoded(), 0);
        String priv = Base64.encodeToString(pair.getPrivate().getEncoded(), 0);
        String sealed = RsaCryptoUtils.INSTANCE.encrypt("1234-pin", pub);
        assertEquals("1234-pin", RsaCryptoUtils.INSTANCE.decrypt(sealed, priv));
    }

    @Test
    public void failuresComeBackEmpty() {
        assertEquals("", RsaCryptoUtils.INSTANCE.encrypt("x", "not a key"));
        assertNull(RsaCryptoUtils.INSTANCE.publicKeyFromString("x"));
        // A 300-character plaintext, built by replacing the zero chars of a new array. Even with a
        // valid public key, encrypt is expected to return an empty string for it.
        assertEquals("", RsaCryptoUtils.INSTANCE.encrypt(new String(new char[300]).replace('\0', 'a'),
                Base64.encodeToString(RsaCryptoUtils.INSTANCE.generatorRsaKeyPair().getPublic().getEncoded(), 0)));
    }
}
