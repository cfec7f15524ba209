/*
 * Writes DER TLVs to an underlying stream: writeEncoded emits the tag, length and contents, and
 * writeObject lets each value encode itself onto this stream.
 */
package com.ellazo.security.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes DER: tag, definite length, contents.
 */
public class DEROutputStream extends FilterOutputStream {

    public DEROutputStream(OutputStream out) {
        super(out);
    }

    void writeLength(int length) throws IOException {
        if (length < 0x80) {
            write(length);
            return;
        }
        int size = 1;
        // Counts the bytes the length needs: 300 shifts to 1 and then to 0, giving size 2, so 0x82
        // 01 2C is written.
        for (int v = length; (v >>>= 8) != 0; ) size++;
        write(0x80 | size);
        for (int i = (size - 1) * 8; i >= 0; i -= 8) write(length >> i);
    }

    void writeEncoded(int tag, byte[] contents) throws IOException {
        write(tag);
        writeLength(contents.length);
        write(contents);
    }

    public void writeObject(DEREncodable obj) throws IOException {
        if (obj == null) {
            // A null element is written as NULL.
            new DERNull().encode(this);
        } else {
            obj.getDERObject().encode(this);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the array straight through instead of using FilterOutputStream's byte-at-a-time
        // loop.
        out.write(b, off, len);
    }
}
