/*
 * An exception that stores only an integer code and builds its message from that code on demand,
 * naming the view id and view type that were not found.
 */
package com.alnolia.dorvelix.lib_fingerauth;

public class FingerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only in the constructor; the exception keeps no message text or cause of its own.
	 */
	private int errorCode;

	public final static int FingerIconError = 1;
	public final static int FingerStatusMessageError = 2;
	public final static int FingerDescriptionMessageError = 3;
	public final static int FingerBackButtonError = 4;
	public final static int FingerSkipButtonError = 5;


	public FingerException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	@Override
	public String getMessage() {
		String message = null;
		
		switch (errorCode) {
		case FingerIconError:
			message = "@+id/fingerprint_icon(ImageView) not found";
			break;
			
		case FingerStatusMessageError:
			message = "@+id/fingerprint_status(TextView) not found";
			break;
			
		case FingerDescriptionMessageError:
			message = "@+id/fingerprint_desc(TextView) not found";
			break;
			
		case FingerBackButtonError:
			message = "@+id/btn_back(Button) not found";
			break;
			
		case FingerSkipButtonError:
			message = "@+id/btn_skip(Button) not found";
			break;
		// Codes outside 1 to 5, such as 0 or 6, get this generic text, so getMessage never returns
		// null.
		default:
			message = "Not Defined Error";
			break;
		}
		
		return message;
	}
	
	
}
