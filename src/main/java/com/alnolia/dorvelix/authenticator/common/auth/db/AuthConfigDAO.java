/*
 * Defines a configuration table for user verification, token lifetime, a hashed passcode and token
 * state. It builds the SQL to create, seed and drop that table, and reads each column from a
 * Cursor.
 */
package com.alnolia.dorvelix.authenticator.common.auth.db;

import android.database.Cursor;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;

public class AuthConfigDAO {
	public static final String Table_Name = "configtble";
	public static final String Col_UserVerify = "userverify";
	public static final String Col_TokenLifeTime = "tokenlifetime";
	public static final String Col_PassCode = "passcode";
	public static final String Col_TokenCreationTime = "tokencreationtime";
	public static final String Col_TokenValue = "tokenvalue";
	
	public static String getCreateStatement(){
        // The table has no key, so running the default insert twice leaves two configuration rows.
        String sql = "CREATE TABLE " + Table_Name + " (" +
   			 		 "userverify INTEGER, " +
   			 		 "tokenlifetime INTEGER, " +
   			 		 "passcode BLOB, " +
   			 		 "tokencreationtime INTEGER, " +
   			 		 "tokenvalue BLOB" +
					 ");";
        return sql;
	}
	public static String getInsertDefaultConfig(){
        // Only userverify, tokenlifetime and passcode are given, so tokencreationtime and
        // tokenvalue start as NULL.
        String sql = "INSERT INTO " + Table_Name 
        		+ " (userverify, tokenlifetime, passcode) VALUES (1, 0, x'";
        byte[] passcode = null;
        String passcode_str = "";
        try {
            // The passcode is stored as the SHA-256 digest of "1234", written out as a hex blob
            // literal. If hashing throws, the method returns null instead of SQL, so callers must
            // check the result before executing it.
            passcode = CryptoHelper.hashWithSHA256("1234".getBytes());
            passcode_str = ByteHelper.byteArrayToHexString(passcode);
        } catch (AuthException e) {
            return null;
        }

        sql += passcode_str + "');";
        return sql;
	}
	public static String getDropTableStatement(){
        String sql="DROP TABLE IF EXISTS " + Table_Name;
        return sql;
	}	

	public static int getUserVerify(Cursor c){
		return c.getInt(c.getColumnIndex(Col_UserVerify));
	}
	public static int getTokenLifeTime(Cursor c){
		return c.getInt(c.getColumnIndex(Col_TokenLifeTime));
	}
	public static byte[] getPassCode(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_PassCode));
	}
	public static long getTokenCreationTime(Cursor c){
		return c.getLong(c.getColumnIndex(Col_TokenCreationTime));
	}
	public static byte[] getTokenValue(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_TokenValue));
	}
}
