/*
 * Implements PBKDF2. The overload that takes an algorithm name creates an HMAC, keys it with the
 * password bytes and hands it to the core routine. The core routine fills the output in blocks of
 * the MAC's length. Each block starts as HMAC(salt || counter), and each later round hashes the
 * previous result and XORs it into the running total T. The same Mac object is reused for every
 * block and round, so it must already be initialised when passed in.
 */
package com.quarira.transkey.pbkdf;

import com.quarira.transkey.util.LicenseChecker;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PBKDF 
{
    public static void pbkdf2(Mac mac, byte[] salt, int iterations, byte[] output, int length)
        throws GeneralSecurityException
    {
        final int lastLength;
        final int blockCount;
        final int hLen;
        final byte U[];
        final byte T[];
        byte block[];
        int i;
        int j;
        int k;

        hLen     = mac.getMacLength();

        // Rejects lengths above (2^32 - 1) times hLen, the most blocks a 32-bit counter can
        // number; doing the product in double arithmetic keeps it from overflowing.
        if (length > (Math.pow(2, 32) - 1) * hLen)
        {
            final String _ex =     LicenseChecker.decodeString("");
            throw new GeneralSecurityException (_ex);
        }
        
        U        = new byte[hLen];
        T        = new byte[hLen];
        // Room for the salt followed by a 4-byte big-endian block index.
        block    = new byte[salt.length + 4];
        // For length 64 and a 20-byte MAC: blockCount = ceil(64 / 20) = 4 and lastLength = 64 - 3
        // * 20 = 4.
        blockCount  = (int) Math.ceil((double) length / hLen);
        lastLength  = length - (blockCount - 1) * hLen;

        System.arraycopy(salt, 0, block, 0, salt.length);

        for (i = 1; i <= blockCount; i++)
        {
            // The block index starts at 1 and is written big-endian into the four bytes after the
            // salt.
            block[salt.length]     = (byte) ((i >> 24) & 0xff);
            block[salt.length + 1]    = (byte) ((i >> 16) & 0xff);
            block[salt.length + 2]    = (byte) ((i >>  8) & 0xff);
            block[salt.length + 3]    = (byte) ((i) & 0xff);

            mac.update(block);
            mac.doFinal(U, 0);
            System.arraycopy(U, 0, T, 0, hLen);

            // With an iteration count of 1 or less the loop body never runs, so T stays equal to
            // the first U.
            for (j = 1; j < iterations; j++)
            {
                mac.update(U);
                mac.doFinal(U, 0);

                for (k= 0; k< hLen; k++)
                    T[k] ^= U[k];
            }

            // Only lastLength bytes of the final block are copied, so the output array is filled
            // exactly and not overrun.
            System.arraycopy(T, 0, output, (i - 1) * hLen, (i == blockCount ? lastLength : hLen));
        }
    }

    /**
     * P keys the HMAC named by algorithm, S is the salt, c the round count and dkLen the result
     * size in bytes; an unknown algorithm name makes Mac.getInstance throw
     * NoSuchAlgorithmException.
     */
    public static byte[] pbkdf2(String algorithm, byte[] P, byte[] S, int c, int dkLen) throws GeneralSecurityException
    {
        final Mac mac;
        final byte[] result;

        mac    = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(P, algorithm));

        result = new byte[dkLen];
        pbkdf2(mac, S, c, result, dkLen);

        return result;
    }
    
    /**
     * Same scheme as the helper in KeyDerivationBase, but the last character is XOR-ed with 68 and
     * the one before it with 70, alternating toward the start.
     */
    public static String decodeString(Object strObj) 
    { 
        String s = (String)strObj;
        int len = s.length();
        char[] chars = new char[len];
        int k = len - 1;
        while (k >= 0) {
            char c = s.charAt(k);
            int n = k - 1;
            chars[k] = (char) (68 ^ c);
            if (n < 0) {
                break;
            }
            k = n - 1;
            char c2 = s.charAt(n);
            chars[n] = (char) (70 ^ c2);
        }
        return new String(chars);
        
    }
}
