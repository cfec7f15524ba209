/*
 * Encodes and decodes little-endian integers and byte runs at given offsets inside byte arrays.
 * Any out-of-range or null access becomes an AuthException. The get methods read 2 or 4 bytes
 * through a wrapped ByteBuffer. The set methods first encode the value with convertBytes, then
 * copy its bytes in with System.arraycopy. getLength, getShortValue and getTag read the same way
 * and differ only in their error message.
 */
package com.alnolia.dorvelix.authenticator.common.auth.utility;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TLVHelper {

    public static byte[] convertBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }

    /**
     * Example: 300 (0x012C) becomes {0x2C, 0x01}.
     */
    public static byte[] convertBytes(short value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
        return buffer.array();
    }

    public static int getIntValue(byte[] tlvedBytes) throws AuthException {
        return getIntValue(tlvedBytes, 0);
    }

    public static int getIntValue(byte[] tlvedBytes, int startIndex)
            throws AuthException {
        try {
            // wrap throws when startIndex plus 4 passes the end of the array; that case and a null
            // array both surface as AuthException.
            ByteBuffer bb = ByteBuffer.wrap(tlvedBytes, startIndex, 4)
                    .order(ByteOrder.LITTLE_ENDIAN);
            return bb.getInt();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 int 값을 조회함");
        }
    }

    public static short getLength(byte[] tlvedBytes, int startIndex)
            throws AuthException {
        try {
            ByteBuffer bb = ByteBuffer.wrap(tlvedBytes, startIndex, 2)
                    .order(ByteOrder.LITTLE_ENDIAN);
            return bb.getShort();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 길이(short) 값을 조회함");
        }
    }

    public static short getShortValue(byte[] tlvedBytes) throws AuthException {
        return getShortValue(tlvedBytes, 0);
    }

    public static short getShortValue(byte[] tlvedBytes, int startIndex)
            throws AuthException {
        try {
            ByteBuffer bb = ByteBuffer.wrap(tlvedBytes, startIndex, 2)
                    .order(ByteOrder.LITTLE_ENDIAN);
            return bb.getShort();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 short 값을 조회함");
        }
    }

    public static short getTag(byte[] tlvedBytes, int startIndex) throws AuthException {
        try {// tag 분석
            ByteBuffer bb = ByteBuffer.wrap(tlvedBytes, startIndex, 2)
                    .order(ByteOrder.LITTLE_ENDIAN);
            return bb.getShort();
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에서 태그(2바이트) 값을 조회함");
        }
    }

    public static byte[] getValue(byte[] tlvedBytes, int startIndex, int length) throws AuthException {
        if(length < 0) throw new AuthException("입력한 length 값이 0보다 작음");
        // Zero length gives null, not an empty array, so callers must check for null.
        if(length == 0) return null;

        try {
            byte[] dst = new byte[length];
            System.arraycopy(tlvedBytes, startIndex, dst, 0, length);
            return dst;
        }catch (Exception e){
            throw new AuthException("버퍼의 영역 밖의 값을 복사함");
        }

    }



    public static void setIntValue(int value, byte[] tlvedBytes,
                                   int startIndex) throws AuthException {
        byte[] intValueBytes = convertBytes(value);
        try {
            System.arraycopy(intValueBytes, 0, tlvedBytes, startIndex, 4);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에 값을 설정함");
        }
    }

    /**
     * Negative shorts take the unsigned route. For example, -1 becomes 65535, whose little-endian
     * int bytes are FF FF 00 00, and setIntegerValue copies just the first two, FF FF. Those are
     * the same bytes setShortValue would write, so both branches write exactly 2 bytes.
     */
    public static void setLength(short value, byte[] tlvedBytes,
                                 int startIndex) throws AuthException {

        if(value < 0){
            int tran = value & 0xFFFF;
            setIntegerValue(tran, tlvedBytes, startIndex);
            CustomLog.logSystem("FIDO", "setLength - tran content : " + tran);
        }else{
            setShortValue(value, tlvedBytes, startIndex);
        }

    }

    public static void setShortValue(short value, byte[] tlvedBytes,
                                     int startIndex) throws AuthException {
        byte[] shortValueBytes = convertBytes(value);
        try {
            System.arraycopy(shortValueBytes, 0, tlvedBytes, startIndex, 2);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에 값을 설정함");
        }
    }

    /**
     * Copies only 2 of the 4 encoded bytes, so only the low 16 bits land in the array; 0x12345
     * writes 45 23.
     */
    public static void setIntegerValue(int value, byte[] tlvedBytes, int startIndex) throws AuthException {
        byte[] intValueBytes = convertBytes(value);
        try {
            System.arraycopy(intValueBytes, 0, tlvedBytes, startIndex, 2);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에 값을 설정함");
        }
    }

    public static void setTag(short value, byte[] tlvedBytes,
                              int startIndex) throws AuthException {
        setShortValue(value, tlvedBytes, startIndex);

    }

    /**
     * Writes the whole value array. A null value, or one that would run past the end, is rejected
     * with AuthException.
     */
    public static void setValue(byte[] value, byte[] tlvedBytes, int startIndex) throws AuthException {
        try {
            System.arraycopy(value, 0, tlvedBytes, startIndex, value.length);
        } catch (Exception e) {
            throw new AuthException("버퍼의 영역 밖에 값을 설정함");
        }
    }

}
