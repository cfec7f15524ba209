/*
 * Keeps one shared, process-wide holder of four byte arrays (client random, PIN, new PIN, device
 * info) and offers static helpers that derive SHA-256 device identifiers. Callers reach the holder
 * through getInstance. They set and read the arrays through setters and getters that store and
 * return the caller's reference without copying, and call clear to wipe them. getDeviceIdentifier
 * prefers the telephony device ID and falls back to the Wi-Fi MAC string, and hashes either one
 * through getSHA.
 */
package com.alnolia.dorvelix.authenticator.common.auth.utility;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class KeyManager {
    /**
     * Volatile so that a thread reading a non-null value in getInstance also sees the fully
     * constructed object.
     */
    private static volatile KeyManager sInstance = null;

    private byte[] clientRandom; //1. 클라이언트 랜덤값
    private byte[] Pin;//2. PIN
    private byte[] newPin;
    private byte[] deviceInfo;

    private KeyManager() {
    }

    public static KeyManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (KeyManager.class) {
                if (sInstance == null) {
                    sInstance = new KeyManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Replaces the shared instance directly; passing null makes the next getInstance call build a
     * fresh, empty one.
     */
    public static void setsInstance(KeyManager sInstance) {
        KeyManager.sInstance = sInstance;
    }

    /**
     * Passes each array to ByteHelper.resetByteArray before dropping the reference, so callers
     * still holding those same arrays see whatever that reset leaves. The instance itself stays in
     * place, and the method does nothing if no instance was created.
     */
    public static void clear() {
        if (sInstance != null) {
            ByteHelper.resetByteArray(sInstance.clientRandom);
            ByteHelper.resetByteArray(sInstance.Pin);
            ByteHelper.resetByteArray(sInstance.newPin);
            ByteHelper.resetByteArray(sInstance.deviceInfo);
            sInstance.clientRandom = null;
            sInstance.Pin = null;
            sInstance.deviceInfo = null;
            sInstance.newPin = null;
        }
    }

    public byte[] getClientRandom() {
        return clientRandom;
    }

    public void setClientRandom(byte[] clientRandom) {
        this.clientRandom = clientRandom;
    }

    public byte[] getPin() {
        return Pin;
    }

    public void setPin(byte[] pin) {
        Pin = pin;
    }

    public byte[] getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(byte[] deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public byte[] getNewPin() {
        return newPin;
    }

    public void setNewPin(byte[] newPin) {
        this.newPin = newPin;
    }

    /**
     * Hashes the ANDROID_ID setting with SHA-256, giving a 32-byte array.
     */
    public static byte[] getAndroidId(Context context){
        byte[] androidId;
        String rawAndroidId;
        rawAndroidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        androidId = getSHA(rawAndroidId, "SHA-256");

        return androidId;
    }

    public static byte[] getDeviceIdentifier(Context context) {
        byte[] deviceIdHash = null;
        String deviceId = getDeviceId(context);
        // Null covers SDK Q and later, where getDeviceId reads nothing, and any exception raised
        // there. In those cases the MAC string is hashed instead.
        if (deviceId == null || deviceId.isEmpty()) {
            String macAddress = getMacAddress();
            deviceIdHash = getSHA(macAddress, "SHA-256");
        } else {
            deviceIdHash = getSHA(deviceId, "SHA-256");
        }

        return deviceIdHash;
    }

    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Below O uses getDeviceId(0), and O up to but not including Q uses getImei(0).
                // From Q on neither is called, and null is returned.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    deviceId = telephonyManager.getDeviceId(0);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    deviceId = telephonyManager.getImei(0);
                }
            }
        } catch (Exception e) {
            // Failures such as a missing phone-state permission end up here and leave deviceId
            // null.
            e.printStackTrace();
        }
        return deviceId;
    }

    public static String getMacAddress() {
        try {
            List<NetworkInterface> nwInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nIF : nwInterfaceList) {
                // Only the interface named wlan0 is considered, compared case-insensitively.
                if (!nIF.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macAddressBytes = nIF.getHardwareAddress();
                if (macAddressBytes == null) {
                    return "";
                }
                StringBuilder macAddressStringBuffer = new StringBuilder();
                // Each byte becomes lowercase hex with no zero padding, so bytes 0x0A, 0xFF, 0x01
                // give "a:ff:1" once the trailing colon is removed below.
                for (byte nextByte : macAddressBytes) {
                    macAddressStringBuffer.append(Integer.toHexString(nextByte & 0xFF) + ":");
                }

                if (macAddressStringBuffer.length() > 0) {
                    macAddressStringBuffer.deleteCharAt(macAddressStringBuffer.length() - 1);
                }
                return macAddressStringBuffer.toString();
            }
        } catch (Exception e) {
        }
        // Returned when no wlan0 interface exists or enumeration throws; a wlan0 with no hardware
        // address returns an empty string instead.
        return "02:00:00:00:00:00";
    }

    /**
     * Digests the string's bytes in the platform default charset, so the same input and algorithm
     * name give the same output.
     */
    public static byte[] getSHA(String str, String hashingFunctionName) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(hashingFunctionName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        byte[] output = md.digest(str.getBytes());
        return output;
    }

}
