package com.sg.welleza.api.key;

import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Object;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERBitString;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERSet;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.pkcs.Attribute;
import com.ellazo.security.asn1.pkcs.EncryptedPrivateKeyInfo;
import com.ellazo.security.asn1.pkcs.PBES2Parameters;
import com.ellazo.security.asn1.pkcs.PBKDF2Params;
import com.ellazo.security.asn1.pkcs.PKCSObjectIdentifiers;
import com.ellazo.security.asn1.pkcs.PrivateKeyInfo;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password encryption of private key files in the KISA form: EncryptedPrivateKeyInfo with
 * seedCBCWithSHA1 (key = first 16 bytes of SHA-1 iterated over password and salt, IV = SHA-1 of
 * its last 4 bytes), also read: the older fixed-IV SEED-CBC, and PBES2 (PBKDF2, SEED or AES-256).
 * The identity random rides in the key as the randomNum attribute.
 */
public class NPKIKeyCipher {
    static final int ITERATIONS = 2048;
    private static final byte[] SEED_FIXED_IV = "0123456789012345".getBytes(StandardCharsets.US_ASCII);
    private static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";

    public static byte[] encrypt(PrivateKey key, String password, byte[] random) throws SGCryptoException {
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
            if (random != null) {
                info.setAttributes(new DERSet(new Attribute(KISAObjectIdentifiers.id_randomNum,
                        new DERSet(new DERBitString(random)))));
            }
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            byte[][] kiv = seedKeyAndIv(password, salt, ITERATIONS);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, "SEED", kiv[0], kiv[1], info.getEncoded());
            ASN1EncodableVector params = new ASN1EncodableVector();
            params.add(new DEROctetString(salt));
            params.add(new DERInteger(ITERATIONS));
            return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBCWithSHA1,
                    new DERSequence(params)), enc).getEncoded();
        } catch (Exception e) {
            throw new SGCryptoException("failed to encrypt the private key: " + e.getMessage(), e);
        }
    }

    public static SGPrivateKey decrypt(byte[] encrypted, String password) throws SGCryptoException {
        EncryptedPrivateKeyInfo epki;
        try {
            epki = EncryptedPrivateKeyInfo.getInstance(ASN1Object.fromByteArray(encrypted));
        } catch (Exception e) {
            throw new SGCryptoException("not an encrypted private key: " + e.getMessage(), e);
        }
        byte[] plain;
        try {
            plain = decryptData(epki, password == null ? "" : password);
        } catch (Exception e) {
            throw new SGCryptoException("failed to decrypt the private key, check the password", e);
        }
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(plain));
            byte[] random = null;
            if (info.getAttributes() != null) {
                for (Enumeration e = info.getAttributes().getObjects(); e.hasMoreElements(); ) {
                    Attribute a = Attribute.getInstance(e.nextElement());
                    if (a.getAttrType().equals(KISAObjectIdentifiers.id_randomNum)) {
                        random = DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getBytes();
                    }
                }
            }
            PrivateKey key = toKey(new PrivateKeyInfo(info.getAlgorithmId(), info.getPrivateKey()).getEncoded(),
                    info.getAlgorithmId().getObjectId().getId());
            return new SGPrivateKey(key, random, encrypted);
        } catch (Exception e) {
            throw new SGCryptoException("failed to decrypt the private key, check the password", e);
        }
    }

    static PrivateKey toKey(byte[] pkcs8, String algOid) throws Exception {
        String alg = PKCSObjectIdentifiers.rsaEncryption.getId().equals(algOid) ? "RSA" : "EC";
        return KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    private static byte[] decryptData(EncryptedPrivateKeyInfo epki, String password) throws Exception {
        String oid = epki.getEncryptionAlgorithm().getObjectId().getId();
        if (oid.equals(PKCSObjectIdentifiers.id_PBES2.getId())) {
            PBES2Parameters p = new PBES2Parameters(ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters()));
            PBKDF2Params kdf = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
            boolean sha256 = kdf.getPrf() != null && kdf.getPrf().getObjectId().getId().equals("1.2.840.113549.2.9");
            String scheme = p.getEncryptionScheme().getObjectId().getId();
            boolean aes = scheme.equals(AES256_CBC);
            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(sha256 ? new SHA256Digest() : new SHA1Digest());
            gen.init(password.getBytes(StandardCharsets.UTF_8), kdf.getSalt(), kdf.getIterationCount().intValue());
            byte[] key = ((KeyParameter) gen.generateDerivedParameters(aes ? 256 : 128)).getKey();
            byte[] iv = ASN1OctetString.getInstance(p.getEncryptionScheme().getParameters()).getOctets();
            return cipher(Cipher.DECRYPT_MODE, aes ? "AES" : "SEED", key, iv, epki.getEncryptedData());
        }
        ASN1Sequence params = ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters());
        byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
        int iterations = DERInteger.getInstance(params.getObjectAt(1)).getValue().intValue();
        byte[][] kiv = seedKeyAndIv(password, salt, iterations);
        if (oid.equals(KISAObjectIdentifiers.id_seedCBC.getId())) {
            kiv[1] = SEED_FIXED_IV;
        } else if (!oid.equals(KISAObjectIdentifiers.id_seedCBCWithSHA1.getId())) {
            throw new SGCryptoException("unknown private key encryption: " + oid);
        }
        return cipher(Cipher.DECRYPT_MODE, "SEED", kiv[0], kiv[1], epki.getEncryptedData());
    }

    /** PBKDF1 with SHA-1: key is the first 16 bytes, IV is SHA-1 of the last 4. */
    static byte[][] seedKeyAndIv(String password, byte[] salt, int iterations) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(password.getBytes(StandardCharsets.UTF_8));
        sha1.update(salt);
        byte[] dk = sha1.digest();
        for (int i = 1; i < iterations; i++) dk = sha1.digest(dk);
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        return new byte[][]{Arrays.copyOf(dk, 16), iv};
    }

    static byte[] cipher(int mode, String alg, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding", SGAPI.provider());
        c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }
}
