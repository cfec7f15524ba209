/*
 * Defines the SQLite table of RGB palette entries linked to a PNG row by (aaid, seq), and reads
 * each column from a Cursor.
 */
package com.alnolia.dorvelix.authenticator.common.auth.db;

import android.database.Cursor;

public class PalletteDAO {
	public static final String Table_Name = "pallettetbl";
	public static final String Col_AAID = "aaid";
	public static final String Col_Seq = "seq";
	public static final String Col_R = "r";
	public static final String Col_G = "g";
	public static final String Col_B = "b";
	
	public static String getCreateStatement(){
        // With no primary key, one (aaid, seq) can hold many entries, and no column orders them.
        // Deleting the matching pngtbl row removes them when foreign-key enforcement is on.
        String sql = "CREATE TABLE " + Table_Name + " ( " +
		 			 "aaid BLOB(9) NOT NULL, " +
		 			 "seq INTEGER NOT NULL, " +
		 			 "r SHORT NOT NULL, " +
		 			 "g SHORT NOT NULL, " +
		 			 "b SHORT NOT NULL, " +
		 			 "CONSTRAINT aaid_seq_foreignkey FOREIGN KEY(aaid, seq) REFERENCES pngtbl(aaid, seq) ON DELETE CASCADE" +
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
	
	public static int getSeq(Cursor c){
			return c.getInt(c.getColumnIndex(Col_Seq));
	}

	/**
	 * Channels are stored in SHORT columns and read with getShort, so values from 0 to 255 fit
	 * without losing their sign.
	 */
	public static short getR(Cursor c){
			return c.getShort(c.getColumnIndex(Col_R));
	}
	
	public static short getG(Cursor c){
			return c.getShort(c.getColumnIndex(Col_G));
	}
	
	public static short getB(Cursor c){
			return c.getShort(c.getColumnIndex(Col_B));
	}
}
