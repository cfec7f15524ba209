/*
 * Shared constants for the FIDO request flow: activity request codes, a key name, the ways to
 * reach a FIDO client, and the package name of the dedicated client.
 */
package com.alnolia.biotp.fido.message;

public class OTPConstants {

	/**
	 * The activity request codes 176 to 179 come back in onActivityResult; REG_REQUEST_CODE also
	 * makes the response carry device context.
	 */
	public static final int REG_REQUEST_CODE = 176;
	public static final int AUTH_REQUEST_CODE = 177;
	public static final int DEREG_REQUEST_CODE = 178;
	public static final int AUTH_FIN_CODE = 179;

	public static final String ID_OTP_PUB_KEY = "OTP_PUB_KEY";

	/**
	 * The CALL_FIDO_* values choose how SendFidoClient finds and starts the client: a plain
	 * intent, the BIOTP_FIDO_CLIENT package, a chooser, or this app's own package.
	 */
	public static final int CALL_FIDO_DEFAULT 	= 0;
	public static final int CALL_FIDO_BIOTP 	= 1;
	public static final int CALL_FIDO_CHOOSE 	= 2;
	public static final int CALL_FIDO_BIOTP_INAPP 	= 3;
	
	
	public static final String BIOTP_FIDO_CLIENT = "com.alnolia.fido.fidoclient";
	
	
}
