/*
 * Binds a username and a challenge with an HMAC-SHA256 under a key the caller supplies:
 * generateHMAC produces the tag, and verifyHMAC recomputes it from the same fields and compares
 * the two.
 */
package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.auth.crypto.CryptoHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * ServerData is an object to help generation of HMAC string from username and challenge.
 */
public class ServerData {
	
	String userName;
	String challenge;
	
	public ServerData(String username, String challenge){
		this.userName = username;
		this.challenge = challenge;
	}
	
	public String generateHMAC(String key){
		// A null username or challenge is concatenated as the text "null" rather than failing; the
		// result is null if the HMAC call throws.
		String concatenation = new StringBuilder(String.valueOf(userName)).append(challenge).toString();
		String hmacStr = null;
		try {
			hmacStr = CryptoHelper.hmacWithSHA256(concatenation, key);
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return hmacStr;
	}
	
	public boolean verifyHMAC(String hmacStr, String key){
		String concatenation = new StringBuilder(String.valueOf(userName)).append(challenge).toString();
		String localHmacStr = null;
		try {
			localHmacStr = CryptoHelper.hmacWithSHA256(concatenation, key);
		} catch (AuthException e) {
			e.printStackTrace();
		}
		// MessageDigest.isEqual compares the full byte arrays without stopping early; a null on
		// either side, including a failed recompute, gives false.
		if(localHmacStr != null && hmacStr != null
				&& MessageDigest.isEqual(localHmacStr.getBytes(StandardCharsets.UTF_8), hmacStr.getBytes(StandardCharsets.UTF_8)))
			return true;
		else
			return false;
	}
	
	public void setChallenge(String challenge){
		this.challenge = challenge;
	}
	
	public void setUserName(String userName){
		this.userName = userName;
	}
}
