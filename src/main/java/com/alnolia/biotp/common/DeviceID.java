/*
 * Builds a hashed device identifier whose source depends on a server encoding type stored in
 * shared preferences. getFidoDeviceInfo and getBiotpDeviceInfo pass their preference key to
 * getDeviceIdentifierByType, which reads the stored type and picks either the Android ID path or
 * getDeviceIdentifier. getDeviceIdentifier tries the telephony device id, then falls back to the
 * wlan0 hardware address. Every identifier is the SHA-256 of its source string, tagged with the
 * matching DeviceTypes code. The setters must run before the getters for a stored type to take
 * effect; with nothing stored, the telephony or MAC path is used.
 */
package com.alnolia.biotp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alnolia.biotp.common.data.DeviceIdentifier;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class DeviceID {

    private static final String MIRAE_FIDO_SERVER_ENC_TYPE = "mirae_fido_server_enc_type";
    private static final String MIRAE_BIOTP_SERVER_ENC_TYPE = "mirae_biotp_server_enc_type";

    private static final String MIRAE_OTP_PREF_NAME = "mirae_fido_otp";

    public static DeviceIdentifier getDeviceIdentifier(Context context) {
        String id = null;

        // Only below Android Q is the slot 0 telephony id read; on Q and later id stays null, so
        // the MAC path is always taken.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                id = telephonyManager.getDeviceId(0);
        }

        // A null or empty id falls through to the MAC path, and the returned type code records
        // which source was hashed.
        if (id != null && !id.isEmpty()) {
            byte[] idSha256 = sha256(id);
            return new DeviceIdentifier(idSha256, DeviceTypes.ANDROID_IMEI.getCode());
        } else {
            // Placeholder MAC used when no wlan0 interface is found or lookup fails
            String result = "02:00:00:00:00:00";
            try {
                final String macInterface = "wlan0";
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only the interface named wlan0 is used, compared case-insensitively; if none
                    // matches, the placeholder set above is hashed.
                    if (!nif.getName().equalsIgnoreCase(macInterface)) continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    // A wlan0 without a hardware address leaves result empty, and that empty
                    // string is what gets hashed.
                    if (macBytes == null) {
                        result = "";
                        break;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte is masked to 0..255 and written without zero padding, e.g.
                        // bytes 0x0A, 0xFF give "a:ff:" and then "a:ff" once the trailing colon is
                        // dropped.
                        res1.append(Integer.toHexString(b & 0xFF) + ":");
                    }

                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    result = res1.toString();
                    break;
                }
            } catch (Exception e) {
                result = "02:00:00:00:00:00";
            }

            byte[] macSha256 = sha256(result);
            return new DeviceIdentifier(macSha256, DeviceTypes.ANDROID_WIFI.getCode());
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 32-byte SHA-256
     * digest.
     */
    public static byte[] sha256(String base) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.reset();
        return digest.digest(base.getBytes());
    }

    public static DeviceIdentifier getAndroidId(Context context) {
        // The secure-settings Android ID string is hashed and tagged with the SSAID type code.
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new DeviceIdentifier(sha256(android_id), DeviceTypes.ANDROID_SSAID.getCode());
    }

    public static DeviceIdentifier getDeviceIdentifierByType(Context ctx, String pref_key)
    {
        DeviceIdentifier   devInfo = null;
        String serverEncType = null;
        // A key matching neither constant leaves serverEncType null, which selects the default
        // path below.
        if (MIRAE_FIDO_SERVER_ENC_TYPE.equals(pref_key)) {         // FIDO 일 경우
            serverEncType = getFidoServerEncType(ctx);
        }
        else if (MIRAE_BIOTP_SERVER_ENC_TYPE.equals(pref_key)) {   // BioTP 일 경우
            serverEncType = getBiotpServerEncType(ctx);
        }

        // Only an exact match with the SSAID code selects the Android ID; null or any other stored
        // value uses getDeviceIdentifier.
        if (serverEncType != null && DeviceTypes.ANDROID_SSAID.getCode().equals(serverEncType)) {
            devInfo = getAndroidId(ctx);
        }
        else {
            devInfo = getDeviceIdentifier(ctx);
        }

        return devInfo;
    }

    public static String getBiotpServerEncType(Context ctx) {
        // Returns null when the BioTP type was never stored.
        return ctx.getSharedPreferences(MIRAE_OTP_PREF_NAME, Context.MODE_PRIVATE).getString(MIRAE_BIOTP_SERVER_ENC_TYPE, null);
    }

    public static DeviceIdentifier getBiotpDeviceInfo(Context ctx) {
        return getDeviceIdentifierByType(ctx, MIRAE_BIOTP_SERVER_ENC_TYPE);
    }

    public static String getFidoServerEncType(Context ctx) {
        return ctx.getSharedPreferences(MIRAE_OTP_PREF_NAME, Context.MODE_PRIVATE).getString(MIRAE_FIDO_SERVER_ENC_TYPE, null);
    }

    public static DeviceIdentifier getFidoDeviceInfo(Context ctx) {
        return getDeviceIdentifierByType(ctx, MIRAE_FIDO_SERVER_ENC_TYPE);
    }

    /**
     * commit writes synchronously, so a getter called right afterwards sees the new value.
     */
    public static void setBiotpServerEncType (Context ctx, String value) {
            SharedPreferences pref = ctx.getSharedPreferences(MIRAE_OTP_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(MIRAE_BIOTP_SERVER_ENC_TYPE, value);
            editor.commit();
    }

    /**
     * Same as the BioTP setter, but under the FIDO key in the same preference file.
     */
    public static void setFidoServerEncType (Context ctx, String value) {
            SharedPreferences pref = ctx.getSharedPreferences(MIRAE_OTP_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(MIRAE_FIDO_SERVER_ENC_TYPE, value);
            editor.commit();
    }

}
