/*
 * Reads NPKI certificate folders and tests passwords against their private keys. getCertInfoList
 * walks a folder tree, and getCertInfo parses each signCert.der into an AIBCertInfo.
 * checkCertPassword turns the password into plain bytes according to secureCode, reads signPri.key
 * beside the certificate, and calls decryptPrivateKey, which derives the SEED key and IV in
 * seedKeyIv. The password counts as right only when decryption, padding and the PKCS#8 parse all
 * succeed. addEncParamsBase64 works on its own: it records a protected input field and its
 * parameters in a request JSON.
 */
package com.zenvatra.saib.util;

import com.quarira.transkey.TransKeyCipher;
import com.zenvatra.saib.api.AIBCertInfo;
import com.zenvatra.saib.util.crypto.AIBCryptoType;
import com.zenvatra.saib.util.crypto.CustomBase64;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NPKI certificate helpers: a certificate folder holds signCert.der and signPri.key, the private
 * key as PKCS#8 EncryptedPrivateKeyInfo under seedCBCWithSHA1 (PBKDF1-SHA1 key and IV, SEED-CBC).
 */
public final class PkiUtil {

    /**
     * Algorithm identifier the encrypted key must declare; any other makes decryptPrivateKey
     * return null.
     */
    static final String SEED_CBC_WITH_SHA1 = "1.2.410.200004.1.15";
    private static final String SIGN_CERT = "signCert.der";
    private static final String SIGN_KEY = "signPri.key";

    private PkiUtil() {
    }

    /**
     * Accepts either a certificate folder or the signCert.der file itself.
     */
    private static File certFile(String signCertPath) {
        File f = new File(signCertPath);
        return f.isDirectory() ? new File(f, SIGN_CERT) : f;
    }

    /** The certificate of a folder (or a signCert.der path), or null when it cannot be read. */
    public static AIBCertInfo getCertInfo(String signCertPath) {
        File cert = certFile(signCertPath);
        try (InputStream in = new FileInputStream(cert)) {
            X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // path is the folder that holds the certificate; notAfter is milliseconds since the
            // epoch as a decimal string.
            return new AIBCertInfo(cert.getParent(), x.getSubjectX500Principal().getName(),
                    x.getIssuerX500Principal().getName(), String.valueOf(x.getNotAfter().getTime()));
        } catch (Exception e) {
            // A missing file, unreadable data or a non-X.509 certificate gives null.
            return null;
        }
    }

    /** Every readable certificate under a folder. */
    public static List<AIBCertInfo> getCertInfoList(String certsPath) {
        ArrayList<AIBCertInfo> list = new ArrayList<>();
        collect(new File(certsPath), list);
        return list;
    }

    private static void collect(File dir, List<AIBCertInfo> out) {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-folder or an unreadable folder, and nothing is added.
        if (files == null) {
            return;
        }
        // Sorting by path makes the returned order repeatable, since listFiles guarantees no
        // order.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().equals(SIGN_CERT)) {
                AIBCertInfo info = getCertInfo(f.getPath());
                if (info != null) {
                    out.add(info);
                }
            }
        }
    }

    /**
     * True when the password opens the certificate's private key. secureCode says how the
     * password comes: plain text, or mTransKey cipher data with its secure key as encryptArgs[0].
     */
    public static boolean checkCertPassword(String signCertPath, String password, int secureCode, byte[]... encryptArgs) {
        byte[] pass = plainPassword(password, secureCode, encryptArgs);
        // Null for a null password, an unsupported secureCode or a cipher decode failure.
        if (pass == null) {
            return false;
        }
        try {
            // For a folder path this is folder/signPri.key; for a file path, it is the key beside
            // that file.
            File key = new File(certFile(signCertPath).getParentFile(), SIGN_KEY);
            return decryptPrivateKey(Files.readAllBytes(key.toPath()), pass) != null;
        } catch (Exception e) {
            return false;
        } finally {
            // Zeroes the password bytes on every exit, including exceptions.
            Arrays.fill(pass, (byte) 0);
        }
    }

    private static byte[] plainPassword(String password, int secureCode, byte[][] encryptArgs) {
        if (password == null) {
            return null;
        }
        if (secureCode == AIBCryptoType.KW_PLAIN_TEXT.getCryptoNo()) {
            return password.getBytes(StandardCharsets.UTF_8);
        }
        // Only plain text and mTransKey cipher data are handled; mTransKey also needs its secure
        // key, or the result is null.
        if (secureCode == AIBCryptoType.KW_MTRANSKEY_CIPHER_DATA.getCryptoNo() && encryptArgs != null && encryptArgs.length > 0) {
            TransKeyCipher cipher = new TransKeyCipher("SEED");
            cipher.setSecureKey(encryptArgs[0]);
            byte[] out = new byte[password.length() / 32];
            return cipher.getDecryptCipherData(password, out) ? out : null;
        }
        return null;
    }

    /** The PKCS#8 private key inside an NPKI signPri.key, or null when the password is wrong. */
    static PrivateKeyInfo decryptPrivateKey(byte[] encoded, byte[] password) throws Exception {
        EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(encoded);
        // A non-matching algorithm is treated like a wrong password, not as an error.
        if (!SEED_CBC_WITH_SHA1.equals(epki.getEncryptionAlgorithm().getAlgorithm().getId())) {
            return null;
        }
        // The parameters are a sequence of the salt followed by the iteration count.
        ASN1Sequence params = ASN1Sequence.getInstance(epki.getEncryptionAlgorithm().getParameters());
        byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
        // intValueExact throws when the count does not fit in an int, which checkCertPassword
        // reports as false.
        int count = ASN1Integer.getInstance(params.getObjectAt(1)).intValueExact();
        byte[][] keyIv = seedKeyIv(password, salt, count);
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
        cipher.init(false, new ParametersWithIV(new KeyParameter(keyIv[0]), keyIv[1]));
        byte[] data = epki.getEncryptedData();
        // getOutputSize is an upper bound; n is the real length once padding is stripped, and
        // copyOf trims the output to it.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        try {
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            return PrivateKeyInfo.getInstance(Arrays.copyOf(out, n));
        } catch (Exception wrongPassword) {
            return null;
        }
    }

    /** PBKDF1-SHA1: key = DK[0..16], IV = SHA1(DK[16..20])[0..16]. */
    static byte[][] seedKeyIv(byte[] password, byte[] salt, int count) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(password);
        sha1.update(salt);
        // digest resets the instance, so the same object serves every round.
        byte[] dk = sha1.digest();
        // The first hash already counts as round one: count 1 gives SHA1(password||salt), and
        // count 3 hashes twice more.
        for (int i = 1; i < count; i++) {
            dk = sha1.digest(dk);
        }
        // DK is 20 bytes, and its first 16 are the SEED key.
        byte[] key = Arrays.copyOf(dk, 16);
        // The IV is the first 16 bytes of SHA-1 over the last 4 bytes of DK.
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        return new byte[][]{key, iv};
    }

    /**
     * Puts a protected field: its value into the input, and under ENC_FIELDS its ENC_TYPE and its
     * parameters (base64, joined by "|") as ENC_PARAM.
     */
    public static JSONObject addEncParamsBase64(JSONObject input, AIBCryptoType type, String fieldName, String value,
                                                byte[][] params) throws JSONException {
        // The value is stored as given, so the caller supplies it already protected.
        input.put(fieldName, value);
        StringBuilder encParam = new StringBuilder();
        if (params != null) {
            for (byte[] p : params) {
                // Params {0x00,0x01} and {0x02,0x03} yield ENC_PARAM AAE=|AgM=; null params give
                // an empty string.
                if (encParam.length() > 0) {
                    encParam.append('|');
                }
                encParam.append(CustomBase64.encodeToString(p, 2));
            }
        }
        // Reusing an existing ENC_FIELDS lets several fields build up; repeating a field name
        // replaces its entry.
        JSONObject encFields = input.optJSONObject("ENC_FIELDS");
        if (encFields == null) {
            encFields = new JSONObject();
        }
        // ENC_TYPE drops the KW_ prefix, so KW_SEED128 becomes SEED128.
        encFields.put(fieldName, new JSONObject().put("ENC_TYPE", type.getCryptoName()).put("ENC_PARAM", encParam.toString()));
        input.put("ENC_FIELDS", encFields);
        return input;
    }
}
