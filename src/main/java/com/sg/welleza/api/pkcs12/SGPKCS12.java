/*
 * Reads and writes a PKCS#12 keystore as three parallel lists indexed by slot: certificate,
 * private key and random. load fills the lists from the key entries, sorted so that signCert comes
 * first and kmCert second. setCertificate fills a slot, growing the lists with nulls as needed.
 * encode writes each non-null slot under a fixed alias. getPrivateKeyBytes re-encrypts a slot's
 * key through SGPrivateKeyGenerator into key-file form. Randoms are never read from or written to
 * the PFX, so loaded slots hold null randoms.
 */
package com.sg.welleza.api.pkcs12;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.key.impl.NPKICertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A PKCS#12 (PFX) file of up to two certificate and key pairs: index 0 signing, 1 key management.
 */
public class SGPKCS12 {
    /**
     * Slot 0 is written as signCert and every later slot as kmCert; on load these names set the
     * order.
     */
    private static final String[] ALIASES = {"signCert", "kmCert"};
    /**
     * The three lists always grow and shrink together, so one index names one certificate, key and
     * random.
     */
    private final List<SGCertificate> certs = new ArrayList<>();
    private final List<PrivateKey> keys = new ArrayList<>();
    private final List<byte[]> randoms = new ArrayList<>();

    public SGPKCS12() throws SGCryptoException {
    }

    public void load(byte[] pfx, String password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A null password throws here, and it is reported as IOException by the catch below.
            ks.load(new ByteArrayInputStream(pfx), password.toCharArray());
            List<String> aliases = Collections.list(ks.aliases());
            // The sort is stable, so entries with other aliases rank 2 and keep their enumeration
            // order. For example kmCert, other, signCert get ranks 1, 2, 0 and become signCert,
            // kmCert, other.
            aliases.sort((a, b) -> Integer.compare(rank(a), rank(b)));
            // Cleared only after the keystore has loaded, so a bad file or password keeps the
            // earlier contents.
            certs.clear();
            keys.clear();
            randoms.clear();
            for (String alias : aliases) {
                // Certificate-only entries are skipped so that every slot has a key.
                if (!ks.isKeyEntry(alias)) continue;
                keys.add((PrivateKey) ks.getKey(alias, password.toCharArray()));
                certs.add(new NPKICertificate((X509Certificate) ks.getCertificate(alias)));
                // A PFX gives no random here, so loaded slots carry null.
                randoms.add(null);
            }
        } catch (Exception e) {
            throw new IOException("failed to read the PKCS#12 file: " + e.getMessage(), e);
        }
    }

    private static int rank(String alias) {
        // Matching ignores case, so "SIGNCERT" ranks 0.
        for (int i = 0; i < ALIASES.length; i++) if (ALIASES[i].equalsIgnoreCase(alias)) return i;
        return ALIASES.length;
    }

    public SGCertificate getCertificate(int index) throws SGCertificateException, SGPKCS12Exception {
        // Only the upper bound is checked; a negative index throws from List.get.
        if (index >= certs.size()) throw new SGCertificateException("no certificate at " + index);
        return certs.get(index);
    }

    public byte[] getCertificateBytes(int index) throws SGCertificateException, SGPKCS12Exception {
        return getCertificate(index).getEncoded();
    }

    /** The private key at index, encrypted by password into its key-file form. */
    public byte[] getPrivateKeyBytes(int index, String password) throws SGCryptoException {
        if (index >= keys.size()) throw new SGCryptoException("no private key at " + index);
        // A cipher failure comes out of generate as IllegalStateException, not as the declared
        // SGCryptoException.
        return new SGPrivateKeyGenerator(keys.get(index)).generate(password, randoms.get(index)).getEncoded();
    }

    public void setCertificate(int index, SGCertificate cert, SGPrivateKey key) {
        // Pads all three lists with nulls up to index. For example, index 1 on empty lists adds
        // two slots; slot 0 stays null and encode skips it.
        while (certs.size() <= index) {
            certs.add(null);
            keys.add(null);
            randoms.add(null);
        }
        certs.set(index, cert);
        // key must be non-null, since its JCA key and random are read here.
        keys.set(index, key.getPrivateKey());
        randoms.set(index, key.getRandom());
    }

    public byte[] encode(String password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A PKCS12 KeyStore must be loaded before entries can be set; null input creates an
            // empty store.
            ks.load(null, null);
            for (int i = 0; i < certs.size(); i++) {
                if (certs.get(i) == null) continue;
                // Math.min caps the alias at kmCert, so slot 2 and above reuse that alias, and a
                // later setKeyEntry replaces the earlier entry.
                ks.setKeyEntry(ALIASES[Math.min(i, 1)], keys.get(i), password.toCharArray(),
                        new Certificate[]{certs.get(i).getX509Certificate()});
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, password.toCharArray());
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException("failed to write the PKCS#12 file: " + e.getMessage(), e);
        }
    }
}
