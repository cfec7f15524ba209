/*
 * Models constructed ASN.1 elements whose children sit in a Vector in input order. Static decode
 * sends non-universal tag classes to Explicit, universal SEQUENCE and SET OF to their own classes
 * and any other tag to a plain Constructed. doDecode parses children in turn, each child's end
 * becoming the next child's start, and doContents concatenates each child's encoding for
 * Asn1.encode.
 */
package zenvetia.core.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import zenvetia.core.provider.ZenveTia;

public class Constructed extends Asn1 {
    /** Asn1 에러 메시지 정의 */
    protected static String errorMsg = "";

    /** Asn1 에러 코드 정의 */
    protected static String errorCode = "";


    protected String typeName = "";// type name
    protected Vector components = new Vector();// components

    public static Asn1 decode(byte[] buf, int[] offsets)
            throws Asn1Exception {
        byte b1 = buf[offsets[0]];
        int tagNum = b1 & MASK_NUMBER;// tagnumber
        int tagClass = b1 & MASK_CLASS;// tagclass/type
        // MASK_CLASS is a negative byte, so tagClass can be negative, e.g. 0xA0 gives -96; only
        // the zero test matters here, and then 0x30 goes to Sequence and 0x31 to SetOf.
        if (tagClass != TAG_CLASS_UNIVERSAL) {
            try {
                return Explicit.decode(buf, offsets);
            } catch (Asn1Exception e) {
                errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
                errorCode = "Error_0011";
                ZenveTia.setStatus("Status_0005");
                throw new Asn1Exception();
            } finally {
                ZenveTia.setStatus("Status_0002");
            }
        } else {
            if (tagNum == TAG_SEQUENCE) {
                try {
                    return Sequence.decode(buf, offsets);
                } catch (Asn1Exception e) {
                    errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
                    errorCode = "Error_0011";
                    ZenveTia.setStatus("Status_0005");
                    throw new Asn1Exception();
                } finally {
                    ZenveTia.setStatus("Status_0002");
                }
            } else if (tagNum == TAG_SETOF) {
                try {
                    return SetOf.decode(buf, offsets);
                } catch (Asn1Exception e) {
                    errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
                    errorCode = "Error_0011";
                    ZenveTia.setStatus("Status_0005");
                    throw new Asn1Exception();
                } finally {
                    ZenveTia.setStatus("Status_0002");
                }
            } else {
                try {
                    Constructed ret = new Constructed();
                    ret.doDecode(buf, offsets);
                    return ret;
                } catch (Asn1Exception e) {
                    errorMsg = "잘못된 ASN.1 포맷 형식으로 파싱 실패하였습니다.";
                    errorCode = "Error_0011";
                    ZenveTia.setStatus("Status_0005");
                    throw new Asn1Exception();
                } finally {
                    ZenveTia.setStatus("Status_0002");
                }
            }

        }

    }

    public Vector getComponents() {
        return components;
    }

    public void doTag(byte[] buf) {
        // Combines number, constructed bit and class, so universal 16 gives 0x30 and context class
        // with number 0 gives 0xA0.
        buf[0] = (byte) (tagNum | TAG_CONSTRUCTED | classType);
    }

    public void addComponent(Asn1 component) {
        components.addElement(component);
    }

    /**
     * Children are written in the order added; a child whose encode returns null makes write
     * throw, which Asn1.encode turns into a null result.
     */
    public byte[] doContents() throws IOException {
        Asn1 component;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int loop = 0; loop < components.size(); loop++) {
            component = (Asn1) components.elementAt(loop);
            baos.write(component.encode());
        }
        return baos.toByteArray();
    }

    public void doDecode(byte[] buf, int[] offsets)
            throws Asn1Exception {
        int[] offsetUtil = new int[2];
        int nextOffset = Asn1.decodeLengthOctets(buf, offsets);
        // A zero length leaves no components, and decodeLengthOctets has already set offsets[1].
        if (nextOffset < 0) return;
        // Children use their own offsets pair so the parent's end in offsets[1] survives; for the
        // indefinite form dataEnd is the buffer's length.
        offsetUtil[0] = nextOffset;
        int dataEnd = offsets[1];
        boolean terminated = false;
        do {
            components.addElement(Asn1.decode(buf, offsetUtil));
            nextOffset = offsetUtil[1];
            offsetUtil[0] = nextOffset;

            if (nextOffset >= dataEnd)
                return;
            // two zero bytes mark the end of indefinite-length contents
            terminated = (buf[nextOffset] == TAG_PRIMITIVE) & (buf[nextOffset + 1] == TAG_PRIMITIVE);
        } while (!terminated);
        // Example: for 30 80 02 01 05 00 00 children start at 2, the INTEGER 02 01 05 ends at 5,
        // bytes 5 and 6 are zero, so offsets[1] becomes 7, past the terminator. A zero pair inside
        // a definite-length value stops the loop the same way.
        offsets[1] = nextOffset + 2;
    }

    public void info(int depth){
        this.depth = depth + 1;
        spit();
        System.out.println(typeName+" {");
        for(int loop=0; loop<components.size(); loop++){
            ((Asn1)components.elementAt(loop)).info(this.depth);
        }
        spit();
        System.out.println("}");
    }

}
