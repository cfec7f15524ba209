/*
 * Defines the SQLite table of registered keys for each authenticator, keyed by AAID and key ID,
 * with an optional key-handle access token and a signature counter, and reads those columns from a
 * Cursor.
 */
package com.alnolia.dorvelix.authenticator.common.auth.db;

import android.database.Cursor;

public class KeyInfoDAO {
	public static final String Table_Name = "keyinfotbl";
	public static final String Col_AAID = "aaid";
	public static final String Col_KeyId = "keyid";
	public static final String Col_KHAccessToken = "khaccesstoken";
	public static final String Col_SignCounter = "signcounter";

	
	public static String getCreateStatement(){
		// The (aaid, keyid) key gives each key one sign counter per authenticator. khaccesstoken
		// is the only nullable column, and rows are removed with their authenticatortbl row under
		// cascading deletes.
		String sql = "CREATE TABLE " + Table_Name + " ( " +
			"aaid BLOB(9) NOT NULL CONSTRAINT aaid_foreignkey REFERENCES authenticatortbl(aaid) ON DELETE CASCADE," +
		 	"keyid BLOB NOT NULL, " +
		 	"khaccesstoken BLOB, " +
		 	"signcounter INTEGER NOT NULL, " + 
		 	"CONSTRAINT sqlite_autoindex_signcountertbl_1 PRIMARY KEY (aaid, keyid)" +
		 				 ");";
		    return sql;
	}
	
	public static String getDropTableStatement(){
	        String sql="DROP TABLE IF EXISTS " + Table_Name;
	        return sql;
	}
	
	public static byte[] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	public static byte[] getKeyId(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_KeyId));
	}
	public static byte[] getKHAccessToken(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_KHAccessToken));
	}
	public static int getSignCounter(Cursor c){
		return c.getInt(c.getColumnIndex(Col_SignCounter));
	}
}
