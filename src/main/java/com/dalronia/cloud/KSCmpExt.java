/*
 * Sends issue, renewal and revocation requests through the inherited KSCmp calls and turns a
 * KSException into a result table instead of throwing. A successful issue or renewal keeps the new
 * certificate and key in public fields. Each such request calls clearCert first, so the fields
 * hold only the latest result, and revoke leaves them untouched. realServer records whether the
 * last issue or renewal went to caHost.
 */
package com.dalronia.cloud;

import com.dalronia.securedata.ProtectedData;
import com.selvetra.ks.KSCmp;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSPkcs8Util;
import com.selvetra.ks.KSUtil;

import java.util.Hashtable;

/**
 * CA requests whose result stays in memory (cert, key, and KM pair when issued) until the caller
 * stores it locally or in the cloud. The CA addresses are settings: caHost/caPort for the real CA,
 * testCaHost/testCaPort for the test CA.
 */
public class KSCmpExt extends KSCmp {
    public static String caHost = "ca.dalronia.example";
    public static int caPort = 4502;
    public static String testCaHost = "testca.dalronia.example";
    public static int testCaPort = 4502;
    /**
     * Seconds; used when a caller passes no positive timeout.
     */
    private static final int TIMEOUT = 30;

    public byte[] cert;
    public byte[] key;
    public byte[] kmcert;
    public byte[] kmkey;
    public boolean hasKM;
    private boolean realServer = true;
    private String separator;

    /** Tag the CA logs for the next issue. */
    public void setIssueCmpSeparator(String separator) {
        this.separator = separator;
    }

    public boolean isRealServer() {
        return realServer;
    }

    /**
     * Passes both key arrays to KSUtil.removeBytes before dropping every reference, and resets
     * hasKM.
     */
    public void clearCert() {
        KSUtil.removeBytes(key);
        KSUtil.removeBytes(kmkey);
        cert = key = kmcert = kmkey = null;
        hasKM = false;
    }

    public Hashtable<String, Object> issue(String refNum, String authCode, ProtectedData password, int keySize, boolean isTest) {
        try {
            // The password copy goes to KSUtil.removeBytes in the finally block whether the
            // request succeeds or fails; the outer catch returns code CC305 when getData itself
            // throws.
            byte[] pw = password.getData();
            try {
                return issue(refNum, authCode, pw, isTest ? testCaHost : caHost, isTest ? testCaPort : caPort, TIMEOUT, keySize, 0);
            } finally {
                KSUtil.removeBytes(pw);
            }
        } catch (KSException e) {
            return result("CC305", e.getMessage());
        }
    }

    /** The new key is encrypted with password. */
    public Hashtable<String, Object> issue(String refNum, String authCode, byte[] password, String host, int port, int timeout,
                                           int keySize, int keyUsage) {
        clearCert();
        // True only when host equals caHost, whatever the port.
        realServer = caHost.equals(host);
        try {
            return keep(requestIssue(refNum, authCode, password, host, port, timeout > 0 ? timeout : TIMEOUT));
        } catch (KSException e) {
            // The library code is negated into the result code, so an error code of -1234 gives
            // "CMP1234".
            return result("CMP" + (-e.getErrorCode()), e.getMessage());
        }
    }

    /** priKey: the decrypted current key; the renewed key is encrypted with password. */
    public Hashtable<String, Object> update(byte[] oldCert, byte[] priKey, byte[] password, boolean isTest) {
        clearCert();
        realServer = !isTest;
        try {
            return keep(requestUpdate(oldCert, priKey, password, isTest ? testCaHost : caHost, isTest ? testCaPort : caPort, TIMEOUT));
        } catch (KSException e) {
            return result("CMP" + (-e.getErrorCode()), e.getMessage());
        }
    }

    /** encKey is opened with password, and the renewed key keeps that password. */
    public Hashtable<String, Object> update(byte[] oldCert, byte[] encKey, ProtectedData password, String host, int port, int webPort,
                                            int keySize, KSCertificateManagerExt.RenewalType type) {
        byte[] pw = null, priKey = null;
        try {
            pw = password.getData();
            // The key is decrypted before clearCert, so a wrong password fails here and leaves the
            // previously held result in place.
            priKey = new KSPkcs8Util().getDecryptedPrivateKey(encKey, pw);
            clearCert();
            realServer = caHost.equals(host);
            return keep(requestUpdate(oldCert, priKey, pw, host, port, TIMEOUT));
        } catch (KSException e) {
            return result("CMP" + (-e.getErrorCode()), e.getMessage());
        } finally {
            // Runs on success and on failure, so the password copy and the decrypted key are
            // handed to removeBytes in both cases.
            KSUtil.removeBytes(pw);
            KSUtil.removeBytes(priKey);
        }
    }

    public Hashtable<String, Object> revoke(byte[] cert, byte[] priKey, boolean isTest) {
        try {
            return requestRevoke(cert, priKey, isTest ? testCaHost : caHost, isTest ? testCaPort : caPort, TIMEOUT);
        } catch (KSException e) {
            return result("CMP" + (-e.getErrorCode()), e.getMessage());
        }
    }

    /**
     * Stores only the certificate and key of the result; the KM fields stay null from clearCert
     * and hasKM is false.
     */
    private Hashtable<String, Object> keep(Issued issued) {
        cert = issued.cert;
        key = issued.key;
        hasKM = false;
        return issued.result;
    }
}
