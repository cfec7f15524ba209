/*
 * Holds the encrypted OTP payload fields that fromJSON parses from a JSON string, and exposes them
 * through getters.
 */
package com.alnolia.biotp.otp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class EncryptOTPData {

    private String encData;
    private String encKey;
    private String encOtp;
    private String encRndSeedKey;
    private String encTid;
    private String encToken;
    private String expiredDateTime;
    private long tsExpiredOTP;

    /**
     * Gson matches JSON keys to field names by reflection. Absent keys leave fields null, or 0 for
     * tsExpiredOTP, and a null or empty string returns null instead of an object.
     */
    public static EncryptOTPData fromJSON(String json) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting()
                .create();
        try {
            EncryptOTPData obj = gson.fromJson(json,
                    EncryptOTPData.class);
            return obj;
        } catch (JsonSyntaxException e) {
            // Only syntax errors are translated here, and the thrown Exception does not carry the
            // Gson exception as its cause.
            throw new Exception("JSON 문자열에 오류가 있음");
        }
    }

    public String getEncData() {
        return encData;
    }

    public String getEncKey() {
        return encKey;
    }

    public String getEncOtp() {
        return encOtp;
    }

    public String getEncRndSeedKey() {
        return encRndSeedKey;
    }

    public String getEncTid() {
        return encTid;
    }

    public String getEncToken() {
        return encToken;
    }

    public String getExpiredDateTime() {
        return expiredDateTime;
    }

    public long getTsExpiredOTP() {
        return tsExpiredOTP;
    }


}
