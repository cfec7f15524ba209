/*
 * Produces RSA signatures over SHA-256 in two shapes: a ContentInfo wrapping CMS SignedData, built
 * by cms, and a bare signature over a DigestInfo, built by rawSign. It also offers SEED-CBC, VID
 * hashing, VID lookup in a certificate and label-based key derivation. Each public sign method
 * passes a Job lambda to put, which runs it and copies the bytes into the caller's buffer. Both
 * signing paths read the key through KSPkcs8Util.toPrivateKey.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The library's crypto core: CMS (PKCS#7 SignedData) and brief (raw PKCS#1) signatures with
 * SHA-256/RSA, SEED-CBC, and the relay key derivation. Each sign method writes into out and returns
 * the length written, or -1 on failure. cert is the signer's DER certificate and priKey its
 * decrypted PrivateKeyInfo.
 */
public class KSNative {
    /** Signer identity number attribute in subjectAltName otherName (VID). */
    public static final ASN1ObjectIdentifier VID = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
    /**
     * Attribute type under which cms adds a caller's policy OID as a signed attribute.
     */
    private static final ASN1ObjectIdentifier SIG_POLICY_ID = new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.15");
    /**
     * One shared instance; the class keeps no per-instance state.
     */
    private static final KSNative instance = new KSNative();

    public static KSNative getInstance() {
        return instance;
    }

    /** CMS with the content, and signed attributes (content type, digest, signing time). */
    public int CMSSign(byte[] out, byte[] data, byte[] cert, byte[] priKey) {
        // The content is embedded and also hashed for the messageDigest attribute, and signingTime
        // is the current clock.
        return put(out, () -> cms(data, sha256(data), cert, priKey, true, new Date(), null));
    }

    /** Raw signature of data; hashLen is the caller's digest size hint, SHA-256 is used. */
    public int BriefSign(byte[] out, byte[] data, byte[] cert, byte[] priKey, int hashLen) {
        // The result is just the RSA signature, as long as the modulus, e.g. 256 bytes for a
        // 2048-bit key.
        return put(out, () -> rawSign(DigestInfoOf(sha256(data)), priKey));
    }

    /** CMS with the content and no signed attributes. */
    public int KoscomSign(byte[] out, byte[] data, byte[] cert, byte[] priKey) {
        // Without signed attributes, the RSA signature is over the content hash itself, so no time
        // or content type is bound.
        return put(out, () -> cms(data, sha256(data), cert, priKey, false, null, null));
    }

    public int KoscomBriefSign(byte[] out, byte[] data, byte[] cert, byte[] priKey) {
        return put(out, () -> rawSign(DigestInfoOf(sha256(data)), priKey));
    }

    /** Detached CMS over a SHA-256 hash; a policy OID text in policy becomes a signed attribute. */
    public int CMSSignHash(byte[] out, byte[] hash, byte[] policy, byte[] cert, byte[] priKey) {
        // hash must already be 32 bytes, or cms rejects it. With content left out, a verifier must
        // supply the data.
        return put(out, () -> cms(null, hash, cert, priKey, true, new Date(), policy));
    }

    public int BriefSignHash(byte[] out, byte[] hash, byte[] cert, byte[] priKey) {
        return put(out, () -> rawSign(DigestInfoOf(hash), priKey));
    }

    public int KoscomSignHash(byte[] out, byte[] hash, byte[] policy, byte[] cert, byte[] priKey) {
        return put(out, () -> cms(null, hash, cert, priKey, false, null, policy));
    }

    public int CMSSignHashWithSigningTime(byte[] out, byte[] hash, byte[] cert, byte[] priKey) {
        return put(out, () -> cms(null, hash, cert, priKey, true, new Date(), null));
    }

    /** signingTime: yyyyMMddHHmmss (UTC); empty for now. */
    public int CMSSignWithSigningTime(byte[] out, byte[] data, byte[] cert, byte[] priKey, byte[] signingTime) {
        // time() turns an empty or null signingTime into the current clock.
        return put(out, () -> cms(data, sha256(data), cert, priKey, true, time(signingTime), null));
    }

    /** Relay key derivation from the user's number: index (20), SEED key (16), IV (16). */
    public void icrpcore(byte[] secretKey, byte[] kmSecretKey, byte[] iv, byte[] number, int len) {
        // copyOf cuts number to len bytes, or pads it with zero bytes when len is larger. A SHA-1
        // digest is 20 bytes, filling secretKey and the first 16 bytes of each other target.
        derive("SHA-1", secretKey, kmSecretKey, iv, Arrays.copyOf(number, len));
    }

    /** Same as icrpcore with SHA-256. */
    public void icrpcore2(byte[] secretKey, byte[] kmSecretKey, byte[] iv, byte[] number, int len) {
        // A SHA-256 digest is 32 bytes, and each target takes its leading bytes.
        derive("SHA-256", secretKey, kmSecretKey, iv, Arrays.copyOf(number, len));
    }

    public byte[] seedCbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws KSException {
        try {
            // PaddedBufferedBlockCipher pads with PKCS#7 by default, so encrypting 20 bytes yields
            // 32.
            BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            // getOutputSize is an upper bound. The copy trims to n, e.g. decrypting those 32 bytes
            // gives n = 20 once padding is stripped.
            byte[] o = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, o, 0);
            n += cipher.doFinal(o, n);
            return Arrays.copyOf(o, n);
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }

    /** VID = SHA256(SHA256(idn || R)). */
    public byte[] vid(byte[] idn, byte[] random) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(idn);
            md.update(random);
            // The outer hash runs over the 32-byte inner digest, not over idn again.
            return MessageDigest.getInstance("SHA-256").digest(md.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The VID a certificate's subjectAltName carries, or null. */
    public byte[] certVid(byte[] cert) {
        try {
            // A certificate without this extension, or any parse error, ends in the catch and
            // yields null.
            Extension ext = Certificate.getInstance(cert).getTBSCertificate().getExtensions().getExtension(Extension.subjectAlternativeName);
            for (GeneralName gn : GeneralNames.getInstance(ext.getParsedValue()).getNames()) {
                if (gn.getTagNo() != GeneralName.otherName) continue;
                ASN1Sequence other = ASN1Sequence.getInstance(gn.getName());
                // otherName is SEQUENCE { type OID, [0] value }; the first entry whose OID equals
                // VID wins.
                if (!VID.equals(ASN1ObjectIdentifier.getInstance(other.getObjectAt(0)))) continue;
                // getObject unwraps the explicit [0]; a value that is not an OCTET STRING throws
                // and gives null.
                ASN1Primitive value = ASN1TaggedObject.getInstance(other.getObjectAt(1)).getObject();
                return DEROctetString.getInstance(value).getOctets();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Lets sign lambdas throw checked exceptions so that put can catch them all in one place.
     */
    interface Job {
        byte[] run() throws Exception;
    }

    private static int put(byte[] out, Job job) {
        try {
            byte[] r = job.run();
            // A too-small buffer returns -1 before out is touched.
            if (r.length > out.length) return -1;
            System.arraycopy(r, 0, out, 0, r.length);
            return r.length;
        } catch (Exception e) {
            // Every failure, including a bad key, certificate or hash length, collapses into -1.
            return -1;
        }
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] DigestInfoOf(byte[] hash) throws Exception {
        return new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded(ASN1Encoding.DER);
    }

    private static byte[] rawSign(byte[] digestInfo, byte[] priKey) throws Exception {
        PrivateKey key = KSPkcs8Util.toPrivateKey(priKey);
        // NONEwithRSA applies PKCS#1 v1.5 padding to the given bytes without hashing. Passing a
        // DER DigestInfo therefore gives a standard SHA-256 RSA signature.
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign(key);
        s.update(digestInfo);
        return s.sign();
    }

    private static Date time(byte[] t) throws Exception {
        if (t == null || t.length == 0) return new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        // Without UTC, the digits would be read in the device's zone and the time would shift.
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.parse(new String(t, StandardCharsets.US_ASCII));
    }

    private static final ASN1ObjectIdentifier DATA = PKCSObjectIdentifiers.data;
    private static final ASN1ObjectIdentifier SIGNED_DATA = PKCSObjectIdentifiers.signedData;

    private static byte[] cms(byte[] content, byte[] hash, byte[] cert, byte[] priKey, boolean signedAttrs, Date signingTime, byte[] policy) throws Exception {
        // Thirty-two bytes is the SHA-256 length that the messageDigest attribute and DigestInfo
        // assume.
        if (hash == null || hash.length != 32) throw new KSException(-1005);
        Certificate c = Certificate.getInstance(cert);
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        ASN1EncodableVector si = new ASN1EncodableVector();
        si.add(new ASN1Integer(1));
        // Identifies the signer by issuer and serial number, which goes with SignerInfo version 1.
        si.add(new DERSequence(new ASN1Encodable[] {c.getIssuer(), c.getSerialNumber()}));
        si.add(sha256);
        byte[] sig;
        if (signedAttrs) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, DATA));
            v.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERUTCTime(signingTime)));
            v.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DEROctetString(hash)));
            // The text is trimmed first, so " 1.2.3 " becomes "1.2.3" and is added. Text like
            // "abc" fails the pattern and is skipped silently.
            String oid = policy == null ? null : new String(policy, StandardCharsets.US_ASCII).trim();
            if (oid != null && oid.matches("[0-2](\\.[0-9]+)+")) {
                v.add(attribute(SIG_POLICY_ID, new ASN1ObjectIdentifier(oid)));
            }
            // DERSet sorts its members into DER order. The signature covers this exact encoding
            // with the SET tag, and the same set is then stored under implicit [0].
            DERSet attrs = new DERSet(v);
            sig = rawSign(DigestInfoOf(sha256(attrs.getEncoded(ASN1Encoding.DER))), priKey);
            si.add(new DERTaggedObject(false, 0, attrs));
        } else {
            // This branch signs the given hash directly, so hash is what a verifier compares.
            sig = rawSign(DigestInfoOf(hash), priKey);
        }
        si.add(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE));
        si.add(new DEROctetString(sig));
        ASN1EncodableVector encap = new ASN1EncodableVector();
        encap.add(DATA);
        // Explicit [0] around the content. With null content only the type OID remains, making the
        // SignedData detached.
        if (content != null) encap.add(new DERTaggedObject(true, 0, new DEROctetString(content)));
        ASN1EncodableVector sd = new ASN1EncodableVector();
        sd.add(new ASN1Integer(1));
        sd.add(new DERSet(sha256));
        sd.add(new DERSequence(encap));
        // The signer's certificate goes in the implicit [0] certificates field so verifiers can
        // find the key.
        sd.add(new DERTaggedObject(false, 0, new DERSet(c)));
        sd.add(new DERSet(new DERSequence(si)));
        // The outer ContentInfo pairs the signedData OID with the SignedData under explicit [0].
        return new DERSequence(new ASN1Encodable[] {SIGNED_DATA, new DERTaggedObject(true, 0, new DERSequence(sd))}).getEncoded(ASN1Encoding.DER);
    }

    private static DERSequence attribute(ASN1ObjectIdentifier type, ASN1Encodable value) {
        // Attribute ::= SEQUENCE { type, SET of one value }.
        return new DERSequence(new ASN1Encodable[] {type, new DERSet(value)});
    }

    private static void derive(String alg, byte[] secretKey, byte[] kmSecretKey, byte[] iv, byte[] number) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            // Each output takes its own label, so the index, key and IV all differ for the same
            // number.
            fill(secretKey, md, "INDEX", number);
            fill(kmSecretKey, md, "KEY", number);
            fill(iv, md, "IV", number);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(byte[] target, MessageDigest md, String label, byte[] number) {
        md.update(label.getBytes(StandardCharsets.US_ASCII));
        md.update(number);
        // digest() resets md, so each call hashes only label || number, with nothing carried over
        // from the previous fill.
        byte[] d = md.digest();
        // A target longer than the digest keeps its trailing bytes unchanged.
        System.arraycopy(d, 0, target, 0, Math.min(d.length, target.length));
    }

}
