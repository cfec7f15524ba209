/*
 * Sends a key update request for new key pairs, signed by the current certificate and key when one
 * is set, else MAC-protected; the default reader confirms the answer.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.UserInfo;

import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;

/** Key update: new certificates for new key pairs, signed by the current signing key. */
public class KeyUpdate extends CMPCommand {

    public KeyUpdate(UserInfo userInfo) {
        super(userInfo);
    }

    @Override
    protected boolean macProtected() {
        // A subscriber without a current certificate falls back to the authorization code.
        return userInfo.getSignCert() == null;
    }

    @Override
    protected PKIBody requestBody() throws Exception {
        CertReqMsg sign = certRequest(0, userInfo.getSignKeyPair(), keyBackup);
        CertReqMsg[] msgs = userInfo.getKmKeyPair() == null ? new CertReqMsg[]{sign}
                : new CertReqMsg[]{sign, certRequest(1, userInfo.getKmKeyPair(), keyBackup)};
        return new PKIBody(PKIBody.TYPE_KEY_UPDATE_REQ, new CertReqMessages(msgs));
    }
}
