package com.alnolia.biotp.common;

/**
 * Which device identifier a device id was derived from, with the code the OTP server keeps.
 */
public enum DeviceTypes {
    ANDROID_IMEI("1"),
    ANDROID_WIFI("2"),
    ANDROID_SSAID("3");

    private final String code;

    DeviceTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
