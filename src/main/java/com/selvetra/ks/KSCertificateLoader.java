package com.selvetra.ks;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/** Finds user certificates in the NPKI folders: NPKI/&lt;CA&gt;/USER/&lt;name&gt;/signCert.der. */
public class KSCertificateLoader {

    public static Vector<KSCertificate> getUserCertificateList(Context context) throws KSException {
        if (context == null) throw new KSException(-1003);
        Vector<KSCertificate> list = new Vector<>();
        for (File root : KSUtil.getNpkiRoots(context)) {
            scan(root, list);
        }
        return list;
    }

    /** Certificates an app stored under its own label (see KSCertificateManager.saveCertAndKeytoApp). */
    public static Vector<KSCertificate> getCertificateListfromAppWithGpki(Context context, String label) throws KSException, IOException {
        Vector<KSCertificate> list = new Vector<>();
        scan(new File(context.getApplicationInfo().dataDir, label), list);
        return list;
    }

    private static void scan(File root, Vector<KSCertificate> list) {
        File[] cas = root.listFiles(File::isDirectory);
        if (cas == null) return;
        Arrays.sort(cas);
        for (File ca : cas) {
            File[] users = new File(ca, "USER").listFiles(File::isDirectory);
            if (users == null) continue;
            Arrays.sort(users);
            for (File user : users) {
                File cert = new File(user, KSUtil.SIGN_CERT);
                if (!cert.isFile()) continue;
                try {
                    list.add(new KSCertificate(KSUtil.readFile(cert.getPath()), user.getPath()));
                } catch (Exception e) {
                    // an unreadable certificate is skipped
                }
            }
        }
    }

    /** Drops expired certificates. */
    public static Vector<KSCertificate> FilterByExpiredTime(Iterable<KSCertificate> certs) {
        Vector<KSCertificate> out = new Vector<>();
        for (KSCertificate c : certs) {
            if (c != null && c.isExpiredTime() >= 0) out.add(c);
        }
        return out;
    }

    public static <T> Vector<T> IterableToVector(Iterable<T> items) {
        Vector<T> out = new Vector<>();
        for (T t : items) out.add(t);
        return out;
    }
}
