/*
 * Derives an identifier from the app's signing certificate and provides helpers that overwrite
 * byte and char arrays.
 */
package com.alnolia.biotp.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class OTPUtil {

    public static String getFacetID(Activity act) {
        String result = null;
        try {
            byte[] cert = null;
            // API 28 and later read signers through signingInfo, and older versions use the
            // signatures array; either way only the first certificate is hashed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cert = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners()[0].toByteArray();
            } else {
                cert = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            }
            InputStream certstream = new ByteArrayInputStream(cert);
            X509Certificate x509Cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(certstream);
            byte[] SHA1_Cert = MessageDigest.getInstance("SHA1").digest(x509Cert.getEncoded());
            // The 20-byte SHA-1 digest encodes to 27 Base64 characters once padding is dropped,
            // with no line breaks.
            result = Base64.encodeToString(SHA1_Cert, Base64.NO_WRAP | Base64.NO_PADDING);
            result = "android:apk-key-hash:" + result;
        } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Contents are zeroed in place, so the caller's arrays are wiped. Setting v[i] to null clears
     * only the varargs array, so callers must null their own references.
     */
    public static void resetByteArray(byte[]... v) {
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                if (v[i] != null) {
                    for (int j = 0; j < v[i].length; j++) {
                        v[i][j] = 0;
                    }
                }
                v[i] = null;
            }
        }
    }

    /**
     * Works the same as resetByteArray, but fills with '\0' instead of 0.
     */
    public static void resetCharArray(char[]... v) {
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                if (v[i] != null) {
                    for (int j = 0; j < v[i].length; j++) {
                        v[i][j] = '\0';
                    }
                }
                v[i] = null;
            }
        }
    }
}
