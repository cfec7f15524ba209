/*
 * Defines the SQLite table of PNG image header fields for each authenticator, one row per (aaid,
 * seq), and reads each field from a Cursor. pallettetbl refers to these rows by the same pair.
 */
package com.alnolia.dorvelix.authenticator.common.auth.db;

import android.database.Cursor;

public class PNGDAO {
	public static final String Table_Name = "pngtbl";
	public static final String Col_AAID = "aaid";
	public static final String Col_Seq = "seq";
	public static final String Col_Width = "width";
	public static final String Col_Height = "height";
	public static final String Col_BitDepth = "bitdepth";
	public static final String Col_ColorType = "colortype";
	public static final String Col_Compression = "compression";
	public static final String Col_Filter = "filter";
	public static final String Col_Interlace = "interlace";
	
	public static String getCreateStatement(){
	         // Width and height are INTEGER columns read as int, while bit depth, color type,
	         // compression, filter and interlace are one-byte blobs. SQLite does not enforce the
	         // BLOB(1) length, so the getters rely on writers storing at least one byte.
	         String sql = "CREATE TABLE " + Table_Name + " ( " +
		 			 "aaid BLOB(9) NOT NULL CONSTRAINT aaid_foreignkey REFERENCES authenticatortbl(aaid) ON DELETE CASCADE," +
		 			 "seq INTEGER NOT NULL, " +
		 			 "width INTEGER NOT NULL, " +
		 			 "height INTEGER NOT NULL, " +
		 			 "bitdepth BLOB(1) NOT NULL, " +
		 			 "colortype BLOB(1) NOT NULL, " +
		 			 "compression BLOB(1) NOT NULL, " +
		 			 "filter BLOB(1) NOT NULL, " +
		 			 "interlace BLOB(1) NOT NULL, " +
		 			 "CONSTRAINT sqlite_autoindex_pngtbl_1 PRIMARY KEY (aaid, seq)" +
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
	public static int getWidth(Cursor c){
			return c.getInt(c.getColumnIndex(Col_Width));
	}
	public static int getHeight(Cursor c){
			return c.getInt(c.getColumnIndex(Col_Height));
	}
	/**
	 * Returns the first byte of the blob, so a bit depth stored as x'08' comes back as 8; an empty
	 * blob makes the index throw ArrayIndexOutOfBoundsException.
	 */
	public static byte getBitDepth(Cursor c){
			return c.getBlob(c.getColumnIndex(Col_BitDepth))[0];
	}
	public static byte getColorType(Cursor c){
			return c.getBlob(c.getColumnIndex(Col_ColorType))[0];
	}
	public static byte getCompression(Cursor c){
			return c.getBlob(c.getColumnIndex(Col_Compression))[0];
	}
	public static byte getFilter(Cursor c){
			return c.getBlob(c.getColumnIndex(Col_Filter))[0];
	}
	public static byte getInterlace(Cursor c){
			return c.getBlob(c.getColumnIndex(Col_Interlace))[0];
	}	
}
