/*
 * Each signing path first decrypts the certificate's key file with the password through
 * KSPkcs8Util, hands the key to a KSNative signer and zeroes the key in a finally block, whatever
 * the signer returns. Output goes into a buffer 8192 bytes larger than the input and is cut to the
 * length the signer reports; a negative length becomes -1005. koscomBriefSign wraps the same path
 * for callers that pass a folder path and expect a status code instead of an exception.
 */
package com.selvetra.ks;

import com.dalronia.securedata.ProtectedData;

import java.util.Arrays;

/** Signs with a stored certificate's key, unlocked by the user's password. */
public class KSSign {
    public static final int CMS = 0;
    public static final int BRIEF = 1;
    public static final int KOSCOM = 2;
    public static final int KOSCOM_BRIEF = 3;

    /** type: 0 CMS, 1 brief, 2 Koscom CMS, 3 Koscom brief. */
    public static byte[] sign(int type, KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        // Null certificate or data is rejected before the password is read; the password itself
        // must be non-null.
        if (cert == null || data == null) throw new KSException(-1005);
        byte[] key = decrypt(cert, password);
        try {
            byte[] der = cert.getCertByteArray();
            byte[] out = new byte[data.length + 8192];
            KSNative n = KSNative.getInstance();
            int len;
            switch (type) {
                case BRIEF: len = n.BriefSign(out, data, der, key, 32); break;
                case KOSCOM: len = n.KoscomSign(out, data, der, key); break;
                case KOSCOM_BRIEF: len = n.KoscomBriefSign(out, data, der, key); break;
                // Any type other than 1, 2 or 3 is signed as plain CMS.
                default: len = n.CMSSign(out, data, der, key); break;
            }
            if (len < 0) throw new KSException(-1005);
            return Arrays.copyOf(out, len);
        } finally {
            KSUtil.removeBytes(key);
        }
    }

    public static byte[] cmsSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        return sign(CMS, cert, data, password);
    }

    public static byte[] koscomSign(KSCertificate cert, byte[] data, ProtectedData password) throws KSException {
        return sign(KOSCOM, cert, data, password);
    }

    /** Writes the brief signature into out and returns its length, negative on failure. */
    public static int koscomBriefSign(byte[] out, byte[] data, String certPath, ProtectedData password) {
        try {
            // certPath may name the certificate folder or its signCert.der; either way the
            // certificate is read from signCert.der in that folder.
            byte[] der = KSUtil.readFile(KSUtil.makeSignCertFilePath(KSUtil.certDir(certPath).getPath()));
            byte[] sig = sign(KOSCOM_BRIEF, new KSCertificate(der, certPath), data, password);
            // An out buffer shorter than the signature gives -1 and leaves out untouched.
            if (sig.length > out.length) return -1;
            System.arraycopy(sig, 0, out, 0, sig.length);
            return sig.length;
        } catch (KSException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            // Other failures, such as an I/O error while reading the certificate, give -1003.
            return -1003;
        }
    }

    /** CMS signature of a MyData UCPID request; signingTime yyyyMMddHHmmss or empty for now. */
    public static byte[] cmsSignWithSigningTime(KSCertificate cert, KSMyData.UCPIDRequestInfo info, ProtectedData password, byte[] signingTime) throws KSException {
        return cmsSignWithSigningTime(cert, info.getEncoded(), password, signingTime);
    }

    public static byte[] cmsSignWithSigningTime(KSCertificate cert, byte[] content, ProtectedData password, byte[] signingTime) throws KSException {
        if (cert == null || content == null) throw new KSException(-1005);
        byte[] key = decrypt(cert, password);
        try {
            byte[] out = new byte[content.length + 8192];
            int len = KSNative.getInstance().CMSSignWithSigningTime(out, content, cert.getCertByteArray(), key, signingTime);
            if (len < 0) throw new KSException(-1005);
            return Arrays.copyOf(out, len);
        } finally {
            KSUtil.removeBytes(key);
        }
    }

    static byte[] decrypt(KSCertificate cert, ProtectedData password) throws KSException {
        // The password bytes taken from ProtectedData are zeroed once decryption finishes or
        // fails.
        byte[] pw = password.getData();
        try {
            return new KSPkcs8Util().getDecryptedPrivateKey(cert.getKeyByteArray(), pw);
        } finally {
            KSUtil.removeBytes(pw);
        }
    }
}
