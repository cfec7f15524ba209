/*
 * Asks the CA to revoke the current signing certificate, naming it by issuer and serial number and
 * adding the reason as a CRL reason-code extension. The first status of the answer is returned
 * under "status"; no confirmation is sent.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContent;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/** Revocation of the signing certificate, with a CRL reason code (setReason). */
public class Revocation extends CMPCommand {
    /**
     * Defaults to unspecified (0); setReason takes the CRLReason code, e.g. 1 for keyCompromise.
     */
    private int reason = CRLReason.unspecified;

    public Revocation(UserInfo userInfo) {
        super(userInfo);
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    @Override
    protected boolean macProtected() {
        return userInfo.getSignCert() == null;
    }

    @Override
    protected PKIBody requestBody() throws Exception {
        // Without a certificate there is nothing to name, so the request fails before any message
        // is built.
        if (userInfo.getSignCert() == null) throw new CMPException("no certificate to revoke");
        X509Certificate c = userInfo.getSignCert().getX509Certificate();
        // Issuer plus serial number identifies the certificate, and that is all the template
        // carries.
        CertTemplateBuilder t = new CertTemplateBuilder()
                .setIssuer(X500Name.getInstance(c.getIssuerX500Principal().getEncoded()))
                .setSerialNumber(new ASN1Integer(c.getSerialNumber()));
        Extensions ext = new Extensions(new Extension(Extension.reasonCode, false,
                CRLReason.lookup(reason).getEncoded()));
        return new PKIBody(PKIBody.TYPE_REVOCATION_REQ, new RevReqContent(new RevDetails(t.build(), ext)));
    }

    @Override
    protected Map<String, Object> readResponse(PKIBody body) throws Exception {
        RevRepContent rep = RevRepContent.getInstance(body.getContent());
        // Only the first status is checked; 0 or 1 is accepted and returned as an int, e.g. 0 for
        // accepted.
        if (rep.getStatus()[0].getStatus().intValue() > 1) {
            throw new CMPException("CA refused the revocation: " + rep.getStatus()[0].getStatusString());
        }
        Map<String, Object> map = new HashMap<>();
        map.put("status", rep.getStatus()[0].getStatus().intValue());
        return map;
    }
}
