/*
 * Wraps Bouncy Castle primitives: SEED block encryption and decryption over zero-padded whole
 * blocks, RSA encryption under a DER-encoded PKCS#1 public key, and random bytes from
 * RandomSource. Each call builds a fresh cipher, so no cipher state is carried between calls.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;

import com.quarira.transkey.util.RandomSource;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import java.util.Arrays;

/**
 * The keypad's validated-module calls (Global.useModule == 1): SEED (mode 2 CBC from a zero IV,
 * else ECB) over whole blocks, RSA with PKCS#1 v1.5 (padding 1) or OAEP (12), random bytes.
 */
public class TransKeyCMVP {

    public boolean init(Context context) {
        // Always returns true and ignores the context.
        return true;
    }

    public byte[] encryptData(byte[] data, int dataLen, int cipherMode, byte[] key, int blockSize) {
        return seed(true, data, dataLen, cipherMode, key, blockSize);
    }

    public byte[] decryptData(byte[] data, int dataLen, int cipherMode, byte[] key, int blockSize) {
        return seed(false, data, dataLen, cipherMode, key, blockSize);
    }

    private static byte[] seed(boolean encrypt, byte[] data, int dataLen, int cipherMode, byte[] key, int blockSize) {
        // Mode 2 wraps the engine in CBC; any other mode uses the bare engine, so each block is
        // processed on its own.
        BlockCipher cipher = cipherMode == 2 ? new CBCBlockCipher(new SEEDEngine()) : new SEEDEngine();
        // The key is cut or zero-padded to exactly 16 bytes, the SEED key size.
        KeyParameter keyParam = new KeyParameter(Arrays.copyOf(key, 16));
        // The CBC IV is blockSize zero bytes, and Bouncy Castle rejects an IV whose length differs
        // from the cipher's block size.
        cipher.init(encrypt, cipherMode == 2 ? new ParametersWithIV(keyParam, new byte[blockSize]) : keyParam);
        // The length is rounded up to whole blocks. For example, dataLen 20 with blockSize 16
        // gives (20 + 15) / 16 * 16 = 32, and dataLen 0 gives an empty result.
        int len = (dataLen + blockSize - 1) / blockSize * blockSize;
        // Zero bytes fill the tail, and decryption returns the same rounded length without
        // stripping them.
        byte[] in = Arrays.copyOf(data, len);
        byte[] out = new byte[len];
        for (int off = 0; off < len; off += blockSize) {
            cipher.processBlock(in, off, out, off);
        }
        return out;
    }

    public byte[] GenerateSeedKey() {
        // A fresh 16-byte key drawn from the shared random source.
        return getRandom(16);
    }

    public byte[] getRandom(int size) {
        byte[] out = new byte[size];
        RandomSource.getInstance().nextBytes(out);
        return out;
    }

    /** RSA-encrypts data under a PKCS#1 RSAPublicKey (DER). */
    public byte[] encryptRSA(byte[] data, int dataLen, byte[] publicKey, int keyLen, int padding) {
        try {
            // Only the first keyLen bytes are parsed as the DER sequence of modulus and exponent.
            RSAPublicKey key = RSAPublicKey.getInstance(Arrays.copyOf(publicKey, keyLen));
            // Padding value 12 selects OAEP; any other value falls back to PKCS#1 v1.5.
            AsymmetricBlockCipher rsa = padding == 12 ? new OAEPEncoding(new RSAEngine()) : new PKCS1Encoding(new RSAEngine());
            // The false marks these as public key parameters.
            rsa.init(true, new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
            // The input must fit the padding's limit, which for PKCS#1 v1.5 is the modulus bytes
            // minus 11.
            return rsa.processBlock(data, 0, dataLen);
        } catch (Exception e) {
            // Any parse, key or length failure surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
