/*
 * Derives the per-device key used to encrypt remote messages. Below Android Q it reads the
 * telephony device ID of slot 0; on Q and above, or when that ID is null or empty, it uses the
 * wlan0 MAC text. The chosen string is SHA-256 hashed and tagged "AD" or "AW", and each call
 * derives the same key for an unchanged device.
 */
package com.obvatro.remotebiotp;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * Device ID 정보를 가져오는 라이브러리
 *
 */
public class DeviceInfo {

    /**
     * Returns null when the service is absent or any exception occurs, such as a SecurityException
     * when phone-state permission is missing.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null ;
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyService != null) {
                deviceId = telephonyService.getDeviceId();
            }
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getDeviceId but for one SIM slot index; createDeviceKey asks only for slot 0.
     */
    public static String getDeviceIdBySlot(Context context, int slot) {
        String deviceId = null ;
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyService != null) {
                deviceId = telephonyService.getDeviceId(slot);
            }
            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks only at the interface named wlan0 (case-insensitive) and returns at the first match.
     */
    public static String getWifiMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 interface with no hardware address yields an empty string, not the
                // fallback below.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes lowercase hex without padding and a colon, e.g. 0x0A,0x1B
                    // gives "a:1b:" before trimming.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                // Removes the trailing colon; the length guard covers a zero-length address.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // Returned when no wlan0 interface exists or enumeration throws.
        return "02:00:00:00:00:00";
    }

    /**
     * Uses the platform default charset, so the same text always hashes to the same 32 bytes for
     * "SHA-256".
     */
    public static byte[] digest(String message, String algorithm) {
        MessageDigest digest_impl = null;
        try {
            digest_impl = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest_impl.reset();
        return digest_impl.digest(message.getBytes());
    }

    public static DeviceKey createDeviceKey(Context context) {
        // Stays null on Android Q and above, so those devices always take the MAC branch.
        String deviceId = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            deviceId = getDeviceIdBySlot(context, 0);

        DeviceKey key = null;
        // An empty ID is treated like a missing one and falls through to the MAC branch.
        if (deviceId != null && !deviceId.isEmpty()) {
            byte[] adHash = digest(deviceId, "SHA-256");
            key = new DeviceKey(adHash, "AD");
        } else {
            // Whatever string getWifiMacAddress returns, its fallbacks included, is hashed; the
            // key type records which source was used.
            String macAddress = getWifiMacAddress();
            byte[] awHash = digest(macAddress, "SHA-256");
            key = new DeviceKey(awHash, "AW");
        }
        return key;
    }
}
