/*
 * Pairs a result code with a description, and defines the codes used across the RP layer: 161 for
 * success, 224 to 229 for RP-side failures, and 233 for unknown errors.
 */
package com.alnolia.biotp.fido.message;

public class RPResult {
	public static final int SUCCESS = 161;

	// RP Code
	public static final int ERROR_CHECK_STEP_API = 224;
	public static final int ERROR_INVAILD_PARAMETER = 225;
	public static final int ERROR_HTTP_EXCEPTION = 226;
	public static final int ERROR_NOT_MATCH_FIDO_CLIENT = 227;
	public static final int ERROR_AUTHENTICATION_FAIL_SERVER = 228;
	public static final int ERROR_STATUSCODE = 229;
	// Server Code

	public static final int ERROR_UNKONW = 233;
	
	/**
	 * May also hold codes passed straight through from the FIDO client or from an activity's
	 * errorCode extra, not only the constants above.
	 */
	private int mResultCode;
	private String mDescription;

	public RPResult(int resultCode, String description) {
		mResultCode = resultCode;
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getErrorCode() {
		return mResultCode;
	}
}
