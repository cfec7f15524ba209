/*
 * Asks the CA for its certificate with a general message. It returns the certificate under
 * "issuerCert" and also keeps it for getIssuerCert, so it can be handed to setIssuerCert on later
 * commands. Unlike the default reader, it sends no confirmation.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;

import java.util.HashMap;
import java.util.Map;

/** General message: asks the CA for its certificate (id-it-caProtEncCert). */
public class General extends CMPCommand {
    private SGCertificate result;

    public General(UserInfo userInfo) {
        super(userInfo);
    }

    /** A subscriber asks with its authorization code, a certificate holder (update, revocation) signs. */
    @Override
    protected boolean macProtected() {
        // With a reference number the request is MAC-protected by the authorization code; without
        // one it is signed, which needs the current certificate and key in UserInfo.
        return userInfo.getReferNumber() != null;
    }

    @Override
    protected PKIBody requestBody() {
        return new PKIBody(PKIBody.TYPE_GEN_MSG, new GenMsgContent(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert)));
    }

    @Override
    protected Map<String, Object> readResponse(PKIBody body) throws Exception {
        // Every entry is scanned and the last caProtEncCert with a value wins; other info types
        // are ignored.
        for (InfoTypeAndValue itv : GenRepContent.getInstance(body.getContent()).toInfoTypeAndValueArray()) {
            if (CMPObjectIdentifiers.it_caProtEncCert.equals(itv.getInfoType()) && itv.getInfoValue() != null) {
                result = SGCertificateFactory.getInstance().generateCertificate(
                        CMPCertificate.getInstance(itv.getInfoValue()).getEncoded());
            }
        }
        if (result == null) throw new CMPException("the CA sent no certificate");
        Map<String, Object> map = new HashMap<>();
        map.put("issuerCert", result);
        return map;
    }

    /**
     * Null until an execute has succeeded.
     */
    public SGCertificate getIssuerCert() {
        return result;
    }
}
