/*
 * Defines the SQLite table that holds attestation certificates for each authenticator, and reads
 * its columns back from a Cursor.
 */
package com.alnolia.dorvelix.authenticator.common.auth.db;

import android.database.Cursor;

public class AttestationCertDAO {
	public static final String Table_Name = "certtble";
	public static final String Col_AAID = "aaid";
	public static final String Col_Seq = "seq";
	public static final String Col_Cert = "cert";
		
	public static String getCreateStatement(){
        // The (aaid, seq) key lets one authenticator keep several certificates ordered by seq, and
        // these rows go with their authenticatortbl row when SQLite foreign-key enforcement is on.
        String sql = "CREATE TABLE " + Table_Name + " ( " +
   			 "aaid BLOB(9) NOT NULL CONSTRAINT aaid_foreignkey REFERENCES authenticatortbl(aaid) ON DELETE CASCADE," +
   			 "seq INTEGER NOT NULL, " +
   			 "cert BLOB NOT NULL, "+
   			 "CONSTRAINT sqlite_autoindex_certtbl_1 PRIMARY KEY (aaid, seq));";
        return sql;
	}
	public static String getDropTableStatement(){
        String sql="DROP TABLE IF EXISTS " + Table_Name;
        return sql;
	}
	
	public static byte[] getAAID(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_AAID));
	}
	public static int getSeq(Cursor c){
		return c.getInt(c.getColumnIndex(Col_Seq));
	}
	public static byte[] getCert(Cursor c){
		return c.getBlob(c.getColumnIndex(Col_Cert));
	}
}
