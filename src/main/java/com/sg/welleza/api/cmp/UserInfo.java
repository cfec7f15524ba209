/*
 * Holds the subscriber data that a CMP command reads, and the key material it loads. In
 * CMPCommand, the reference number and authorization code feed the MAC protection and the fallback
 * sender name. The key pairs feed the certificate requests. A current signing certificate and key,
 * once set, switch some commands to signed protection. Certificate and key setters take encoded
 * bytes and parse them at once, so a bad encoding or password fails in the setter with
 * SGCryptoException.
 */
package com.sg.welleza.api.cmp;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.SecureRandom;

/**
 * The subscriber of a CMP command: reference number and authorization code from the registration,
 * the new key pairs, the key password, and for updates the current certificate and key.
 */
public class UserInfo {
    private String referNumber;
    private String authCode;
    private String idn;
    private String password;
    private byte[] random;
    private SGKeyPair signKeyPair;
    private SGKeyPair kmKeyPair;
    private SGCertificate signCert;
    private SGPrivateKey signPriKey;
    private SGCertificate kmCert;
    private SGPrivateKey kmPriKey;

    public String getReferNumber() { return referNumber; }

    public void setReferNumber(String referNumber) { this.referNumber = referNumber; }

    public String getAuthCode() { return authCode; }

    public void setAuthCode(String authCode) { this.authCode = authCode; }

    public String getIdn() { return idn; }

    public void setIdn(String idn) { this.idn = idn; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    /** The identity random that goes into the signing key file; made once. */
    public byte[] getRandom() {
        // Made on the first call and kept, so later calls return the same 20-byte array, not a
        // copy; setSignPriKey replaces it with the key's own random when the key carries one.
        if (random == null) {
            random = new byte[20];
            new SecureRandom().nextBytes(random);
        }
        return random;
    }

    public SGKeyPair getSignKeyPair() { return signKeyPair; }

    public void setSignKeyPair(SGKeyPair signKeyPair) { this.signKeyPair = signKeyPair; }

    public SGKeyPair getKmKeyPair() { return kmKeyPair; }

    public void setKmKeyPair(SGKeyPair kmKeyPair) { this.kmKeyPair = kmKeyPair; }

    public SGCertificate getSignCert() { return signCert; }

    public void setSignCert(byte[] cert) throws SGCryptoException {
        this.signCert = SGCertificateFactory.getInstance().generateCertificate(cert);
    }

    public SGPrivateKey getSignPriKey() { return signPriKey; }

    /**
     * The key is decrypted with the password argument; the password field is not consulted.
     */
    public void setSignPriKey(byte[] key, String password) throws SGCryptoException {
        this.signPriKey = SGKeyFactory.getInstance().generatePrivate(key, password);
        // Only the signing key's random is taken over; a null one leaves the present value in
        // place, whether generated or not.
        if (signPriKey.getRandom() != null) random = signPriKey.getRandom();
    }

    public SGCertificate getKmCert() { return kmCert; }

    public void setKmCert(byte[] cert) throws SGCryptoException {
        this.kmCert = SGCertificateFactory.getInstance().generateCertificate(cert);
    }

    public SGPrivateKey getKmPriKey() { return kmPriKey; }

    public void setKmPriKey(byte[] key, String password) throws SGCryptoException {
        this.kmPriKey = SGKeyFactory.getInstance().generatePrivate(key, password);
    }
}
