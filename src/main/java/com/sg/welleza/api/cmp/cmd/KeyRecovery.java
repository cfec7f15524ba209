package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.UserInfo;

import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;

/** Key recovery: certificates again for new key pairs, authorized by the reference number and code. */
public class KeyRecovery extends CMPCommand {

    public KeyRecovery(UserInfo userInfo) {
        super(userInfo);
    }

    @Override
    protected PKIBody requestBody() throws Exception {
        CertReqMsg sign = certRequest(0, userInfo.getSignKeyPair(), keyBackup);
        CertReqMsg[] msgs = userInfo.getKmKeyPair() == null ? new CertReqMsg[]{sign}
                : new CertReqMsg[]{sign, certRequest(1, userInfo.getKmKeyPair(), keyBackup)};
        return new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REQ, new CertReqMessages(msgs));
    }
}
