package com.alnolia.fido.uaf.auth.crypto;

/**
 * The protocol side's name for the authenticator's crypto helpers (random, hashes, HMAC, keys,
 * certificates): the same functions.
 */
public class CryptoHelper extends com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper {
}
