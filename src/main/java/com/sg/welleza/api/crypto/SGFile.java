/*
 * Reads whole files into byte arrays and writes byte arrays out as whole files.
 */
package com.sg.welleza.api.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/** Whole-file reads and writes of certificate and key files. */
public class SGFile {

    public static byte[] readBytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Reads through the given buffer where the file fits in it. */
    public static byte[] readBytes(String path, ByteBuffer buf) throws IOException {
        try (FileChannel ch = FileChannel.open(new File(path).toPath())) {
            long size = ch.size();
            // The caller's buffer is reused, with its contents and position overwritten, only when
            // the file fits; a larger file gets a fresh buffer. The result is always a copy of the
            // bytes read.
            ByteBuffer b = size <= buf.capacity() ? buf : ByteBuffer.allocate((int) size);
            b.clear();
            // Reads until the buffer is full or the channel gives no more bytes.
            while (b.hasRemaining() && ch.read(b) > 0) {
            }
            b.flip();
            byte[] out = new byte[b.remaining()];
            b.get(out);
            return out;
        }
    }

    public static void writeBytes(byte[] data, String path) throws IOException {
        File f = new File(path);
        // Missing parent directories are created, and an existing file is overwritten from the
        // start.
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
