/*
 * Derives a hex device identifier from the SIM serial and device ID, and maps a key's table entry
 * to a resource-style label by its character class. getKeyLabel reads the static key maps of
 * TransKeyActivity and decodes each entry with CipherBase.DEC_WORD before choosing a prefix from
 * labelPrefixes.
 */
package com.quarira.transkey;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quarira.transkey.crypto.SecurityProvider;
import com.quarira.transkey.pbkdf.PBKDF;
import com.quarira.transkey.sha.SSCrypto_SeedCBC;

public class ITranskeyCommon {

	static String[] labelPrefixes = new String[]{
		PBKDF.decodeString(""),
		SecurityProvider.decode(""),
		PBKDF.decodeString(""),
		SecurityProvider.decode(""),
		PBKDF.decodeString("")
	};

	public static String getDeviceHash(Context baseContext)
	{
		TelephonyManager telMgr = (TelephonyManager)baseContext.getSystemService(SecurityProvider.decode(""));
		String simSerial = telMgr.getSimSerialNumber();
		String imei = telMgr.getDeviceId();
		// A missing SIM serial or device ID yields an empty string, not a partial hash.
		if( simSerial == null ) return "";
		if( imei == null ) return "";
		byte[] result = new byte[20];
		// Buffers are at least 20 bytes, so a shorter value is zero-padded; the combine step below
		// is given a length of 20.
		byte[] simbuf = new byte[simSerial.length()<20? 20:simSerial.length()];
		byte[] imeibuf = new byte[imei.length()<20? 20:imei.length()];
		System.arraycopy(simSerial.getBytes(), 0, simbuf, 0, simSerial.length());
		System.arraycopy(imei.getBytes(), 0, imeibuf, 0, imei.length());
		SSCrypto_SeedCBC.SEEDXor(result, simbuf, imeibuf, 20);

		return CipherBase.asHexString(result);
	}

	static String cachedValue = "";
	public static String getKeyLabel(int type, int index)
	{
		if( index == -4 ) return SecurityProvider.decode("");

		int tch = 0;
		// Only types 4 to 9 pick a map; any other type leaves tch at 0, and an index outside the
		// chosen map throws.
		switch( type ){
			case 4: 
				tch = TransKeyActivity.keyMap4[index];
				break;
			case 5:
				tch = TransKeyActivity.keyMap5[index];
				break;
			case 6: 
				tch = TransKeyActivity.keyMap6[index];
				break;
			case 7: 
				tch = TransKeyActivity.keyMap7[index];
				break;
			case 8: 
				tch = TransKeyActivity.keyMap8[index];
				break;
			case 9: 
				tch = TransKeyActivity.keyMap9[index];
				break;
		}
		
		char ch = (char)CipherBase.DEC_WORD(tch);

		if( Character.isLowerCase(ch) ){
			StringBuilder sb = new StringBuilder( labelPrefixes[0] );
			sb.append( (ch-'a') );
			return (sb.toString());
		} else if( Character.isUpperCase(ch) ){
			StringBuilder sb = new StringBuilder( labelPrefixes[1] );
			sb.append( (ch-'A') );
			return (sb.toString());
		} else if( Character.isDigit(ch) ){
			StringBuilder sb = new StringBuilder( labelPrefixes[2] );
			// Digits are labelled by key position, not by digit value.
			sb.append( index );
			return (sb.toString());
		} else if( Character.isSpace(ch)){
			return PBKDF.decodeString("");
		}

		if( index >= 10 && index < 21 ){
			StringBuilder sb = new StringBuilder( labelPrefixes[2] );
			sb.append( index );
			return (sb.toString());
		}

		// Indexes from 21 up are shifted down by 11, so index 23 gets labelPrefixes[3] plus 12.
		if( index >= 21 )index = index-11;
			
		StringBuilder sb2 = new StringBuilder( labelPrefixes[3] );
		sb2.append( index );
		return (sb2.toString());
	}
}
