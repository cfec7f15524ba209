/*
 * Declares the SQLite schema for one row per authenticator, keyed by AAID, holding its wrap key,
 * registration counter, optional attestation key and metadata codes, and reads each column back
 * from a Cursor. The certificate, key-info and PNG tables reference aaid here and are deleted with
 * it when foreign-key enforcement is on.
 */
package com.alnolia.dorvelix.authenticator.common.auth.db;

import android.database.Cursor;

public class AuthenticatorDAO {
	public static final String Table_Name = "authenticatortbl";

	public static final String Col_AAID = "aaid";
	public static final String Col_AttestPrivkey = "attestprivkey";
	public static final String Col_WrapKey = "wrapkey";
	public static final String Col_RegCounter = "regcounter";
	public static final String Col_AuthenticatorIndex = "authenticatorindex";
	public static final String Col_AuthenticatorVersion = "authenticatorversion";
	public static final String Col_AuthenticatorType = "authenticatortype";
	public static final String Col_MaxKeyHandles = "maxkeyhandles";
	public static final String Col_UserVerification = "userverification";
	public static final String Col_KeyProtection = "keyprotection";
	public static final String Col_MatcherProtection = "matcherprotection";
	public static final String Col_TCDisplay = "tcdisplay";
	public static final String Col_AuthenticationAlg = "authenticationalg";
	public static final String Col_PublicKeyAlg = "publickeyalg";
	public static final String Col_ContentType = "contenttype";
	public static final String Col_AttestationFull = "attestfull";
	public static final String Col_AttestationSurrogate = "attestsurrogate";
	
	public static String getCreateStatement(){
		 // SQLite does not enforce the length in BLOB(9) or BLOB(1), so sizes depend on the
		 // writer; the declared type SHORT gives NUMERIC affinity, which keeps these small codes
		 // as integers.
		 String sql = "CREATE TABLE " + Table_Name + " ( " +
		 			 "aaid BLOB(9) NOT NULL, " +
		 			 "attestprivkey BLOB, " +
		 			 "wrapkey BLOB NOT NULL, " +
		 			 "regcounter INTEGER NOT NULL, " +
		 			 "authenticatorindex BLOB(1), " +
		 			 "authenticatorversion SHORT NOT NULL, " +
		 			 "authenticatortype SHORT NOT NULL, " +
		 			 "maxkeyhandles BLOB(1) NOT NULL, " +
		 			 "userverification INTEGER NOT NULL, " +
		 			 "keyprotection SHORT NOT NULL, " +
		 			 "matcherprotection SHORT NOT NULL, " +
		 			 "tcdisplay SHORT NOT NULL, " +
		 			 "authenticationalg SHORT NOT NULL, " +
		 			 "publickeyalg SHORT NOT NULL, " +
		 			 "contenttype BLOB NOT NULL, " +
		 			 "attestfull INTEGER NOT NULL DEFAULT 0, " + // boolean값
		 			 "attestsurrogate INTEGER NOT NULL DEFAULT 0, " + // boolean값 (Attestation Basic Surrogate의 경우)
		 			 "CONSTRAINT sqlite_autoindex_authenticatortbl_1 PRIMARY KEY (aaid));";
        return sql;
	}
	public static String getDropTableStatement(){
        String sql="DROP TABLE IF EXISTS " + Table_Name;
        return sql;
	}	

	/**
	 * getColumnIndex returns -1 when the cursor lacks the column, and that makes the following
	 * getter fail, so queries feeding these readers must select the columns under these names.
	 */
	public static byte[] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	/**
	 * attestprivkey is nullable in the schema, unlike wrapkey, so a row may carry no attestation
	 * key.
	 */
	public static byte[] getAttestPrivKey(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AttestPrivkey));
	}
	public static byte[] getWrapKey(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_WrapKey));
	}
	/**
	 * regcounter is read as a 32-bit int.
	 */
	public static int getRegCounter(Cursor c){
		return c.getInt(c.getColumnIndex(Col_RegCounter));
	}
	/**
	 * authenticatorindex is stored as a one-byte blob and returned as its first byte. The column
	 * is nullable, so the row must hold a non-empty value before this is called.
	 */
	public static byte getAuthenticatorIndex(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AuthenticatorIndex))[0];
	}
	public static short getAuthenticatorVersion(Cursor c){
		return c.getShort(c.getColumnIndex(Col_AuthenticatorVersion));
	}
	public static short getAuthenticatorType(Cursor c){
		return c.getShort(c.getColumnIndex(Col_AuthenticatorType));
	}
	/**
	 * maxkeyhandles is also a one-byte blob read through index 0; a zero-length blob makes that
	 * index throw ArrayIndexOutOfBoundsException.
	 */
	public static byte getMaxKeyHandles(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_MaxKeyHandles))[0];
	}
	public static int getUserVerification(Cursor c){
		return c.getInt(c.getColumnIndex(Col_UserVerification));
	}
	public static short getKeyProtection(Cursor c){
		return c.getShort(c.getColumnIndex(Col_KeyProtection));
	}
	public static short getMatcherProtection(Cursor c){
		return c.getShort(c.getColumnIndex(Col_MatcherProtection));
	}
	public static short getTCDisplay(Cursor c){
		return c.getShort(c.getColumnIndex(Col_TCDisplay));
	}
	public static short getAuthenticationAlg(Cursor c){
		return c.getShort(c.getColumnIndex(Col_AuthenticationAlg));
	}
	public static short getPublicKeyAlg(Cursor c){
		return c.getShort(c.getColumnIndex(Col_PublicKeyAlg));
	}
	public static byte[] getContentType(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_ContentType));
	}			
	/**
	 * attestfull and attestsurrogate are flags kept as integers that default to 0 when an insert
	 * omits them, and they are returned as the stored int rather than a boolean.
	 */
	public static int getAttestationFull(Cursor c){
		return c.getInt(c.getColumnIndex(Col_AttestationFull));
	}		
	public static int getAttestationSurrogate(Cursor c){
		return c.getInt(c.getColumnIndex(Col_AttestationSurrogate));
	}		
}
