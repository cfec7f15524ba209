/*
 * Makes a brief signature with KSSign.koscomBriefSign from the certificate's file path and clears
 * the password after the call.
 */
package com.dalronia.certmanager.fingerprintauth;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSSign;
import com.dalronia.securedata.SecureData;

class KoscomBriefSigner extends DigitalSigner {

    public KoscomBriefSigner() {
        super();
    }
    public KoscomBriefSigner(KSCertificate cert, byte[] msg, SecureData pwd) {
        super(cert, msg, pwd);
    }

    @Override
    public byte[] sign() {
        // The output buffer gets 4096 bytes beyond the message length, and the library returns how
        // many bytes it wrote.
        byte[] buf = new byte[data.length + 4096];
        int len = KSSign.koscomBriefSign(buf, data, certificate.getCertPath(), password);
        password.clear();
        // A non-positive length yields null, which execute() wraps as a result whose bytes are
        // null.
        if (len > 0) {
            byte[] outputData = new byte[len];
            System.arraycopy(buf, 0, outputData, 0, len);
            return outputData;
        }
        else return null;
    }
}
