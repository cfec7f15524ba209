package com.alnolia.fido.uaf.application;

/**
 * The context a registration response carries: the device id and type and the app's package.
 */
public class UAFResContext {
    private String deviceId;
    private String deviceType;
    private String pkgName;

    public static UAFResContext fromJSON(String json) {
        return GJson.gson.fromJson(json, UAFResContext.class);
    }

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setPkgName(String pkgName) { this.pkgName = pkgName; }

    public String toJSON() {
        return GJson.gson.toJson(this);
    }
}
