/*
 * Converts between byte arrays and uppercase hexadecimal strings, using two characters per byte.
 */
package com.alnolia.biotp.util;

public class HexConvert {

    /**
     * Reads two characters per byte, so the last character of an odd-length string is ignored. An
     * empty string gives an empty array, and a null string throws.
     */
    public static byte[] asByte(String hex) {

        int size = hex.length() / 2;

        byte[] bytes = null;
        byte[] byteResult = new byte[size];

        bytes = hex.getBytes();

        int j = 0;
        for (int i = 0; i < size; i++) {
            if (bytes[j] >= 0x30 && bytes[j] <= 0x39)
                byteResult[i] = (byte) (bytes[j] - 0x30);
            else if (bytes[j] >= 0x41 && bytes[j] <= 0x46) {
                byteResult[i] = (byte) (bytes[j] - 0x37);
            } else {
                // only 0-9 and uppercase A-F are accepted
                return null;
            }
            // For "A5", 'A' is 0x41 - 0x37 = 10, which this shift makes 0xA0, and adding '5' -
            // 0x30 = 5 gives 0xA5. Overflow into a negative byte keeps the correct bit pattern.
            byteResult[i] = (byte) (byteResult[i] << 4);
            j++;
            if (bytes[j] >= 0x30 && bytes[j] <= 0x39)
                byteResult[i] += (byte) (bytes[j] - 0x30);
            else if (bytes[j] >= 0x41 && bytes[j] <= 0x46)
                byteResult[i] += (byte) (bytes[j] - 0x37);
            else {
                // only 0-9 and uppercase A-F are accepted
                return null;
            }
            j++;
        }
         /*
         *	Result 예 :
         *	String sHex="55AA6477";
         *	byte result[]={(byte)0x55, (byte)0xAA, (byte)0x64, (byte)0x77}
         */
        return byteResult;

    }

    public static String asHex(byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
            // Long.toString drops leading zeros, so values below 0x10 get an explicit "0": 0x0F
            // becomes "0" + "f", which is uppercased to "0F" at the end.
            if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        /*
         *	Result 예 :
         *	byte buf[]={(byte)0x55, (byte)0xAA, (byte)0x64, (byte)0x77}
         *	String result="55AA6477";
         */
        return strbuf.toString().toUpperCase();
    }

    /**
     * Converts only the first size bytes; a size larger than the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String asHex(byte buf[], int size) {
        StringBuffer strbuf = new StringBuffer();
        int i;

        for (i = 0; i < size; i++) {
            if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        /*
         *	Result 예 :
         *	byte buf[]={(byte)0x55, (byte)0xAA, (byte)0x64, (byte)0x77}
         *	String result="55AA6477";
         */
        return strbuf.toString().toUpperCase();
    }

}
