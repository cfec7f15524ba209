/*
 * Converts between password-encrypted key files and plain PrivateKeyInfo DER: decryption checks
 * the algorithm OID, reads salt and iteration count from its parameters and runs seed, while
 * encryption picks a fresh salt and writes the same parameters back. The plain form carries the
 * identity random R as an attribute, which getRandom reads, withRandom sets, selfUserByteVerify
 * checks against the certificate and toPrivateKey strips before building a JCA key. Failures
 * surface as KSException codes.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * Encrypted private key files (PKCS#8 EncryptedPrivateKeyInfo with seedCBCWithSHA1: PBKDF1-SHA1,
 * key = DK[0..16], IV = SHA1(DK[16..20])[0..16], SEED-CBC) and the identity random (R) that the
 * key carries as an attribute.
 */
public class KSPkcs8Util {
    public static final ASN1ObjectIdentifier SEED_CBC_WITH_SHA1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
    public static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

    /** Decrypts the key file with the password; a wrong password gives -1002. */
    public byte[] getDecryptedPrivateKey(byte[] encKey, byte[] password) throws KSException {
        if (encKey == null || password == null) throw new KSException(-1004);
        byte[] plain;
        try {
            EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(encKey);
            AlgorithmIdentifier alg = info.getEncryptionAlgorithm();
            // Only a wrong algorithm OID reaches the caller as -1004; any other parse or cipher
            // failure below, such as bad padding from a wrong password, becomes -1002.
            if (!SEED_CBC_WITH_SHA1.equals(alg.getAlgorithm())) throw new KSException(-1004);
            ASN1Sequence params = ASN1Sequence.getInstance(alg.getParameters());
            byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
            int iterations = ASN1Integer.getInstance(params.getObjectAt(1)).intValueExact();
            plain = seed(false, password, salt, iterations, info.getEncryptedData());
        } catch (KSException e) {
            throw e;
        } catch (Exception e) {
            throw new KSException(-1002);
        }
        try {
            // A wrong password can by chance leave valid padding, so the plaintext must also parse
            // as PrivateKeyInfo before it is accepted.
            PrivateKeyInfo.getInstance(plain);
            return plain;
        } catch (Exception e) {
            throw new KSException(-1002);
        }
    }

    /** Encrypts a PrivateKeyInfo (DER) with the password. */
    public byte[] encryptPrivateKey(byte[] privateKeyInfo, byte[] password) throws KSException {
        try {
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            // Each new file uses an 8-byte random salt and 2048 SHA-1 rounds; decryption reads
            // both back from the parameters instead of assuming them.
            int iterations = 2048;
            byte[] enc = seed(true, password, salt, iterations, privateKeyInfo);
            AlgorithmIdentifier alg = new AlgorithmIdentifier(SEED_CBC_WITH_SHA1,
                    new DERSequence(new ASN1Encodable[] {new DEROctetString(salt), new ASN1Integer(iterations)}));
            return new EncryptedPrivateKeyInfo(alg, enc).getEncoded();
        } catch (Exception e) {
            // Any failure, including a null password or input, is reported as -1001.
            throw new KSException(-1001);
        }
    }

    public byte[] changedPwdPrivateKey(byte[] encKey, byte[] oldPassword, byte[] newPassword) throws KSException {
        byte[] plain = getDecryptedPrivateKey(encKey, oldPassword);
        try {
            return encryptPrivateKey(plain, newPassword);
        } finally {
            // The plaintext key is zeroed whether re-encryption succeeds or throws; a decryption
            // failure propagates before the try, leaving nothing to clear.
            KSUtil.removeBytes(plain);
        }
    }

    /** The identity random R of the key, decrypted with password; null when it cannot be read. */
    public byte[] getRandom(byte[] encKey, byte[] password) {
        try {
            return getRandom(getDecryptedPrivateKey(encKey, password));
        } catch (KSException e) {
            return null;
        }
    }

    static byte[] getRandom(byte[] privateKeyInfo) throws KSException {
        ASN1Set attrs = PrivateKeyInfo.getInstance(privateKeyInfo).getAttributes();
        if (attrs != null) {
            for (ASN1Encodable a : attrs) {
                Attribute attr = Attribute.getInstance(a);
                if (RANDOM_NUM.equals(attr.getAttrType())) {
                    // The first attribute with the RANDOM_NUM type wins, and R is taken as the
                    // bytes of the first value's BIT STRING.
                    return DERBitString.getInstance(attr.getAttrValues().getObjectAt(0)).getBytes();
                }
            }
        }
        // A key without attributes, or without that attribute, gives -1004.
        throw new KSException(-1004);
    }

    /** Adds the identity random R as an attribute of a PrivateKeyInfo. */
    static byte[] withRandom(byte[] privateKeyInfo, byte[] random) throws Exception {
        PrivateKeyInfo pki = PrivateKeyInfo.getInstance(privateKeyInfo);
        Attribute attr = new Attribute(RANDOM_NUM, new DERSet(new DERBitString(random)));
        // The new attribute set holds only R, so any attributes the input carried are dropped.
        return new PrivateKeyInfo(pki.getPrivateKeyAlgorithm(), pki.parsePrivateKey(), new DERSet(attr)).getEncoded();
    }

    /**
     * Identity check: the certificate's subjectAltName carries VID = SHA256(SHA256(idn || R)).
     * Returns 0 when idn matches, -1 otherwise.
     */
    public int selfUserByteVerify(byte[] cert, byte[] encKey, byte[] idn, byte[] password) {
        byte[] random = getRandom(encKey, password);
        // A wrong password or a key without R gives -1002 here, not the -1 of a mismatch.
        if (random == null) return -1002;
        byte[] vid = KSNative.getInstance().vid(idn, random);
        byte[] inCert = KSNative.getInstance().certVid(cert);
        // A certificate without a VID gives -1; isEqual also returns false when the lengths
        // differ.
        return inCert != null && MessageDigest.isEqual(vid, inCert) ? 0 : -1;
    }

    public static PrivateKey toPrivateKey(byte[] privateKeyInfo) throws KSException {
        try {
            PrivateKeyInfo pki = PrivateKeyInfo.getInstance(privateKeyInfo);
            // the attributes are not part of the JCA encoding
            byte[] plain = new PrivateKeyInfo(pki.getPrivateKeyAlgorithm(), pki.parsePrivateKey()).getEncoded();
            // Only RSA keys are supported; any other algorithm or malformed input becomes -1001.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(plain));
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }

    private static byte[] seed(boolean encrypt, byte[] password, byte[] salt, int iterations, byte[] data) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(password);
        sha1.update(salt);
        byte[] dk = sha1.digest();
        // The first round hashes password then salt, and each further round hashes the previous
        // digest, so 2048 iterations mean 2048 SHA-1 digests in all; a count of 1 or less leaves a
        // single digest.
        for (int i = 1; i < iterations; i++) dk = sha1.digest(dk);
        byte[] key = Arrays.copyOf(dk, 16);
        // The 20-byte digest gives a 16-byte key from its head, and its last 4 bytes are hashed
        // again to give the 16-byte IV.
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // PaddedBufferedBlockCipher pads with PKCS7 by default, so encrypting 100 bytes gives 112
        // and 112 bytes gives 128; on decryption the output size is only an upper bound, hence the
        // trim to n.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }
}
