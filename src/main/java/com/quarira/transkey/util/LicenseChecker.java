/*
 * Decides once, during construction, whether the app is licensed and which features it grants,
 * then answers feature queries from that stored result. verifyLicense stops early when
 * isSuspiciousEnvironment finds a listed package name. Otherwise RSLicenseChecker checks a file
 * under licensePath, then a second path if that fails, and confirms with doubleCheckLicense. It
 * then sums the values of LicenseFeatures whose labels appear in the license options into
 * featureFlags.
 */
package com.quarira.transkey.util;

import android.content.Context;

import com.dalleria.license.RSLicenseChecker;
import com.quarira.transkey.pbkdf.PBKDF;

public class LicenseChecker {
	
	private final String TAG = this.getClass().getSimpleName();
	
	private final String licensePath;
	private final Context context;
	/**
	 * Negative means failure: -1 after a failed double check, ERROR_STATUS after a failed feature
	 * check; stays 0 if verification stops early.
	 */
	private int status;	
	private final String[] suspiciousPackages = {
			decodeString(""),
			PBKDF.decodeString(""),
			decodeString(""),
			PBKDF.decodeString(""),
			decodeString(""),
			PBKDF.decodeString(""),
			decodeString(""),
			PBKDF.decodeString(""),
			decodeString(""),
			PBKDF.decodeString(""),
			decodeString(""),
			PBKDF.decodeString(""),
			decodeString("")
	};
	
	private int featureFlags;
	
	private void verifyLicense() {
		
		boolean suspiciousEnviroment = isSuspiciousEnvironment();
		Logger2.logInfo(TAG, 
				new StringBuilder().insert(0,decodeString("")).append(suspiciousEnviroment)
				.toString());
		
		if (!suspiciousEnviroment) {
			Logger2.logInfo(TAG, 
					new StringBuilder().insert(0,PBKDF.decodeString("")).append(licensePath)
					.toString());
			
			RSLicenseChecker licenseChecker = RSLicenseChecker.getInstance(context);			
			status = licenseChecker.checkLicenseFile(
					new StringBuilder().insert(0,licensePath).append(decodeString("")).toString());
			
			Logger2.logInfo(TAG, 
					new StringBuilder().insert(0,PBKDF.decodeString("")).append(status).toString());			
		
			// The second path is checked only when the first result is negative, and its result
			// replaces status.
			if (status >= 0 || (status = licenseChecker.checkLicenseFile(decodeString(""))) >= 0) {
				
				boolean licenseResult = licenseChecker.doubleCheckLicense();
				Logger2.logInfo(TAG, 
						new StringBuilder().insert(0,PBKDF.decodeString("")).append(licenseResult)
						.toString());			
				
				if (licenseResult) {
					
					String schema_Options = licenseChecker.getSchema_Options();
					Logger2.logInfo(TAG, 
							new StringBuilder().insert(0,decodeString("")).append(schema_Options).toString());			
					
					if (schema_Options != null) {
						for (String label: schema_Options.split(PBKDF.decodeString(""))) {
							for (LicenseFeature licenseFeature: LicenseFeature.values()) {
								if (label.equals(licenseFeature.getLabel())) {
									featureFlags += licenseFeature.getValue();
								}
							}
						}
					}
					
					Logger2.logInfo(TAG, 
							new StringBuilder().insert(0,decodeString("")).append(featureFlags)
							.toString());					
					
				} else {
					
					status = -1;
					
				}
			}
		}
	}	
	
	public LicenseChecker(Context context, String licensePath) {
		
		this.licensePath = licensePath;
		this.context = context;
		status = 0;
		
		featureFlags = 0;
		
		verifyLicense();		
		
	}

	public int getStatus() {
		return status;
	}

	private final static int ERROR_STATUS = -1000;
	
	public int checkFeature(LicenseFeature licenseFeature) {

		// A null feature or a failed status returns status unchanged; checkAllFeatures relies on
		// this.
		if (licenseFeature == null || status < 0) {
			
			return status;
			
		} else {
								
			// All bits of the value must be in featureFlags: PATTERN (1) with flags 0 gives 1 & 0
			// = 0, so status becomes -1000 for this and every later call.
			if (licenseFeature.getValue() != (licenseFeature.getValue() & featureFlags)) {
				
				status = ERROR_STATUS;
				
			}
			
			Logger2.logInfo(TAG, 
					new StringBuilder().insert(0,PBKDF.decodeString("")).append(status).toString());			
			
			return status;
			
		}	
		
	}
	
	public int checkAllFeatures() {
		
		return checkFeature(null);
		
	}	
	
	public boolean isSuspiciousEnvironment() {
		
		// Exact match on the app's package name first, then a substring match on each current
		// stack frame; empty entries are skipped in both loops.
		for (String s: suspiciousPackages) {
			if (!s.isEmpty() && context.getPackageName().equals(s)) {
				return true;
			}
		}		
		
		for (StackTraceElement s: new Exception().getStackTrace()) {
			for (String ss: suspiciousPackages) {
				if (!ss.isEmpty() && s.toString().contains(ss)) {
					return true;
				}
			}
		}
		
		return false;
		
	}

	protected final static String EMPTY = "";
	
	/**
	 * XORs from the end backward, alternating 0x48 and 0x44: for three characters, positions 2 and
	 * 0 use 0x48 and position 1 uses 0x44. Applying it twice gives back the input.
	 */
	public static String decodeString(Object inputString) {
		
		String curString = (String) inputString;
		int size = curString.length();
		char[] outputString = new char[size];
		
		for (int i = size-1; i >= 0; i--) {
			outputString[i] = (char) (curString.charAt(i) ^ 0x48);
			if (--i >= 0) {
				outputString[i] = (char) (curString.charAt(i) ^ 0x44);
			} else {
				break;
			}
		}
		
		return new String(outputString);
		
	}		
	
}
