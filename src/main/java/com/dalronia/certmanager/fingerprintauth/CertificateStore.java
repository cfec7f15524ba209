/*
 * Manages certificates kept in the app's own storage under one label. Listing reads the stored
 * certificates and passes them through the loader's expiry filter. Adding runs three steps in
 * order: save the certificate and key, look up the stored copy by subject DN, then change that
 * copy's password, deleting it again if the change fails. Failures surface as
 * KoscomFingerprintAuthException, carrying either the library's code or an ERRORCODE value.
 */
package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.dalronia.securedata.SecureData;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Keeps fingerprint-linked certificates in the app under the DalroNiaFingerprint label.
 */
class CertificateStore {

    private static final String LABEL = "DalroNiaFingerprint";
    /**
     * Needed for the app data directory and for the library's app-storage calls.
     */
    private Context context;

    public CertificateStore(Context context) {
        this.context = context;
        // Creates <dataDir>/DalroNiaFingerprint when the store is built.
        makeStoreDir(context.getApplicationInfo().dataDir);
    }

    private void makeStoreDir(String path) {
        String storeDir = path + "/" + LABEL;

        File dir = new File(storeDir);
        if (!dir.exists() || !dir.isDirectory()) dir.mkdir();
    }

    public List<KSCertificate> getCertificateList() {
        try {
            List<KSCertificate> certList = KSCertificateLoader.IterableToVector(KSCertificateLoader.getCertificateListfromAppWithGpki(context, LABEL));
            return KSCertificateLoader.FilterByExpiredTime(certList);
        } catch (KSException e) {
            e.printStackTrace();
            throw new KoscomFingerprintAuthException("인증서 목록 추출중에 문제가 발생했습니다 : " + e.errorCode, e.errorCode);
        } catch (IOException e) {
            e.printStackTrace();
            // I/O failures while listing carry error code 0 rather than an ERRORCODE value.
            throw new KoscomFingerprintAuthException("인증서 목록 추출중에 파일입출력 문제가 발생했습니다", 0);
        }
    }

    public void addCertificate(KSCertificate cert, SecureData uPassword, SecureData kPassword) {
        try {
            saveCertificateInApp(cert);
            // The password change acts on the copy re-read from app storage, not on the caller's
            // object, and it receives both passwords passed in.
            changePwd(findCertificate(cert), uPassword, kPassword);
        } catch (IOException e) {
            e.printStackTrace();
            int ecode = FingerprintCertManager.ERRORCODE.ERROR_CHANGEPWD_IN_APP.getErrorCode();
            throw new KoscomFingerprintAuthException("지문 인증서의 패스워드 변경에 실패했습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_CHANGEPWD_IN_APP.name(), ecode);
        } catch (KSException e) {
            throw new KoscomFingerprintAuthException("앱 내부에서 인증서 목록을 만드는데 실패했습니다 : " + e.errorCode, e.errorCode);
        }
    }

    private void saveCertificateInApp(KSCertificate cert) throws IOException {
        if (!KSCertificateManager.saveCertAndKeytoApp(LABEL, cert.getCertByteArray(), cert.getKeyByteArray(), context)) {
            int ecode = FingerprintCertManager.ERRORCODE.ERROR_SAVECERTANDKEY_TO_APP.getErrorCode();
            throw new KoscomFingerprintAuthException("saveCertAndKey : 인증서와 비밀키 저장에 실패했습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_SAVECERTANDKEY_TO_APP.name(), ecode);
        }
    }

    private KSCertificate findCertificate(KSCertificate cert) throws KSException, IOException {
        Iterable<KSCertificate> stored = KSCertificateLoader.getCertificateListfromAppWithGpki(context, LABEL);
        for (KSCertificate c : stored) {
            // Certificates are matched by subject DN alone; the first stored one with an equal DN
            // is returned.
            if (c.getSubjectDn().equals(cert.getSubjectDn())) return c;
        }
        int ecode = FingerprintCertManager.ERRORCODE.ERROR_GET_CERTANDKEY_IN_APP.getErrorCode();
        throw new KoscomFingerprintAuthException("saveCertAndKey : 앱 내부에서 인증서와 비밀키 가져오기에 실패했습니다 : " + FingerprintCertManager.ERRORCODE.ERROR_GET_CERTANDKEY_IN_APP.name(), ecode);
    }

    private void changePwd(KSCertificate cert, SecureData uPassword, SecureData kPassword) {
        int result = KSCertificateManager.changePwd(cert, uPassword, kPassword);
        // A negative result means the change failed: the just-saved copy is removed so it does not
        // stay under the old password, and the result becomes the error code.
        if (result < 0) {
            deleteCertificate(cert);
            throw new KoscomFingerprintAuthException("인증서와 비밀키 저장 후 패스워드 변경에 실패했습니다 : " + result, result);
        }
    }

    public void deleteCertificate(KSCertificate certificate) {
        KSCertificateManager.deleteCert(certificate);
    }
}
