/*
 * Sends an initialization request for the new key pairs under the authorization code's MAC; the
 * default reader confirms what comes back.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.UserInfo;

import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;

/** Initial registration: certificates for the new signing (and key-management) key pairs. */
public class Initialization extends CMPCommand {

    public Initialization(UserInfo userInfo) {
        super(userInfo);
    }

    @Override
    protected PKIBody requestBody() throws Exception {
        // Ids 0 and 1 match the signCert and kmCert names of the default reader; the
        // key-management request is left out when no pair is set.
        CertReqMsg sign = certRequest(0, userInfo.getSignKeyPair(), keyBackup);
        CertReqMsg[] msgs = userInfo.getKmKeyPair() == null ? new CertReqMsg[]{sign}
                : new CertReqMsg[]{sign, certRequest(1, userInfo.getKmKeyPair(), keyBackup)};
        return new PKIBody(PKIBody.TYPE_INIT_REQ, new CertReqMessages(msgs));
    }
}
