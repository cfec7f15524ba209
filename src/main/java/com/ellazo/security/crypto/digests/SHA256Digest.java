package com.ellazo.security.crypto.digests;

/** SHA-256, BouncyCastle's. */
public class SHA256Digest extends org.bouncycastle.crypto.digests.SHA256Digest {
}
