package com.ellazo.security.crypto.macs;

import org.bouncycastle.crypto.Digest;

/** HMAC over a digest, BouncyCastle's. */
public class HMac extends org.bouncycastle.crypto.macs.HMac {
    public HMac(Digest digest) {
        super(digest);
    }
}
