/*
 * Encrypts or decrypts with the SEED block cipher in CBC mode through Bouncy Castle. Both public
 * methods share one routine that differs only in direction. A new cipher is built on each call, so
 * chaining never carries over from one call to the next.
 */
package com.dalleria.ks;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** SEED-CBC over whole 16-byte blocks (the caller pads), without the validated module. */
public class KSSeed {

    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        return run(true, data, key, iv);
    }

    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        return run(false, data, key, iv);
    }

    private static byte[] run(boolean encrypt, byte[] data, byte[] key, byte[] iv) {
        // Partial blocks are rejected before any work. For example, 20 bytes fail here, while 32
        // bytes pass as two blocks.
        if (data.length % 16 != 0) {
            throw new IllegalArgumentException("SEED data must be whole 16-byte blocks");
        }
        CBCBlockCipher cipher = new CBCBlockCipher(new SEEDEngine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[data.length];
        // The CBC chaining state is held inside the cipher, so the blocks must be fed in order
        // from offset 0.
        for (int off = 0; off < data.length; off += 16) {
            cipher.processBlock(data, off, out, off);
        }
        return out;
    }
}
