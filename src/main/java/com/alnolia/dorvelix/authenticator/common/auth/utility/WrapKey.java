/*
 * Gives Java entry points to native routines that take a Context with a char or byte array, or an
 * index, and return bytes or a string. The native library loads once, when the class is
 * initialized. Each wrapper calls one native method and, on an Exception, logs it and returns null
 * instead of throwing; the hex-returning getters return an empty string instead.
 */
package com.alnolia.dorvelix.authenticator.common.auth.utility;

import android.content.Context;

import com.alnolia.dorvelix.fidoclient.util.CustomLog;

public class WrapKey {

    static {
        // Runs at class initialization. A missing library raises UnsatisfiedLinkError, which the
        // wrappers below do not catch because they only catch Exception.
        System.loadLibrary("mirae");
    }

    /**
     * Although it declares throws Exception, it returns null instead of throwing when the native
     * call raises an Exception.
     */
    public static byte[] getPinCountData (Context context, char[] pin) throws Exception {
        byte[] output;
        try {
            output = nativePinCountData(context, pin);
        } catch (Exception e) {
            CustomLog.logSystem("FIDO", "Exception : " + e);
            output = null;
        }
        return output;
    }

    public static byte[] encryptWithPin (Context context, char[] pin) throws Exception {
        byte[] encrypted;
        try {
            encrypted = nativePinEncrypt(context, pin);
        } catch (Exception e) {
            CustomLog.logSystem("FIDO", "Exception : " + e);
            encrypted = null;
        }
        return encrypted;
    }

    public static byte[] encryptWithWrapkey(Context context, byte[] data) throws Exception {
        byte[] encryptedData;
        try {
            encryptedData = nativeEncrypt(context, data);
        } catch (Exception e) {
            CustomLog.logSystem("FIDO", "Exception : " + e);
            encryptedData = null;
        }
        return encryptedData;
    }

    public static byte[] decryptWithWrapkey(Context context, byte[] data) throws Exception {
        byte[] decryptedData;
        try {
            decryptedData = nativeDecrypt(context, data);
        } catch (Exception e) {
            CustomLog.logSystem("FIDO", "Exception : " + e);
            decryptedData = null;
        }
        return decryptedData;
    }

    public static String getPrivKey(int i) throws Exception {
        byte[] result;
        try {
            result = nativeGetPrivKey(i);
        } catch (Exception e) {
            CustomLog.logSystem("FIDO", "Exception : " + e);
            result = null;
        }
        // A null result, from the native call or from the catch, becomes an empty string.
        return toHex(result);
    }

    public static String getCert(int i) throws Exception {
        byte[] result;
        try {
            result = nativeGetCert(i);
        } catch (Exception e) {
            CustomLog.logSystem("FIDO", "Exception : " + e);
            result = null;
        }
        return toHex(result);

    }

    /**
     * Returns nothing; the native value is only written to the log together with the type.
     */
    public static void getDeviceValue(Context context, int type) throws Exception {
        String value;
        try {
            value = nativeGetDeviceValue(context, type);

            CustomLog.logSystem("FIDO", "value : " + value + " type : " + type);
        } catch (Exception e) {
            CustomLog.logSystem("FIDO", "Exception : " + e);
        }
    }

    /**
     * Produces two uppercase hex characters per byte, so the result is twice the input length;
     * null gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        String str;
        if (bytes == null) {
            str = "";
        } else {
            StringBuffer buffer = new StringBuffer(2 * bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                appendHex(buffer, bytes[i]);
            }
            str = buffer.toString();
        }
        return str;
    }

    /**
     * The high nibble is shifted down and masked, so a negative byte still works: -1 (0xFF) gives
     * 'F' then 'F'.
     */
    public static void appendHex(StringBuffer buffer, byte value) {
        buffer.append("0123456789ABCDEF".charAt(0xF & value >> 4)).append("0123456789ABCDEF".charAt(value & 0xF));
    }

    private static final String HEX = "0123456789ABCDEF";

    //native call
    public static native byte[] nativePinEncrypt(Context context, char[] pin);
    public static native byte[] nativePinCountData(Context context, char[] pin);
    public static native byte[] nativeEncrypt(Context context, byte[] data);
    public static native byte[] nativeDecrypt(Context context, byte[] data);
    public static native byte[] nativeEncryptwithWrapKey(byte[] pin, byte[] data);
    public static native byte[] nativeDecryptwithWrapKey(byte[] pin, byte[] data);
    public static native byte[] nativeGetPrivKey(int i);
    public static native byte[] nativeGetCert(int i);
    public static native String nativeGetDeviceValue(Context context, int type);

    public static native byte[] getAttestCerts();
    public static native byte[] getAttestPrivKey();

}
