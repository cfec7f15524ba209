// Stand-in for the device's key store, a part of the host (Android's "AndroidKeyStore" JCA provider), which the
// JVM lacks: the tests and the start (ActivityLauncher) install it before the app runs.
package com.dalronia.certmanager;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The "AndroidKeyStore" JCA provider: keys (with their chains) kept in memory by alias.
 * install() puts this sandbox's provider in place of any earlier one (providers are JVM-wide, sandboxes are not).
 */
public class AndroidKeyStoreStandIn extends Provider {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "device key store stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("KeyPairGenerator.RSA", PairGenerator.class.getName());
    }

    /** Puts a fresh, empty store in place. */
    public static void install() {
        KEYS.clear();
        CHAINS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
        if (Security.getProvider("BC") == null) Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }

    public static class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The raw AES bytes are held in a SecretKeySpec, so getEncoded() returns the key
            // material, unlike Android's key store, whose keys cannot be exported and give null
            // there. When the spec has no key size, 16 bytes (128 bits) are used.
            byte[] k = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 16];
            new SecureRandom().nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    /** RSA key pairs by alias (KeyPairGeneratorSpec or KeyGenParameterSpec); the private key stays in the store. */
    public static class PairGenerator extends java.security.KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = params instanceof KeyGenParameterSpec ? ((KeyGenParameterSpec) params).getKeystoreAlias()
                    : ((android.security.KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public java.security.KeyPair generateKeyPair() {
            try {
                // The pair is always 2048-bit RSA whatever size the spec asks for. No certificate
                // chain is stored for the alias, so engineGetEntry returns null for these pairs,
                // unlike Android, which makes a self-signed certificate and returns a
                // PrivateKeyEntry.
                java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                g.initialize(2048);
                java.security.KeyPair kp = g.generateKeyPair();
                KEYS.put(alias, kp.getPrivate());
                return kp;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter p) {
            Key key = KEYS.get(alias);
            if (key instanceof java.security.PrivateKey && CHAINS.containsKey(alias)) {
                return new java.security.KeyStore.PrivateKeyEntry((java.security.PrivateKey) key, CHAINS.get(alias));
            }
            return key instanceof SecretKey ? new java.security.KeyStore.SecretKeyEntry((SecretKey) key) : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return CHAINS.get(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Creation dates are not kept, so each call returns the current time rather than when
            // the entry was made.
            return new Date();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
            if (chain != null) CHAINS.put(alias, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        }

        /** A secret key imported with its KeyProtection (the protection itself is not enforced here). */
        @Override
        public void engineSetEntry(String alias, java.security.KeyStore.Entry entry, java.security.KeyStore.ProtectionParameter p)
                throws java.security.KeyStoreException {
            if (!(entry instanceof java.security.KeyStore.SecretKeyEntry)) {
                super.engineSetEntry(alias, entry, p);
                return;
            }
            KEYS.put(alias, ((java.security.KeyStore.SecretKeyEntry) entry).getSecretKey());
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            CHAINS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
