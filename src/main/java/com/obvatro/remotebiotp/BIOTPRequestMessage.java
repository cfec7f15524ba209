/*
 * Holds one request's fields; toString joins them with '#' into the plaintext that
 * BIOTPRemoteService hashes and encrypts.
 */
package com.obvatro.remotebiotp;

/**
 * 원격 서비스 요청 메시지
 *
 */
public class BIOTPRequestMessage {

    /**
     * Public and also reachable through setters; buildRequestMessage fills every field before
     * toString is called.
     */
    public String action;
    public String userId;
    public String deviceId;
    public String packageName;
    public String acptDt;
    public String acptNo;

    public String getAcptDt() {
        return acptDt;
    }

    public String getAcptNo() {
        return acptNo;
    }

    public String getAction() {
        return action;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAcptDt(String acptDt) {
        this.acptDt = acptDt;
    }

    public void setAcptNo(String acptNo) {
        this.acptNo = acptNo;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Order is action, userId, deviceId, packageName, acptDt, acptNo, e.g. "REG#u1#0AFF#pkg##". A
     * null field would appear as the text "null".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(action).append("#");
        buffer.append(userId).append("#");
        buffer.append(deviceId).append("#");
        buffer.append(packageName).append("#");
        buffer.append(acptDt).append("#");
        buffer.append(acptNo);
        return buffer.toString();
    }
}
