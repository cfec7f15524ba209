/*
 * Carries one OTP result and serializes it to JSON through a shared Gson instance.
 */
package com.alnolia.biotp.otp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Modifier;

public class OTPResult {
	
	/**
	 * -1 means no OTP is set yet; isEmpty tests this value, so setOtp(-1) also reads as empty.
	 */
	private int otp = -1;
	private String tid = null;
	private String tokenId = null;
	private long tsExpiredOTP = -1;
	private String encOtp = null;

	@Expose
	public static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT).create();
	
	public String getEncOtp() {
		return encOtp;
	}

	public int getOtp() {
		return otp;
	}

	public String getTid() {
		return tid;
	}

	public String getTokenId() {
		return tokenId;
	}

	public long getTsExpiredOTP() {
		return tsExpiredOTP;
	}

	public boolean isEmpty(){
		return this.otp == -1;
	}

	public void setEncOtp(String encOtp) {
		this.encOtp = encOtp;
	}

	public void setOtp(int otp) {
		this.otp = otp;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public void setTsExpiredOTP(long tsExpiredOTP) {
		this.tsExpiredOTP = tsExpiredOTP;
	}
	
	public String toJSON(){
		return gson.toJson(this);
	}
}
