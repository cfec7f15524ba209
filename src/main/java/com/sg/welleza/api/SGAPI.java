package com.sg.welleza.api;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Provider;
import java.security.Security;

/** Start of the toolkit: makes SEED, ARIA and the PKCS algorithms available (BouncyCastle). */
public class SGAPI {
    static final String BC = BouncyCastleProvider.PROVIDER_NAME;

    public static synchronized void init() {
        if (!(Security.getProvider(BC) instanceof BouncyCastleProvider)) {
            Security.removeProvider(BC);
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static Provider provider() {
        init();
        return Security.getProvider(BC);
    }
}
