/*
 * Holds one parsed reply; parseResponse fills every field, and the handler passes the object to
 * handleSuccess when respCode is 0000.
 */
package com.obvatro.remotebiotp;

/**
 * 원격앱 거래결과값
 *
 */
public class BIOTPResponseData {

    /**
     * Public and also reachable through setters; respCode decides success or failure in
     * ResponseHandler.
     */
    public String action;
    public String deviceId;
    public String customerNumber;
    public String respCode;
    /**
     * Set from hex only for REQUEST_OTP replies with extra fields; parseResponse sets both arrays
     * to null otherwise.
     */
    public byte[] encOtp;
    public byte[] otp;

    public void setAction(String action) {
        this.action = action;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setEncOtp(byte[] encOtp) {
        this.encOtp = encOtp;
    }

    public void setOtp(byte[] otp) {
        this.otp = otp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getAction() {
        return action;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public byte[] getEncOtp() {
        return encOtp;
    }

    public byte[] getOtp() {
        return otp;
    }

    public String getRespCode() {
        return respCode;
    }

    /**
     * The byte arrays are appended with their default object text, not their bytes, so this string
     * shows no OTP digits.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(action).append("#");
        buffer.append(deviceId).append("#");
        buffer.append(customerNumber).append("#");
        buffer.append(respCode).append("#");
        buffer.append(encOtp).append("#");
        buffer.append(otp);
        return buffer.toString();
    }
}
