/*
 * Wraps a JCE cipher of the toolkit's provider, created lazily. getInstance only checks the
 * provider and stores the transformation; init builds the real cipher, so init must come before
 * doFinal. PBE transformations derive their key and IV from the key's bytes, taken as the
 * password, and from a PBEParameterSpec. Other transformations use the key bytes directly as a key
 * of the algorithm named before the first slash. Failures other than key and parameter errors are
 * reported as InvalidAlgorithmParameterException.
 */
package zenvetia.core.javax.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import zenvetia.core.javax.crypto.spec.IvParameterSpec;
import zenvetia.core.javax.crypto.spec.PBEParameterSpec;
import zenvetia.core.provider.ZenveTia;

/**
 * The toolkit's ciphers: block ciphers by transformation ("SEED/CBC/PKCS5Padding" ...) and the
 * password-based ones of private key files. "PBEwithSHA1andSEED-CBC2" (KISA seedCBCWithSHA1): key
 * = first 16 bytes of SHA-1 iterated over password and salt, IV = SHA-1 of its last 4 bytes;
 * "PBEwithSHA1andSEED-CBC": the same key with the fixed IV "0123456789012345";
 * "PBEwithMD5andDES-CBC": PKCS#5 PBES1; "PBEwithSHAandDESede-CBC": PKCS#12. The block work is
 * BouncyCastle's.
 */
public class Cipher {
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    /**
     * The IV of the plain "PBEwithSHA1andSEED-CBC" variant, 16 ASCII bytes to match SEED's block
     * size.
     */
    private static final byte[] SEED_FIXED_IV = "0123456789012345".getBytes(StandardCharsets.US_ASCII);

    private final String transformation;
    private javax.crypto.Cipher cipher;

    private Cipher(String transformation) {
        this.transformation = transformation;
    }

    public static Cipher getInstance(String transformation, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // Registers the toolkit provider first, so the presence check below can find it. The
        // provider argument is only checked for presence, because init always asks for
        // ZenveTia.getProviderName().
        ZenveTia.addProvider();
        if (java.security.Security.getProvider(provider) == null) {
            throw new NoSuchProviderException("provider " + provider + " not installed");
        }
        return new Cipher(transformation);
    }

    public void init(int mode, Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Any mode other than ENCRYPT_MODE, including 0 or unknown values, means decrypt.
        int jceMode = mode == ENCRYPT_MODE ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
        try {
            if (transformation.startsWith("PBE")) {
                // PBE needs a salt and an iteration count, so an IvParameterSpec or null is
                // rejected here.
                if (!(params instanceof PBEParameterSpec)) throw new InvalidAlgorithmParameterException("PBE parameters needed");
                initPbe(jceMode, key.getEncoded(), (PBEParameterSpec) params);
            } else {
                // For example, "SEED/CBC/PKCS5Padding" gives the key algorithm "SEED".
                String alg = transformation.split("/")[0];
                cipher = javax.crypto.Cipher.getInstance(transformation, ZenveTia.getProviderName());
                // Only the toolkit's IvParameterSpec is converted. Any other spec, or null, passes
                // no IV to the JCE cipher.
                javax.crypto.spec.IvParameterSpec iv = params instanceof IvParameterSpec
                        ? new javax.crypto.spec.IvParameterSpec(((IvParameterSpec) params).getIV()) : null;
                cipher.init(jceMode, new SecretKeySpec(key.getEncoded(), alg), iv);
            }
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // Other failures, such as an unknown transformation or a missing provider, surface as
            // InvalidAlgorithmParameterException with the cause kept.
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    private void initPbe(int mode, byte[] password, PBEParameterSpec p) throws GeneralSecurityException {
        String t = transformation;
        // Matches both "PBEwithSHA1andSEED-CBC" and "-CBC2". dk starts as SHA-1(password || salt)
        // and is rehashed count-1 more times. With a count of 1024 there are 1023 further hashes,
        // and a count of 1 or less keeps the first digest.
        if (t.startsWith("PBEwithSHA1andSEED-CBC")) {
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
            sha1.update(password);
            sha1.update(p.getSalt());
            byte[] dk = sha1.digest();
            for (int i = 1; i < p.getIterationCount(); i++) dk = sha1.digest(dk);
            // For CBC2, the IV is the SHA-1 of dk bytes 16 to 19, the last 4 of the 20-byte
            // digest, cut to its first 16 bytes. The plain variant uses the fixed IV instead.
            byte[] iv = t.endsWith("CBC2") ? Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16) : SEED_FIXED_IV;
            cipher = javax.crypto.Cipher.getInstance("SEED/CBC/PKCS5Padding", ZenveTia.getProviderName());
            // The SEED key is the first 16 of dk's 20 bytes.
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(dk, 16), "SEED"), new javax.crypto.spec.IvParameterSpec(iv));
            return;
        }
        // Any other PBE name, not only "PBEwithSHAandDESede-CBC", maps to the PKCS#12 triple-DES
        // cipher. Only the exact MD5/DES name selects PBES1.
        String jce = t.equals("PBEwithMD5andDES-CBC") ? "PBEWithMD5AndDES" : "PBEWithSHAAnd3-KeyTripleDES-CBC";
        // ISO-8859-1 turns each password byte into one char of the same value from 0 to 255, so no
        // byte is lost or merged.
        char[] chars = new String(password, StandardCharsets.ISO_8859_1).toCharArray();
        cipher = javax.crypto.Cipher.getInstance(jce, ZenveTia.getProviderName());
        cipher.init(mode, javax.crypto.SecretKeyFactory.getInstance(jce, ZenveTia.getProviderName())
                        .generateSecret(new javax.crypto.spec.PBEKeySpec(chars)),
                new javax.crypto.spec.PBEParameterSpec(p.getSalt(), p.getIterationCount()));
    }

    public byte[] doFinal(byte[] data) throws IllegalBlockSizeException, javax.crypto.BadPaddingException {
        // Calling doFinal before init fails here instead of with a NullPointerException.
        if (cipher == null) throw new IllegalStateException("cipher not initialized");
        try {
            return cipher.doFinal(data);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            // The JCE block size error is rethrown as the toolkit's own exception type with only
            // its message kept. Bad padding passes through unchanged.
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }
}
