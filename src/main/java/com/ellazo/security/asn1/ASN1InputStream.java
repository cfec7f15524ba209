/*
 * Parses tag-length-value encodings, one value per readObject call, into this package's DER
 * classes. Each call reads the identifier byte, any multi-byte tag number, a definite length and
 * the full contents. buildObject then picks a class from the tag. SEQUENCE, SET and constructed
 * tagged values are parsed recursively by readAll, which runs a fresh stream over their contents.
 * Indefinite lengths and lengths of more than four bytes raise IOException, and a stream ending
 * inside a value raises EOFException.
 */
package com.ellazo.security.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads DER (and definite-length BER) values into the classes of this package.
 */
public class ASN1InputStream extends FilterInputStream {

    public ASN1InputStream(InputStream in) {
        super(in);
    }

    public ASN1InputStream(byte[] data) {
        this(new ByteArrayInputStream(data));
    }

    /** The next value, or null at the end of the stream. */
    public DERObject readObject() throws IOException {
        // End of stream counts as a clean end only here, at a value boundary.
        int tag = read();
        if (tag < 0) {
            return null;
        }
        int tagNo = tag & 0x1f;
        // Low five bits all set mean the tag number follows in base-128 digits, top bit meaning
        // more. For bytes 9f 81 02, the 81 gives 1 and the 02 gives (1<<7)|2 = 130.
        if (tagNo == 0x1f) {
            tagNo = 0;
            int b;
            do {
                b = read();
                if (b < 0) throw new EOFException("truncated tag");
                tagNo = (tagNo << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }
        int length = readLength();
        byte[] contents = new byte[length];
        int off = 0;
        // A single read may return fewer bytes, so the loop repeats until the whole length is
        // filled.
        while (off < length) {
            int n = read(contents, off, length - off);
            if (n < 0) throw new EOFException("truncated contents");
            off += n;
        }
        return buildObject(tag, tagNo, contents);
    }

    private int readLength() throws IOException {
        int length = read();
        if (length < 0) throw new EOFException("truncated length");
        // 0x80 alone is the indefinite-length marker, which this reader refuses.
        if (length == 0x80) throw new IOException("indefinite length not supported");
        // In the long form, the low seven bits count the length bytes that follow. For 82 01 00
        // the length is 0x0100 = 256.
        if (length > 0x7f) {
            int size = length & 0x7f;
            if (size > 4) throw new IOException("length too long: " + size);
            length = 0;
            for (int i = 0; i < size; i++) {
                int b = read();
                if (b < 0) throw new EOFException("truncated length");
                length = (length << 8) | b;
            }
            // Four length bytes with the top bit set overflow int and come out negative.
            if (length < 0) throw new IOException("negative length");
        }
        return length;
    }

    /**
     * Empty contents give an empty vector, so an empty SEQUENCE or SET is valid.
     */
    static Vector<DEREncodable> readAll(byte[] contents) throws IOException {
        Vector<DEREncodable> v = new Vector<>();
        ASN1InputStream in = new ASN1InputStream(contents);
        DERObject o;
        while ((o = in.readObject()) != null) v.addElement(o);
        return v;
    }

    private DERObject buildObject(int tag, int tagNo, byte[] contents) throws IOException {
        boolean constructed = (tag & 0x20) != 0;
        // Both context-specific and private classes have bit 0x80 set and are handled here.
        if ((tag & 0x80) != 0) {                          // context-specific (or private)
            if (!constructed) {
                // A primitive tagged value can only be implicit, so its raw contents are kept as
                // an octet string.
                return new DERTaggedObject(false, tagNo, new DEROctetString(contents));
            }
            Vector<DEREncodable> v = readAll(contents);
            // A constructed tagged value holding exactly one element is read as explicitly tagged.
            // With zero or several elements it is read as implicit and wrapped in a SEQUENCE.
            if (v.size() == 1) {
                return new DERTaggedObject(true, tagNo, v.elementAt(0));
            }
            return new DERTaggedObject(false, tagNo, new DERSequence(v));
        }
        // With bit 0x80 clear, 0x40 marks the application class, kept with its full tag byte.
        if ((tag & 0x40) != 0) {
            return new DERUnknownTag(tag, contents);
        }
        // Only universal-class tags reach this switch; any number not listed is kept as an unknown
        // tag.
        switch (tagNo) {
            case 0x01: return new DERBoolean(contents);
            case 0x02: return new DERInteger(contents);
            case 0x03: return DERBitString.fromContents(contents);
            case 0x04: return new DEROctetString(contents);
            case 0x05: return new DERNull();
            case 0x06: return new DERObjectIdentifier(contents);
            case 0x0a: return new DEREnumerated(contents);
            case 0x0c: return new DERUTF8String(contents);
            case 0x10: return new DERSequence(readAll(contents));
            case 0x11: return new DERSet(readAll(contents), false);
            case 0x13: return new DERPrintableString(contents);
            case 0x14: return new DERT61String(contents);
            case 0x16: return new DERIA5String(contents);
            case 0x17: return new DERUTCTime(contents);
            case 0x18: return new DERGeneralizedTime(contents);
            case 0x1a: return new DERVisibleString(contents);
            case 0x1e: return new DERBMPString(contents);
            default:   return new DERUnknownTag(tag, contents);
        }
    }
}
