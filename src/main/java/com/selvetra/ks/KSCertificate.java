package com.selvetra.ks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A user certificate: its DER bytes and, for a stored one, the NPKI folder that holds
 * signCert.der and signPri.key (and kmCert.der / kmPri.key when present).
 */
public class KSCertificate {
    private final byte[] der;
    private final String path;
    private final KSX509Util x509;

    /** path: the folder or its signCert.der; "" for a certificate held only in memory. */
    public KSCertificate(byte[] der, String path) throws KSException {
        this.der = der.clone();
        this.x509 = new KSX509Util(der);
        this.path = path == null || path.isEmpty() ? "" : KSUtil.certDir(path).getPath();
    }

    public byte[] getCertByteArray() {
        return der.clone();
    }

    /** The encrypted key file, or null when the certificate has none. */
    public byte[] getKeyByteArray() {
        return read(KSUtil.SIGN_KEY);
    }

    byte[] getKmCertByteArray() {
        return read(KSUtil.KM_CERT);
    }

    byte[] getKmKeyByteArray() {
        return read(KSUtil.KM_KEY);
    }

    private byte[] read(String name) {
        if (path.isEmpty()) return null;
        try {
            return KSUtil.readFile(new File(path, name).getPath());
        } catch (IOException e) {
            return null;
        }
    }

    public String getPath() {
        return path;
    }

    public String getCertPath() {
        return path.isEmpty() ? "" : KSUtil.makeSignCertFilePath(path);
    }

    public boolean isKeyFileExist() {
        return !path.isEmpty() && new File(path, KSUtil.SIGN_KEY).isFile();
    }

    public String getSubjectDn() {
        return x509.getSubjectDn();
    }

    public String getIssuerDn() {
        return x509.getIssuerDn();
    }

    /** Organisation (O) of the issuing CA. */
    public String getIssuerOrg() {
        return KSX509Util.rdn(getIssuerDn(), "O");
    }

    /** The issuing CA's name as shown to the user. */
    public String getIssuerName() {
        return getIssuerOrg();
    }

    public String getIssuerCn() {
        return KSX509Util.rdn(getIssuerDn(), "CN");
    }

    /** Certificate policy OID. */
    public String getPolicy() {
        return x509.getPolicyOid();
    }

    public Date getNotBefore() {
        return x509.getX509().getNotBefore();
    }

    public Date getNotAfter() {
        return x509.getX509().getNotAfter();
    }

    /** Expiry date as yyyy-MM-dd. */
    public String getExpiredTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(getNotAfter());
    }

    /** -1 expired, 0 expiring within 30 days, 1 valid. */
    public int isExpiredTime() {
        long left = getNotAfter().getTime() - System.currentTimeMillis();
        if (left < 0) return -1;
        return left > 30L * 86400000L ? 1 : 0;
    }

    /** Serial number in decimal. */
    public String getSerialNumberInt() {
        return x509.getX509().getSerialNumber().toString();
    }

    public byte[] getPublicKey() {
        return x509.getSubjectPublicKey_ByteArray();
    }
}
