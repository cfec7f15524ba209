/*
 * Round-trips the library's DER classes. Values of many types are encoded into one SEQUENCE,
 * parsed back with ASN1Object.fromByteArray, re-encoded and compared byte for byte, then read
 * field by field. Further tests cover a length and an object identifier arc too large for short
 * encodings, and inputs whose lengths do not fit are expected to raise IOException.
 */
package com.ellazo.security.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.security.asn1.util.ASN1Dump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DerEncodingTest {

    @Test
    public void encodesAndReadsBackEveryType() throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // -129 lies outside the one-byte two's complement range, so it needs a second content
        // byte; 300 likewise needs two.
        v.add(new DERInteger(new BigInteger("-129")));
        v.add(new DERInteger(300));
        v.add(new DERObjectIdentifier("1.2.840.113549.1.1.11"));
        v.add(new DEROctetString(new byte[]{1, 2, 3}));
        // One byte with 5 pad bits carries three significant bits.
        v.add(new DERBitString(new byte[]{(byte) 0xa0}, 5));
        v.add(new DERBoolean(true));
        v.add(new DERNull());
        v.add(new DERUTF8String("한글 text"));
        v.add(new DERPrintableString("ABC 123"));
        v.add(new DERIA5String("a@b.c"));
        v.add(new DERUTCTime(new Date(1700000000000L)));
        v.add(new DERGeneralizedTime(new Date(1700000000000L)));
        // Index 12 uses the default explicit tag, while index 13 is tagged implicitly and must be
        // read back with explicit set to false.
        v.add(new DERTaggedObject(0, new DERInteger(7)));
        v.add(new DERTaggedObject(false, 1, new DEROctetString(new byte[]{9})));
        v.add(new DERSet(new DEREncodable[]{new DERInteger(2), new DERInteger(1)}));
        byte[] der = new DERSequence(v).getEncoded();

        ASN1Sequence seq = (ASN1Sequence) ASN1Object.fromByteArray(der);
        // Byte equality also covers the members that are not asserted one by one, such as the NULL
        // at index 6 and the IA5String at index 9.
        assertArrayEquals(der, seq.getEncoded());
        assertEquals(15, seq.size());
        assertEquals(-129, ((DERInteger) seq.getObjectAt(0)).getValue().intValue());
        assertEquals(300, ((DERInteger) seq.getObjectAt(1)).getValue().intValue());
        assertEquals("1.2.840.113549.1.1.11", ((DERObjectIdentifier) seq.getObjectAt(2)).getId());
        assertArrayEquals(new byte[]{1, 2, 3}, ((DEROctetString) seq.getObjectAt(3)).getOctets());
        assertEquals(5, ((DERBitString) seq.getObjectAt(4)).getPadBits());
        assertTrue(((DERBoolean) seq.getObjectAt(5)).isTrue());
        assertEquals("한글 text", ((DERUTF8String) seq.getObjectAt(7)).getString());
        assertEquals("ABC 123", ((DERPrintableString) seq.getObjectAt(8)).getString());
        // 1700000000000 ms is a whole number of seconds, so both time types are expected to return
        // exactly the same milliseconds.
        assertEquals(1700000000000L, ((DERUTCTime) seq.getObjectAt(10)).getDate().getTime());
        assertEquals(1700000000000L, ((DERGeneralizedTime) seq.getObjectAt(11)).getDate().getTime());
        ASN1TaggedObject explicit = (ASN1TaggedObject) seq.getObjectAt(12);
        assertEquals(0, explicit.getTagNo());
        assertEquals(7, DERInteger.getInstance(explicit.getObject()).getValue().intValue());
        ASN1TaggedObject implicit = (ASN1TaggedObject) seq.getObjectAt(13);
        assertFalse(implicit.isExplicit());
        assertArrayEquals(new byte[]{9}, ASN1OctetString.getInstance(implicit, false).getOctets());
        // DER sorts SET elements by their encoding
        assertEquals(1, ((DERInteger) ((ASN1Set) seq.getObjectAt(14)).getObjectAt(0)).getValue().intValue());
        assertTrue(ASN1Dump.dumpAsString(seq).contains("Tagged [0]"));
    }

    @Test
    public void longLengthsAndBigArcsRoundTrip() throws Exception {
        // 70000 exceeds 65535, so the long length form needs three length bytes. The last byte is
        // set non-zero so that a truncated copy would not compare equal.
        byte[] big = new byte[70000];
        big[69999] = 5;
        byte[] der = new DERSequence(new DEREncodable[]{new DEROctetString(big),
                new DERObjectIdentifier("2.999.4294967296")}).getEncoded();
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        assertArrayEquals(big, ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets());
        assertEquals("2.999.4294967296", DERObjectIdentifier.getInstance(seq.getObjectAt(1)).getId());
    }

    @Test
    public void truncatedOrIndefiniteDataIsRefused() {
        // The first SEQUENCE claims five content bytes but carries two. The second uses the
        // indefinite length form 0x80, which DER does not allow. The third OCTET STRING announces
        // a five-byte length whose value far exceeds the bytes that follow.
        for (byte[] bad : new byte[][]{{0x30, 0x05, 0x02, 0x01}, {0x30, (byte) 0x80, 0x00, 0x00}, {0x04, (byte) 0x85, 1, 1, 1, 1, 1}}) {
            try {
                ASN1Object.fromByteArray(bad);
                fail("read bad data");
            } catch (IOException expected) {
            }
        }
    }
}
