package com.selvetra.ks;

import com.dalronia.securedata.SecureData;

import java.io.IOException;

/** Securities-trading signatures by certificate folder and text password. */
public class KSKoscom {
    /** CMS signature into out; returns its length, negative on failure (-1002 wrong password). */
    public static int koscomSign(byte[] out, byte[] data, String certPath, String password) {
        return run(KSSign.KOSCOM, out, data, certPath, password);
    }

    public static int koscomBriefSign(byte[] out, byte[] data, String certPath, String password) {
        return run(KSSign.KOSCOM_BRIEF, out, data, certPath, password);
    }

    /** The certificate's public key (SubjectPublicKeyInfo DER). */
    public static byte[] getPubKey(String certPath) throws KSException {
        return load(certPath).getPublicKey();
    }

    private static int run(int type, byte[] out, byte[] data, String certPath, String password) {
        if (password == null) return -1002;
        try {
            byte[] sig = KSSign.sign(type, load(certPath), data, new SecureData(password.getBytes()));
            if (sig.length > out.length) return -1;
            System.arraycopy(sig, 0, out, 0, sig.length);
            return sig.length;
        } catch (KSException e) {
            return e.getErrorCode();
        }
    }

    private static KSCertificate load(String certPath) throws KSException {
        try {
            byte[] der = KSUtil.readFile(KSUtil.makeSignCertFilePath(KSUtil.certDir(certPath).getPath()));
            if (der == null) throw new KSException(-1003);
            return new KSCertificate(der, certPath);
        } catch (IOException e) {
            throw new KSException(-1003);
        }
    }
}
