package com.ellazo.android.library.kwotp.data;

/**
 * Result of a KW OTP call: a KWConstants code and its message (or, on success of a request
 * message, the Base64 UAF message).
 */
public class KWResult {

	private String resultCode;
	private String resultMsg;

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
