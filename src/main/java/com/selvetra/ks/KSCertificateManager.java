package com.selvetra.ks;

import android.content.Context;

import com.dalronia.securedata.ProtectedData;

import java.io.File;
import java.io.IOException;

/** Stores, reads, re-keys and deletes certificates and keys in the NPKI folders. */
public class KSCertificateManager {
    /** Result of libInitialize when the library's folders are ready. */
    public static final int INIT_OK = -3700;

    public static int libInitialize(Context context) {
        File root = KSUtil.getNpkiRoots(context)[0];
        return root.isDirectory() || root.mkdirs() ? INIT_OK : -3701;
    }

    /** The encrypted sign key file of the certificate. */
    public static byte[] getPri(KSCertificate cert) {
        return cert.getKeyByteArray();
    }

    public static byte[] getKmCert(KSCertificate cert) {
        return cert.getKmCertByteArray();
    }

    public static byte[] getKmPri(KSCertificate cert) {
        return cert.getKmKeyByteArray();
    }

    /** The identity random R of the key, or null on a wrong password. */
    public static byte[] getRandom(KSCertificate cert, String password) {
        if (password == null) return null;
        return new KSPkcs8Util().getRandom(cert.getKeyByteArray(), password.getBytes());
    }

    public static byte[] getRandom(KSCertificate cert, ProtectedData password) {
        byte[] pw = null;
        try {
            pw = password.getData();
            return new KSPkcs8Util().getRandom(cert.getKeyByteArray(), pw);
        } catch (KSException e) {
            return null;
        } finally {
            KSUtil.removeBytes(pw);
        }
    }

    /** 0 on success, the error code (-1002 wrong password) otherwise. */
    public static int changePwd(KSCertificate cert, ProtectedData oldPassword, ProtectedData newPassword) {
        byte[] oldPw = null, newPw = null;
        try {
            oldPw = oldPassword.getData();
            newPw = newPassword.getData();
            byte[] key = new KSPkcs8Util().changedPwdPrivateKey(cert.getKeyByteArray(), oldPw, newPw);
            KSUtil.writeFile(new File(cert.getPath(), KSUtil.SIGN_KEY), key);
            byte[] km = cert.getKmKeyByteArray();
            if (km != null) {
                KSUtil.writeFile(new File(cert.getPath(), KSUtil.KM_KEY), new KSPkcs8Util().changedPwdPrivateKey(km, oldPw, newPw));
            }
            return 0;
        } catch (KSException e) {
            return e.getErrorCode();
        } catch (IOException e) {
            return -1006;
        } finally {
            KSUtil.removeBytes(oldPw);
            KSUtil.removeBytes(newPw);
        }
    }

    /** Removes the certificate's folder: 0 when done, -1006 otherwise. */
    public static int deleteCert(KSCertificate cert) {
        return !cert.getPath().isEmpty() && KSUtil.deleteTree(new File(cert.getPath())) ? 0 : -1006;
    }

    public static boolean deleteCertAndKey(byte[] cert, byte[] key, Context c) {
        return deleteCertAndKey(cert, key, null, null, c);
    }

    public static boolean deleteCertAndKey(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context c) {
        try {
            File dir = folder(KSUtil.getNpkiRoots(c)[0], cert);
            return dir.isDirectory() && KSUtil.deleteTree(dir);
        } catch (KSException e) {
            return false;
        }
    }

    public static boolean saveCertAndKey(byte[] cert, byte[] key, Context c) {
        return saveCertAndKey(cert, key, null, null, c);
    }

    public static boolean saveCertAndKey_Sign_Km(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context c) {
        return saveCertAndKey(cert, key, kmCert, kmKey, c);
    }

    /** Saves under the app's NPKI folder; the DN argument is checked against the certificate. */
    public static boolean saveCertAndKey(String dn, byte[] cert, byte[] key, Context c) {
        try {
            if (dn != null && !dn.equals(new KSX509Util(cert).getSubjectDn())) return false;
        } catch (KSException e) {
            return false;
        }
        return saveCertAndKey(cert, key, c);
    }

    public static boolean saveCertAndKey(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context c) {
        return save(KSUtil.getNpkiRoots(c)[0], cert, key, kmCert, kmKey);
    }

    /** Saves under the app's own label folder instead of NPKI. */
    public static boolean saveCertAndKeytoApp(String label, byte[] cert, byte[] key, Context c) {
        return save(new File(c.getApplicationInfo().dataDir, label), cert, key, null, null);
    }

    private static boolean save(File root, byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey) {
        if (cert == null || key == null) return false;
        try {
            File dir = folder(root, cert);
            KSUtil.writeFile(new File(dir, KSUtil.SIGN_CERT), cert);
            KSUtil.writeFile(new File(dir, KSUtil.SIGN_KEY), key);
            if (kmCert != null && kmKey != null) {
                KSUtil.writeFile(new File(dir, KSUtil.KM_CERT), kmCert);
                KSUtil.writeFile(new File(dir, KSUtil.KM_KEY), kmKey);
            }
            return true;
        } catch (KSException | IOException e) {
            return false;
        }
    }

    /** NPKI/&lt;issuer O&gt;/USER/&lt;subject DN&gt; */
    private static File folder(File root, byte[] cert) throws KSException {
        KSX509Util x = new KSX509Util(cert);
        String ca = KSX509Util.rdn(x.getIssuerDn(), "O");
        if (ca.isEmpty()) ca = "CA";
        return new File(new File(new File(root, ca.replaceAll("[/\\\\]", "_")), "USER"), x.getSubjectDn().replaceAll("[/\\\\]", "_"));
    }
}
