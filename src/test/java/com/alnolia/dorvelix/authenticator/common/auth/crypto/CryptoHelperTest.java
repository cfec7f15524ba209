/*
 * Checks CryptoHelper's key generation, signing, verification and key encoding for each UAF
 * signature algorithm code in the table. A separate test checks that an algorithm code past the
 * table, and a public key format paired with another algorithm, are both refused with
 * AuthException.
 */
package com.alnolia.dorvelix.authenticator.common.auth.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnolia.fido.uaf.auth.common.AuthException;
import java.security.KeyPair;
import java.security.PublicKey;
import org.junit.Test;

public class CryptoHelperTest {

    private static final byte[] DATA = "final challenge params".getBytes();

    /** Each UAF signature code signs and verifies, with its public key carried raw and as DER. */
    @Test
    public void everyAlgorithmSignsAndVerifiesThroughBothKeyFormats() throws Exception {
        // Each row is an algorithm code followed by its two public key format codes. Codes 1, 2, 5
        // and 6 use formats 256 and 257, while codes 3 and 4 use 258 and 259.
        short[][] codes = {{1, 256, 257}, {2, 256, 257}, {3, 258, 259}, {4, 258, 259}, {5, 256, 257}, {6, 256, 257}};
        for (short[] c : codes) {
            KeyPair pair = CryptoHelper.generateKeyPair(c[0]);
            // One signature is made per algorithm and checked against both key encodings, so each
            // encoding must decode back to a key that verifies it.
            byte[] sig = CryptoHelper.sign(pair.getPrivate(), DATA, c[0]);
            for (int format = 1; format <= 2; format++) {
                byte[] bytes = CryptoHelper.getPublicKeyBytesfromPublicKey(pair.getPublic(), c[format], c[0]);
                PublicKey back = CryptoHelper.getPublicKeyfromBytes(bytes, c[format], c[0]);
                assertTrue("alg " + c[0], CryptoHelper.verify(DATA, sig, back, c[0]));
                // The same signature over different data must not verify.
                assertFalse("alg " + c[0], CryptoHelper.verify("other".getBytes(), sig, back, c[0]));
            }
            // The private key's encoded form must come back unchanged through
            // getPrivateKeyfromBytes.
            assertArrayEquals(pair.getPrivate().getEncoded(),
                    CryptoHelper.getPrivateKeyfromBytes(pair.getPrivate().getEncoded(), c[0]).getEncoded());
        }
    }

    @Test
    public void unknownCodesAndMismatchedFormatsAreRefused() throws Exception {
        KeyPair ec = CryptoHelper.generateKeyPair((short) 1);
        try {
            // A key generated under code 1 and requested in format 258, which the table pairs only
            // with codes 3 and 4, must throw.
            CryptoHelper.getPublicKeyBytesfromPublicKey(ec.getPublic(), (short) 258, (short) 1);
            fail();
        } catch (AuthException expected) {
        }
        try {
            // Code 7 lies past the six codes in the table and must throw.
            CryptoHelper.generateKeyPair((short) 7);
            fail();
        } catch (AuthException expected) {
        }
    }
}
