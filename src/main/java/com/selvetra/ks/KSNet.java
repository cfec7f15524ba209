/*
 * Holds one TCP socket opened in the constructor, with a 10-second connect limit and a 30-second
 * read timeout, and exposes blocking whole-buffer reads, flushed writes and close.
 */
package com.selvetra.ks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** One TCP connection to a relay or CA server. */
public class KSNet {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public KSNet(String host, int port) throws KSNetException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(30000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            // Failures while connecting, including an unresolved host or an out-of-range port, are
            // reported with the target as host:port.
            throw new KSNetException("connect " + host + ":" + port, e);
        }
    }

    /** Fills the whole buffer. */
    public void read(byte[] buf) throws IOException {
        // Blocks until buf is full, throwing EOFException if the peer closes first, or a timeout
        // exception after 30 seconds without data; readFully behaves the same.
        in.readFully(buf);
    }

    public void readFully(byte[] buf) throws IOException {
        in.readFully(buf);
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public void close() throws KSNetException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new KSNetException("close", e);
        }
    }
}
