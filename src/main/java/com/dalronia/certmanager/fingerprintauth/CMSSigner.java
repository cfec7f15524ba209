/*
 * Signs the message with KSSign.cmsSign using the held certificate and password, then clears the
 * password; a KSException becomes a KoscomFingerprintAuthException that carries the library's
 * error code.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.SecureData;

class CMSSigner extends DigitalSigner {

    public CMSSigner() {
        super();
    }

    public CMSSigner(KSCertificate certificate, byte[] data, SecureData password) {
        super(certificate, data, password);
    }

    @Override
    public byte[] sign() {
        try {
            byte[] signData = KSSign.cmsSign(certificate, data, password);
            password.clear();
            return signData;
        } catch (KSException e) {
            e.printStackTrace();
            throw new KoscomFingerprintAuthException("CMSSign 생성 중 발생한 에러입니다 : " + e.errorCode, e.errorCode);
        }
    }
}
