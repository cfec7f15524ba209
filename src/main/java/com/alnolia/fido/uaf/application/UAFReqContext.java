/*
 * Holds the context fields of a UAF request and maps them to and from JSON through the shared Gson
 * instance. Callers set only the fields an operation needs and then call toJSON().
 */
package com.alnolia.fido.uaf.application;

/**
 * The context a GetUAFRequest carries: who asks, from which device and app, and for what.
 */
public class UAFReqContext {
    private String userName;
    private String pkgName;
    private String deviceId;
    private String deviceType;
    private String newDeviceId;
    private String newDeviceType;
    private String model;
    private String issueCode;
    private String aaid;
    /**
     * This is a boxed Long so an unset value stays null, and Gson by default leaves null fields
     * out of its JSON. A primitive long would always be written, as 0.
     */
    private Long userVerification;
    private String transaction;
    private String tranInfo;

    public static UAFReqContext fromJSON(String json) {
        return GJson.gson.fromJson(json, UAFReqContext.class);
    }

    public void setUserName(String userName) { this.userName = userName; }
    public void setPkgName(String pkgName) { this.pkgName = pkgName; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public void setNewDeviceId(String newDeviceId) { this.newDeviceId = newDeviceId; }
    public void setNewDeviceType(String newDeviceType) { this.newDeviceType = newDeviceType; }
    public void setModel(String model) { this.model = model; }
    public void setIssueCode(String issueCode) { this.issueCode = issueCode; }
    /**
     * Sets the field aaid. Gson takes JSON keys from field names, so the key is "aaid" whatever
     * the setter is called.
     */
    public void setAAID(String aaid) { this.aaid = aaid; }
    public void setUserVerification(Long userVerification) { this.userVerification = userVerification; }
    public void setTransaction(String transaction) { this.transaction = transaction; }
    public void setTranInfo(String tranInfo) { this.tranInfo = tranInfo; }

    public String toJSON() {
        return GJson.gson.toJson(this);
    }
}
