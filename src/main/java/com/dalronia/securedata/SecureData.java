/*
 * Holds a secret XOR-masked with a random pad of equal length; getData rebuilds a fresh plain copy
 * by XOR-ing again.
 */
package com.dalronia.securedata;

import com.selvetra.ks.KSException;

import java.security.SecureRandom;
import java.util.Arrays;

/** Keeps the secret masked with a random pad, so the plain bytes stay only in the caller's copy. */
public class SecureData implements ProtectedData {
    private byte[] masked;
    private byte[] pad;

    public SecureData() {
    }

    public SecureData(byte[] data) {
        setData(data);
    }

    public synchronized void setData(byte[] data) {
        // Clears first so an old secret is dropped; null leaves it empty, and getData then throws
        // KSException(-1007).
        clear();
        if (data == null) return;
        pad = new byte[data.length];
        new SecureRandom().nextBytes(pad);
        masked = new byte[data.length];
        // For example, data byte 0x41 with pad byte 0x0F is kept as 0x4E, and 0x4E ^ 0x0F gives
        // 0x41 back.
        for (int i = 0; i < data.length; i++) masked[i] = (byte) (data[i] ^ pad[i]);
    }

    @Override
    public synchronized byte[] getData() throws KSException {
        if (masked == null) throw new KSException(-1007);
        byte[] out = new byte[masked.length];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (masked[i] ^ pad[i]);
        return out;
    }

    /** Wipes the secret, as clear(). */
    public void clearPlain() {
        clear();
    }

    @Override
    public synchronized void clear() {
        if (masked != null) Arrays.fill(masked, (byte) 0);
        if (pad != null) Arrays.fill(pad, (byte) 0);
        masked = null;
        pad = null;
    }
}
