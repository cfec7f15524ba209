/*
 * Splits a key buffer into two 10-byte keys and a challenge, which clear later wipes.
 */
package com.alnolia.biotp.otp.data;

import com.alnolia.biotp.util.OTPUtil;

public class OTPKeyData {
	
	private byte[] otpKeyA = null;
	private byte[] otpKeyB = null;
	private byte[] keyData;
	private byte[] otpChallenge = null;
	
	public OTPKeyData(byte[] keyData) {
		this.keyData = keyData;
	}
	
	public void clear(){
		OTPUtil.resetByteArray(otpKeyA, otpKeyB, otpChallenge);
		// resetByteArray cannot null these fields, so they are nulled here; keyData is kept.
		otpKeyA = otpKeyB = otpChallenge = null;
	}

	public byte[] getOtpChallenge() {
		return otpChallenge;
	}

	public byte[] getOtpKeyA() {
		return otpKeyA;
	}

	public byte[] getOtpKeyB() {
		return otpKeyB;
	}
	
	/**
	 * With fewer than 20 bytes the challenge size is negative and allocation throws; 28 bytes give
	 * an 8-byte challenge.
	 */
	public void setData(){
		if(keyData != null){
			otpKeyA = new byte[10];
			otpKeyB = new byte[10];
			otpChallenge = new byte[keyData.length - 20];
			System.arraycopy(this.keyData, 0, otpKeyA, 0, 10);
			System.arraycopy(this.keyData, 10, otpKeyB, 0, 10);
			System.arraycopy(this.keyData, 20, otpChallenge, 0, otpChallenge.length);
		}
	}
}
