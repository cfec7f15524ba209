package com.dalronia.certmanager;

import android.content.Context;

import com.dalronia.securedata.SecureData;
import com.selvetra.ks.KSCertificate;

import java.util.List;
import java.util.Vector;

/**
 * The app's entry to certificates kept behind the fingerprint: one call per operation, each
 * reported to the Callback with its OPERATION. Signing with *_Auto inside the auto-authentication
 * window returns the signature at once; otherwise the fingerprint is asked for first.
 * The store itself is com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.
 */
public class FingerprintCertManager {
    /** Result code of addFingerprint once the fingerprint is accepted: the certificate may now be saved. */
    public static final int RESULT_READY_TO_SAVE = -3003;
    /** Result code of a signature made after the fingerprint was accepted. */
    public static final int RESULT_SIGNED = 256;

    public enum OPERATION {
        KOSCOM_SIGN,
        KOSCOM_BRIEF_SIGN,
        CMS_SIGN,
        CMS_BRIEF_SIGN,
        REGIST_CERT,
        MYDATA_SIGN,
        DELETE_CERT
    }

    public interface Callback {
        void onAuthenticationError(int errMsgId, CharSequence errString);

        void onAuthenticationFailed();

        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

        void onAuthenticationSucceeded(OPERATION operation, int resultCode, byte[] resultValue);
    }

    private final Context context;
    private com.dalronia.certmanager.fingerprintauth.FingerprintCertManager store;
    private Callback callback;
    private boolean autoSign;
    private int autoSignInterval;
    private int lastErrorCode;
    private String lastErrorString = "";

    public FingerprintCertManager(Context context) {
        this.context = context;
    }

    /** 0 when the device can use the fingerprint store, -1 otherwise (see getLastErrorCode). */
    public int init() {
        try {
            store = new com.dalronia.certmanager.fingerprintauth.FingerprintCertManager(context);
            applyAutoSign();
            return 0;
        } catch (RuntimeException e) {
            lastErrorCode = store == null ? -5002 : 0;
            lastErrorString = String.valueOf(e.getMessage());
            store = null;
            return -1;
        }
    }

    public void setFingerprintCertManagerCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean getAutoSign() {
        return autoSign;
    }

    public void setAutoSign(boolean autoSign) {
        this.autoSign = autoSign;
        applyAutoSign();
    }

    public int getAutoSignInterval() {
        return autoSignInterval;
    }

    public void setAutoSignInterval(int seconds) {
        this.autoSignInterval = seconds;
        applyAutoSign();
    }

    private void applyAutoSign() {
        if (store == null) return;
        store.setAutoAuthentication(autoSign);
        store.setAutoAuthenticationInterval(autoSignInterval);
    }

    /** Milliseconds left in the auto-authentication window, -1 when closed. */
    public long getRemainTimeOfAutoSign() {
        return store == null ? -1 : store.getRemainTimeOfAutoAuthentication();
    }

    /** The stored, unexpired certificates; null when the store cannot be read. */
    public Vector<KSCertificate> getCertifcateList() {
        List<KSCertificate> list = store.getCertifcateList();
        return list == null ? null : new Vector<>(list);
    }

    public Vector<KSCertificate> getCertificateList() {
        return getCertifcateList();
    }

    public int getLastErrorCode() {
        return store != null && store.getLastErrorCode() != 0 ? store.getLastErrorCode() : lastErrorCode;
    }

    public String getLastErrorString() {
        return store != null && store.getLastErrorCode() != 0 ? store.getLastErrorString() : lastErrorString;
    }

    /**
     * With doAuthentication the fingerprint is asked for, the certificate is stored and the
     * Callback gets REGIST_CERT with RESULT_READY_TO_SAVE (the app then saves it once more with
     * saveCertAndKey); without it the certificate is stored at once. Returns 0, or -1 on an error.
     */
    public int addFingerprint(KSCertificate cert, SecureData password, boolean doAuthentication) {
        if (doAuthentication) {
            try {
                store.addCertificate(cert, password, adapt(OPERATION.REGIST_CERT, true));
                return 0;
            } catch (RuntimeException e) {
                lastErrorString = String.valueOf(e.getMessage());
                return -1;
            }
        }
        return saveCertAndKey(cert, password);
    }

    /** Stores the certificate behind the fingerprint; password is its current one. */
    public int saveCertAndKey(KSCertificate cert, SecureData password) {
        try {
            store.addCertificate(cert, password, null);
            return 0;
        } catch (RuntimeException e) {
            lastErrorString = String.valueOf(e.getMessage());
            return -1;
        }
    }

    public void deleteCertAndKey(KSCertificate cert) {
        store.deleteCertificate(cert, null);
    }

    public void koscomSign(KSCertificate cert, byte[] data) {
        sign(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.KOSCOM, OPERATION.KOSCOM_SIGN, cert, data);
    }

    /**
     * For a certificate not yet stored (a registration) the fingerprint alone is confirmed: the
     * Callback gets RESULT_READY_TO_SAVE and the app then stores it with saveCertAndKey.
     */
    public void koscomBriefSign(KSCertificate cert, byte[] data) {
        boolean stored = false;
        List<KSCertificate> list = store.getCertifcateList();
        if (list != null) for (KSCertificate c : list) stored |= c.getSubjectDn().equals(cert.getSubjectDn());
        store.sign(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.KOSCOM_BRIEF, cert, data, adapt(OPERATION.KOSCOM_BRIEF_SIGN, !stored));
    }

    public void CMSSign(KSCertificate cert, byte[] data) {
        sign(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.CMS, OPERATION.CMS_SIGN, cert, data);
    }

    public void CMSBriefSign(KSCertificate cert, byte[] data) {
        sign(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.CMS_BRIEF, OPERATION.CMS_BRIEF_SIGN, cert, data);
    }

    /** MyData consent: the data with the nonce appended, CMS-signed after the fingerprint; the result is handed over as text (Base64). */
    public void MydataSign_NonAuto(KSCertificate cert, byte[] data, byte[] nonce) {
        byte[] message = new byte[data.length + nonce.length];
        System.arraycopy(data, 0, message, 0, data.length);
        System.arraycopy(nonce, 0, message, data.length, nonce.length);
        sign(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.CMS, OPERATION.MYDATA_SIGN, cert, message);
    }

    public byte[] koscomSign_Auto(KSCertificate cert, byte[] data) {
        return signAuto(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.KOSCOM, OPERATION.KOSCOM_SIGN, cert, data);
    }

    public byte[] koscomBriefSign_Auto(KSCertificate cert, byte[] data) {
        return signAuto(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.KOSCOM_BRIEF, OPERATION.KOSCOM_BRIEF_SIGN, cert, data);
    }

    public byte[] CMSSign_Auto(KSCertificate cert, byte[] data) {
        return signAuto(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.CMS, OPERATION.CMS_SIGN, cert, data);
    }

    public byte[] CMSBriefSign_Auto(KSCertificate cert, byte[] data) {
        return signAuto(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm.CMS_BRIEF, OPERATION.CMS_BRIEF_SIGN, cert, data);
    }

    public void cancelFingerprintAuthentication() {
        if (store != null) store.cancelAuthentication();
    }

    private void sign(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm algorithm, OPERATION op, KSCertificate cert, byte[] data) {
        store.sign(algorithm, cert, data, adapt(op, false));
    }

    /**
     * Inside the window the signature comes back here at once (and also to the Callback);
     * outside it the fingerprint is asked for, the result goes to the Callback, and this returns
     * an empty array.
     */
    private byte[] signAuto(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.SignatureAlgorithm algorithm, OPERATION op, KSCertificate cert, byte[] data) {
        final byte[][] out = {null};
        com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.Callback inner = adapt(op, false);
        store.signWithoutAuth(algorithm, cert, data, new com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.Callback() {
            public void onAuthenticationError(int id, CharSequence s) { inner.onAuthenticationError(id, s); }
            public void onAuthenticationFailed() { inner.onAuthenticationFailed(); }
            public void onAuthenticationHelp(int id, CharSequence s) { inner.onAuthenticationHelp(id, s); }
            public void onAuthenticationSucceeded(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.ExecutionResult r) {
                out[0] = r == null ? null : r.getBytes();
                inner.onAuthenticationSucceeded(r);
            }
        });
        return out[0] == null ? new byte[0] : out[0];
    }

    private com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.Callback adapt(OPERATION op, boolean readyToSave) {
        return new com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.Callback() {
            public void onAuthenticationError(int id, CharSequence s) {
                if (callback != null) callback.onAuthenticationError(id, s);
            }

            public void onAuthenticationFailed() {
                if (callback != null) callback.onAuthenticationFailed();
            }

            public void onAuthenticationHelp(int id, CharSequence s) {
                if (callback != null) callback.onAuthenticationHelp(id, s);
            }

            public void onAuthenticationSucceeded(com.dalronia.certmanager.fingerprintauth.FingerprintCertManager.ExecutionResult r) {
                if (callback == null) return;
                if (readyToSave) callback.onAuthenticationSucceeded(op, RESULT_READY_TO_SAVE, null);
                else if (r == null || r.getBytes() == null) callback.onAuthenticationSucceeded(op, getLastErrorCode(), null);
                else callback.onAuthenticationSucceeded(op, RESULT_SIGNED, op == OPERATION.MYDATA_SIGN ? java.util.Base64.getEncoder().encode(r.getBytes()) : r.getBytes());
            }
        };
    }
}
