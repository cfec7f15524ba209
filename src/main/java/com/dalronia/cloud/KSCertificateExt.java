/*
 * Wraps either a device certificate or a cloud CertificateInfo behind one set of getters, each of
 * which reads the cloud object when one was given and otherwise the device one. Issuer parts are
 * picked out of the issuer DN text by rdn, and toDtoMap gathers the shown fields into a map keyed
 * by name.
 */
package com.dalronia.cloud;

import com.selvetra.ks.KSCertificate;
import com.seltavel.cloud.models.CertificateInfo;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A certificate of the combined list: a device one (KSCertificate) or a cloud one (CertificateInfo). */
public class KSCertificateExt {
    private final KSCertificate local;
    private final CertificateInfo cloud;
    private final boolean fromCloud;
    /**
     * Not final like the other fields, because setIsBio can change it after construction; the
     * device-certificate constructor leaves it false.
     */
    private boolean isBio;

    /**
     * A device certificate: isCloud and isFromCloud are false and getId is null.
     */
    public KSCertificateExt(KSCertificate cert) {
        this.local = cert;
        this.cloud = null;
        this.fromCloud = false;
    }

    public KSCertificateExt(CertificateInfo info, boolean fromCloud, boolean isBio) {
        this.local = null;
        this.cloud = info;
        this.fromCloud = fromCloud;
        this.isBio = isBio;
    }

    /** Cloud id; null for a device certificate. */
    public String getId() {
        return cloud == null ? null : cloud.getId();
    }

    public boolean isCloud() {
        // True only when a non-null CertificateInfo was passed; fromCloud is a separate flag set
        // by the caller.
        return cloud != null;
    }

    public boolean isFromCloud() {
        return fromCloud;
    }

    public KSCertificate getLocal() {
        return local;
    }

    public boolean isAcceptance() {
        return cloud != null && cloud.isAcceptance();
    }

    public boolean isBio() {
        return isBio;
    }

    public void setIsBio(boolean isBio) {
        this.isBio = isBio;
    }

    public String getSubject() {
        return cloud != null ? cloud.getSubject() : local.getSubjectDn();
    }

    public String getSubjectDn() {
        return getSubject();
    }

    public String getIssuer() {
        return cloud != null ? cloud.getIssuer() : local.getIssuerDn();
    }

    public String getIssuerOrg() {
        return rdn(getIssuer(), "O");
    }

    public String getIssuerCn() {
        return rdn(getIssuer(), "CN");
    }

    public String getObjectId() {
        return cloud != null ? cloud.getObjectId() : local.getPolicy();
    }

    public Date getNotBefore() {
        return cloud != null ? cloud.getNotBefore() : local.getNotBefore();
    }

    public Date getNotAfter() {
        return cloud != null ? cloud.getNotAfter() : local.getNotAfter();
    }

    /** Serial number in decimal. */
    public String getSerialNumberInt() {
        if (local != null) return local.getSerialNumberInt();
        // The cloud serial is read as hex, so "1F" becomes "31"; a missing cloud serial gives
        // null.
        return cloud.getSerial() == null ? null : new BigInteger(cloud.getSerial(), 16).toString();
    }

    public boolean isExpired() {
        return getNotAfter().getTime() < System.currentTimeMillis();
    }

    /** The fields the app shows, by name. */
    public Map<String, Object> toDtoMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("id", getId());
        m.put("subject", getSubject());
        m.put("issuer", getIssuer());
        m.put("issuerOrg", getIssuerOrg());
        // The policy entry carries the object id; both dates are stored as epoch milliseconds.
        m.put("policy", getObjectId());
        m.put("notBefore", getNotBefore().getTime());
        m.put("notAfter", getNotAfter().getTime());
        m.put("cloud", isCloud());
        m.put("acceptance", isAcceptance());
        m.put("bio", isBio);
        return m;
    }

    /**
     * Splits the DN on commas, trims each part and returns the text after the first "TYPE="
     * prefix, ignoring case; for "CN=Root, O=Bank" and "O" it returns "Bank". A null DN or no
     * match gives "".
     */
    private static String rdn(String dn, String type) {
        if (dn == null) return "";
        for (String part : dn.split(",")) {
            String p = part.trim();
            if (p.toUpperCase().startsWith(type.toUpperCase() + "=")) return p.substring(type.length() + 1);
        }
        return "";
    }
}
