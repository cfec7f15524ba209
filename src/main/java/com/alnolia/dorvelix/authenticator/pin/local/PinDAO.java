package com.alnolia.dorvelix.authenticator.pin.local;

/**
 * The PIN table pintbl: one row per user with its key ID, the wrapped PIN value, the fail count
 * with the key that guards it, and the chosen verification type.
 */
public class PinDAO {
	public static final String Table_Name = "pintbl";

	public static String getCreateStatement() {
		return "CREATE TABLE " + Table_Name + " ( " +
				"USER TEXT NOT NULL, " +
				"KEYID TEXT, " +
				"VALUE TEXT, " +
				"COUNT TEXT, " +
				"KEY TEXT, " +
				"AUTHTYPE TEXT);";
	}
}
