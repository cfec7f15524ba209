/*
 * Produces a CMS signature of the message through KSSign.cmsSign and clears the password once the
 * signature is made; library failures are rethrown as KoscomFingerprintAuthException carrying the
 * library's error code.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.SecureData;

class CMSBriefSigner extends DigitalSigner {

    public CMSBriefSigner() {
        super();
    }

    public CMSBriefSigner(KSCertificate cert, byte[] msg, SecureData pwd) {
        super(cert, msg, pwd);
    }

    @Override
    public byte[] sign() {
        try {
            byte[] signData = KSSign.cmsSign(certificate, data, password);
            password.clear();
            return signData;
        } catch (KSException e) {
            e.printStackTrace();
            throw new KoscomFingerprintAuthException("CMSBriefSign 생성 중 발생한 에러입니다 : " + e.errorCode, e.errorCode);
        }
    }
}
