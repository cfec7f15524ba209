/*
 * Requests certificates for new key pairs in a key recovery request, MAC-protected by the
 * authorization code by default. Its own reader takes the key recovery answer apart and, unlike
 * the default reader, sends no confirmation.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.UserInfo;

import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.key.SGCertificateFactory;

import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;

import java.util.HashMap;
import java.util.Map;

/** Key recovery: certificates again for new key pairs, authorized by the reference number and code. */
public class KeyRecovery extends CMPCommand {

    public KeyRecovery(UserInfo userInfo) {
        super(userInfo);
    }

    @Override
    protected PKIBody requestBody() throws Exception {
        CertReqMsg sign = certRequest(0, userInfo.getSignKeyPair(), keyBackup);
        // As in the other requests, id 0 is the signing pair; id 1 is the key-management pair,
        // present only when that pair is set.
        CertReqMsg[] msgs = userInfo.getKmKeyPair() == null ? new CertReqMsg[]{sign}
                : new CertReqMsg[]{sign, certRequest(1, userInfo.getKmKeyPair(), keyBackup)};
        return new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REQ, new CertReqMessages(msgs));
    }

    /** The answer is a key recovery response: the new signing certificate and the CA certificates. */
    @Override
    protected Map<String, Object> readResponse(PKIBody body) throws Exception {
        KeyRecRepContent rep = KeyRecRepContent.getInstance(body.getContent());
        // Status 0 or 1 goes on; a rejection or any higher status throws before anything is read.
        if (rep.getStatus().getStatus().intValue() > 1) {
            throw new CMPException("CA refused the key recovery: " + rep.getStatus().getStatusString());
        }
        Map<String, Object> result = new HashMap<>();
        // Each part goes in only when the CA sent it, so the map may lack keys or be empty; only
        // the first history entry and the first CA certificate are used.
        if (rep.getNewSigCert() != null) {
            result.put("signCert", SGCertificateFactory.getInstance().generateCertificate(rep.getNewSigCert().getEncoded()));
        }
        if (rep.getKeyPairHist() != null && rep.getKeyPairHist().length > 0) {
            result.put("kmCert", SGCertificateFactory.getInstance().generateCertificate(
                    rep.getKeyPairHist()[0].getCertOrEncCert().getCertificate().getEncoded()));
        }
        if (rep.getCaCerts() != null && rep.getCaCerts().length > 0) {
            result.put("caPubs", rep.getCaCerts()[0].getEncoded());
        }
        return result;
    }
}
