package com.ellazo.security.crypto.digests;

/** SHA-1, BouncyCastle's. */
public class SHA1Digest extends org.bouncycastle.crypto.digests.SHA1Digest {
}
