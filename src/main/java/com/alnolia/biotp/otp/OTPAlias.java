/*
 * Holds the current BIOTP key name, random challenge and user name in one process-wide instance,
 * created lazily with double-checked locking on a volatile field.
 */
package com.alnolia.biotp.otp;

/**
 * 1. BIOTP ALIAS 클래스<br />
 * 2. BioTp Key에 Alias , RandChallenge, userName 관리
 * **/
public class OTPAlias {
	private static volatile OTPAlias sInstance = null;
	
	public static OTPAlias getInstance() {
	    if (sInstance == null) {
	        synchronized (OTPAlias.class) {
	            if (sInstance == null) sInstance = new OTPAlias();
	        }
	    }
	    return sInstance;
	}
	/**
	 * Replaces the shared instance outright; passing null lets getInstance create a fresh one.
	 */
	public static void setsInstance(OTPAlias sInstance) {
	    OTPAlias.sInstance = sInstance;
	}
	/**
	 * Resets the three fields but keeps the instance; does nothing if none was created yet.
	 */
	public static void clear() {
	    if (sInstance != null) {
	    	sInstance.keyName = null;
	    	sInstance.randChallenge = null; 
	        sInstance.userName =null;
	    }
	}
    /**
     * keyName 관련 변수 
     */
	private String keyName = null;
	public String getKeyName() {
        return keyName;
    }
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }
    
    /**
     *  randChallenge 관련 변수
     */
    private byte[] randChallenge = null;
    /**
     * The array itself is returned and stored, not copied.
     */
    public byte[] getRandChallenge() {
        return randChallenge;
    }
    public void setRandChallenge(byte[] randChallenge) {
        this.randChallenge = randChallenge;
    }
    
    /**
     *  userName 관련 변수
     */
    private String userName = null;
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }
	
}
