/*
 * Pairs a key byte array with a type tag; createDeviceKey fills it with a SHA-256 hash tagged "AD"
 * or "AW", and callers pass getKey() to the native cipher.
 */
package com.obvatro.remotebiotp;

/**
 * OTP REMOTE와 암호/복호화를 위한 byte array Class
 *
 */
public class DeviceKey
{
    public byte[] key;

    public String keyType;

    public String getKeyType()
    {
        return keyType;
    }

    public void setKeyType(String keyType)
    {
        this.keyType = keyType;
    }

    public void setKey(byte[] key)
    {
        this.key = key;
    }

    /**
     * Keeps the given array reference without copying, so changes the caller makes to the array
     * show through getKey().
     */
    public DeviceKey(byte[] key,String keyType)
    {
        this.key=key;
        this.keyType=keyType;
    }

    public byte[] getKey()
    {
        return key;
    }
}
