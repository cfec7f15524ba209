/*
 * Tests the SEED and ARIA key generators and secret-key factories by calling their engine methods
 * directly, then uses the keys with real ciphers from the ZenveTia provider. roundTrip encrypts
 * with one key and decrypts with another, so getting the plaintext back shows that a factory
 * rebuilt the same key the generator made. ARIA is tried at each of its three key sizes. The last
 * test checks that mismatched specs and keys and short key bytes are refused, and that doFinal
 * zeroes a key.
 */
package zenvetia.core.provider.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.spec.ARIAKeySpec;
import zenvetia.core.javax.crypto.spec.SEEDKeySpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;
import zenvetia.core.provider.ZenveTia;

/** SEED and ARIA keys from their generators and factories, used by the block ciphers. */
@RunWith(RobolectricTestRunner.class)
public class SeedAriaKeyTest {

    private static byte[] roundTrip(String alg, SecretKey enc, SecretKey dec) throws Exception {
        // An all-zero 16-byte IV matches the 128-bit block size of both SEED and ARIA; a different
        // IV on decrypt would garble the first block.
        byte[] iv = new byte[16];
        Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding", ZenveTia.getProviderName());
        c.init(Cipher.ENCRYPT_MODE, enc, new IvParameterSpec(iv));
        // The 14-byte message pads to one 16-byte block under PKCS5.
        byte[] ct = c.doFinal("secret message".getBytes());
        c.init(Cipher.DECRYPT_MODE, dec, new IvParameterSpec(iv));
        return c.doFinal(ct);
    }

    @Test
    public void seedKeysFromGeneratorAndFactoryEncrypt() throws Exception {
        SEEDKeyGenerator gen = new SEEDKeyGenerator();
        gen.engineInit(new SecureRandom());
        SecretKey key = gen.engineGenerateKey();
        // A SEED key is 128 bits, so 16 bytes.
        assertEquals(16, key.getEncoded().length);

        SEEDSecretKeyFactory f = new SEEDSecretKeyFactory();
        SecretKey same = f.engineGenerateSecret(new SEEDKeySpec(key.getEncoded()));
        assertArrayEquals("secret message".getBytes(), roundTrip("SEED", key, same));
        // A generic SecretKeySpec labelled "SEED" is also accepted, and engineGetKeySpec must
        // return the same raw bytes.
        SecretKey fromRaw = f.engineGenerateSecret(new SecretKeySpec(key.getEncoded(), "SEED"));
        assertArrayEquals(key.getEncoded(), ((SEEDKeySpec) f.engineGetKeySpec(fromRaw, SEEDKeySpec.class)).getKey());
    }

    @Test
    public void ariaKeysOfEachSizeEncrypt() throws Exception {
        ARIAKeyGenerator gen = new ARIAKeyGenerator();
        ARIASecretKeyFactory f = new ARIASecretKeyFactory();
        for (int bits : new int[]{128, 192, 256}) {
            gen.engineInit(bits, new SecureRandom());
            SecretKey key = gen.engineGenerateKey();
            // For example, 192 bits gives 24 bytes; 128 and 256 give 16 and 32.
            assertEquals(bits / 8, key.getEncoded().length);
            SecretKey same = f.engineGenerateSecret(new ARIAKeySpec(key.getEncoded()));
            assertArrayEquals("secret message".getBytes(), roundTrip("ARIA", key, same));
        }
    }

    @Test
    public void wrongSpecsAndKeysAreRefused() throws Exception {
        try {
            // A spec labelled ARIA must be refused by the SEED factory even though its 16 bytes
            // would fit.
            new SEEDSecretKeyFactory().engineGenerateSecret(new SecretKeySpec(new byte[16], "ARIA"));
            fail("ARIA spec made a SEED key");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            new ARIASecretKeyFactory().engineTranslateKey(new SEEDSecretKey(new byte[16]));
            fail("SEED key taken as ARIA");
        } catch (InvalidKeyException expected) {
        }
        try {
            // A 15-byte key is refused when the spec is built, before any factory sees it.
            new SEEDKeySpec(new byte[15]);
            fail("15-byte SEED key");
        } catch (InvalidKeyException expected) {
        }
        SEEDSecretKey k = new SEEDSecretKey(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        // doFinal zeroes the key material, so getEncoded then returns 16 zero bytes.
        k.doFinal();
        assertArrayEquals(new byte[16], k.getEncoded());
    }
}
