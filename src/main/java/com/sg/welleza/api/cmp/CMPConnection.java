/*
 * A connect call opens the socket, replacing any earlier one, and transact then exchanges one
 * framed request and response over it; close drops the socket so isConnected turns false until the
 * next connect. Connecting and every read use a 30-second limit.
 */
package com.sg.welleza.api.cmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP transport to the CA's CMP service (RFC 2510 TCP framing: length, version, flags, type, then
 * the DER PKIMessage; type 0 is a request, 5 the final response, 6 an error).
 */
public class CMPConnection {
    static final int VERSION = 10;
    static final int TYPE_PKI_REQ = 0;
    static final int TYPE_FINAL_REP = 5;
    static final int TYPE_ERROR = 6;
    private static final int TIMEOUT_MS = 30000;

    private final String host;
    private final int port;
    private Socket socket;

    public CMPConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect() throws IOException {
        close();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** Sends one PKIMessage and returns the CA's answer. */
    public byte[] transact(byte[] message) throws CMPException {
        if (!isConnected()) throw new CMPException("not connected to the CA");
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            writeFrame(out, TYPE_PKI_REQ, message);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            // The length counts the three header bytes plus the body, so it must be at least 3 and
            // no more than 1 MiB (1048576) before the body array is allocated.
            if (length < 3 || length > 1 << 20) throw new CMPException("bad CMP frame length " + length);
            in.readUnsignedByte();
            // Version and flags of the reply are read only to skip them.
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            byte[] body = new byte[length - 3];
            in.readFully(body);
            // An error frame's body is shown as UTF-8 text; any other type, not only 5, is
            // returned as the answer.
            if (type == TYPE_ERROR) throw new CMPException("CA error: " + new String(body, "UTF-8"));
            return body;
        } catch (IOException e) {
            // Timeouts and closed connections arrive here as IOException and are wrapped with
            // their message.
            throw new CMPException("CMP transport failed: " + e.getMessage(), e);
        }
    }

    static void writeFrame(DataOutputStream out, int type, byte[] body) throws IOException {
        // For a 500-byte message the length field is 503.
        out.writeInt(body.length + 3);
        out.writeByte(VERSION);
        out.writeByte(0);
        out.writeByte(type);
        out.write(body);
        out.flush();
    }
}
