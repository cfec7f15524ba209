package com.selvetra.icrp;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHex;
import com.selvetra.ks.KSNative;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Messages of the certificate relay. Each message starts with a 44-byte header: command (2 ASCII:
 * R1/R2 import, S1/S2 export), length (2, big-endian, counting from byte 4), index (40 ASCII hex).
 * Import payload: the company code. Export payload: flag (1), DN length (2), DN, then the key set
 * encrypted with SEED-CBC under the key derived from the user's number. Reply payload: code (5
 * ASCII), message length (2), message (UTF-8), then for R2 the encrypted key set.
 * A key set is [2-byte length][cert][2-byte length][key] (and the same again for KM).
 */
public class ICRBaseProtocol {
    /** Derive keys with SHA-256 (icrpcore2) instead of SHA-1. */
    public static boolean hashFlag = false;

    static final int HEADER = 44;
    static final int MAX = 8192;

    protected byte[] makeKeySet(byte[] cert, byte[] key) {
        byte[] set = new byte[4 + cert.length + key.length];
        put16(set, 0, cert.length);
        System.arraycopy(cert, 0, set, 2, cert.length);
        put16(set, 2 + cert.length, key.length);
        System.arraycopy(key, 0, set, 4 + cert.length, key.length);
        return set;
    }

    protected byte[] makeImportMessage(String cmd, byte[] index, byte[] salt) throws KSICRProtocolException {
        if (index == null || index.length != 40) throw new KSICRProtocolException("NL108");
        return message(cmd, index, salt == null ? new byte[0] : salt);
    }

    protected byte[] makeExportMessage(String cmd, String number, byte[] keySet) throws KSICRProtocolException, KSException {
        return makeExportDnMessage(cmd, number, null, 0, new byte[0], keySet);
    }

    protected byte[] makeExportDnMessage(String cmd, String number, byte[] salt, int flag, byte[] dn, byte[] keySet)
            throws KSICRProtocolException, KSException {
        if (number == null || number.isEmpty() || keySet == null) throw new KSICRProtocolException("PT204");
        byte[] secret = new byte[20], key = new byte[16], iv = new byte[16];
        byte[] num = number.getBytes(StandardCharsets.US_ASCII);
        if (hashFlag) KSNative.getInstance().icrpcore2(secret, key, iv, num, num.length);
        else KSNative.getInstance().icrpcore(secret, key, iv, num, num.length);
        byte[] enc = KSNative.getInstance().seedCbc(true, key, iv, keySet);
        byte[] payload = new byte[3 + dn.length + enc.length];
        payload[0] = (byte) flag;
        put16(payload, 1, dn.length);
        System.arraycopy(dn, 0, payload, 3, dn.length);
        System.arraycopy(enc, 0, payload, 3 + dn.length, enc.length);
        return message(cmd, KSHex.encodeLower(secret).getBytes(StandardCharsets.US_ASCII), payload);
    }

    protected byte[] parseCode(byte[] payload) {
        return Arrays.copyOf(payload, Math.min(5, payload.length));
    }

    protected byte[] parseMessage(byte[] payload) {
        if (payload.length < 7) return new byte[0];
        int len = get16(payload, 5);
        return Arrays.copyOfRange(payload, 7, Math.min(payload.length, 7 + len));
    }

    protected byte[] decryptPayload(byte[] payload, byte[] iv, byte[] key) throws KSICRProtocolException, KSException {
        if (payload.length < 7) throw new KSICRProtocolException("PT206");
        int start = 7 + get16(payload, 5);
        if (start >= payload.length) throw new KSICRProtocolException("PT206");
        return KSNative.getInstance().seedCbc(false, key, iv, Arrays.copyOfRange(payload, start, payload.length));
    }

    protected byte[] extractCert(byte[] set) {
        int len = get16(set, 0);
        return Arrays.copyOfRange(set, 2, 2 + len);
    }

    protected byte[] extractKey(byte[] set) {
        int off = 2 + get16(set, 0);
        int len = get16(set, off);
        return Arrays.copyOfRange(set, off + 2, off + 2 + len);
    }

    private static byte[] message(String cmd, byte[] index, byte[] payload) throws KSICRProtocolException {
        int length = HEADER - 4 + payload.length;
        if (length > MAX) throw new KSICRProtocolException("PT204");
        byte[] msg = new byte[HEADER + payload.length];
        byte[] c = cmd.getBytes(StandardCharsets.US_ASCII);
        msg[0] = c[0];
        msg[1] = c[1];
        put16(msg, 2, length);
        System.arraycopy(index, 0, msg, 4, Math.min(40, index.length));
        System.arraycopy(payload, 0, msg, HEADER, payload.length);
        return msg;
    }

    static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    static int get16(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }
}
