/*
 * Keeps the ASM's state in one SQLite database behind a single shared helper: a one-row token
 * table, one row per offered authenticator holding its JSON, and one row per registration.
 * getInstance builds the helper once, and the constructor opens the writable database at once, so
 * the first call creates the tables and the ASM token. Callers that need several writes to stand
 * or fall together call beginTransaction, setTransactionSuccessful and endTransaction in that
 * order around them. Lookups return null rather than empty arrays when nothing matches.
 */
package com.alnolia.dorvelix.authenticator.common.asm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * The ASM's database: its own token and the user verification token, the authenticators it
 * offers (one JSON row each, by AAID and index) and the registrations it made.
 */
public class ASMDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "asm.db";
	private static final int DB_VERSION = 1;
	private static ASMDBHelper dbHelper = null;
	private static final Gson gson = new Gson();
	private final SQLiteDatabase m_db;

	/**
	 * Holds the application context, so the singleton keeps no Activity alive.
	 */
	public static synchronized ASMDBHelper getInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new ASMDBHelper(context.getApplicationContext());
		}
		return dbHelper;
	}

	public static String getDBName() {
		return DB_NAME;
	}

	private ASMDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening here runs onCreate on first use, so every later method can rely on the tables
		// and the token row existing.
		m_db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tokentbl (id INTEGER PRIMARY KEY, asmtoken BLOB NOT NULL, uvtoken BLOB)");
		db.execSQL("CREATE TABLE authenticatortbl (aaid TEXT PRIMARY KEY, authenticatorindex INTEGER NOT NULL, info TEXT NOT NULL)");
		db.execSQL("CREATE TABLE registertbl (aaid TEXT NOT NULL, appid TEXT NOT NULL, callerid TEXT, personaid TEXT, "
				+ "keyid TEXT NOT NULL, keyhandle TEXT NOT NULL, timestamp INTEGER)");
		// The ASM token is 32 random bytes made once, when the database is created, and kept in
		// row id 1, the only row getToken and updateUVToken address; uvtoken stays null until
		// updateUVToken sets it.
		byte[] asmToken = new byte[32];
		new SecureRandom().nextBytes(asmToken);
		ContentValues cv = new ContentValues();
		cv.put("id", 1);
		cv.put("asmtoken", asmToken);
		db.insert("tokentbl", null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void beginTransaction() {
		m_db.beginTransaction();
	}

	/**
	 * Any exception here and in endTransaction is printed and dropped, so callers get no sign that
	 * it failed.
	 */
	public void setTransactionSuccessful() {
		try {
			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void endTransaction() {
		try {
			m_db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte[] getToken(String column) {
		try (Cursor c = m_db.query("tokentbl", new String[]{column}, "id = 1", null, null, null, null)) {
			return c.moveToFirst() ? c.getBlob(0) : null;
		}
	}

	public byte[] getASMToken() {
		return getToken("asmtoken");
	}

	public byte[] getUVToken() {
		return getToken("uvtoken");
	}

	public boolean updateUVToken(byte[] uvToken) {
		ContentValues cv = new ContentValues();
		cv.put("uvtoken", uvToken);
		// True only when exactly the one token row was changed.
		return m_db.update("tokentbl", cv, "id = 1", null) == 1;
	}

	public boolean insertAuthenticator(ASMAuthenticator authenticator) {
		ContentValues cv = new ContentValues();
		cv.put("aaid", authenticator.getAAID());
		cv.put("authenticatorindex", authenticator.getAuthenticatorIndex());
		// The whole object goes in as JSON; CONFLICT_REPLACE removes an existing row with the same
		// AAID and inserts this one instead of failing.
		cv.put("info", gson.toJson(authenticator));
		return m_db.insertWithOnConflict("authenticatortbl", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	public boolean deleteAuthenticator(String aaid) {
		// Registrations go first so none remain for a removed authenticator; the result reports
		// only whether an authenticator row was deleted, and the two deletes are separate
		// statements unless the caller opened a transaction.
		m_db.delete("registertbl", "aaid = ?", new String[]{aaid});
		return m_db.delete("authenticatortbl", "aaid = ?", new String[]{aaid}) > 0;
	}

	/**
	 * Null when the ASM offers no authenticator.
	 */
	public ASMAuthenticator[] getAllAuthenticators() {
		ArrayList<ASMAuthenticator> list = new ArrayList<ASMAuthenticator>();
		// Ordered by authenticator index, not by insertion order.
		try (Cursor c = m_db.query("authenticatortbl", new String[]{"info"}, null, null, null, null, "authenticatorindex")) {
			while (c.moveToNext())
				list.add(gson.fromJson(c.getString(0), ASMAuthenticator.class));
		}
		return list.isEmpty() ? null : list.toArray(new ASMAuthenticator[0]);
	}

	public ASMAuthenticator getASMAuthenticator(short authenticatorIndex) {
		try (Cursor c = m_db.query("authenticatortbl", new String[]{"info"}, "authenticatorindex = ?",
				new String[]{String.valueOf(authenticatorIndex)}, null, null, null)) {
			// Zero rows or more than one row with this index both give null.
			if (c.getCount() != 1) {
				CustomLog.logError("FIDO", "getASMAuthenticator : no authenticator " + authenticatorIndex);
				return null;
			}
			c.moveToFirst();
			return gson.fromJson(c.getString(0), ASMAuthenticator.class);
		}
	}

	public boolean insertRegisterInfo(ASMRegisterInfo info) {
		ContentValues cv = new ContentValues();
		cv.put("aaid", info.getAAID());
		cv.put("appid", info.getAppId());
		cv.put("callerid", info.getCallerId());
		cv.put("personaid", info.getPersonaId());
		cv.put("keyid", info.getKeyId());
		cv.put("keyhandle", info.getKeyHandle());
		// This value orders every registration query in getStrings.
		cv.put("timestamp", info.getCurrentTimeStamp());
		return m_db.insert("registertbl", null, cv) != -1;
	}

	/**
	 * Deletes every registration; returns how many there were.
	 */
	public int deleteASMRegisterInfo() {
		// The where clause "1" matches every row and makes the Android delete call return the
		// number of rows removed.
		return m_db.delete("registertbl", "1", null);
	}

	public boolean deleteASMRegisterInfo(String aaid) {
		return m_db.delete("registertbl", "aaid = ?", new String[]{aaid}) > 0;
	}

	public boolean deleteASMRegisterInfo(String appID, String keyID) {
		return m_db.delete("registertbl", "appid = ? AND keyid = ?", new String[]{appID, keyID}) > 0;
	}

	public boolean deleteASMRegisterInfoKeyID(String aaid, String keyID) {
		return m_db.delete("registertbl", "aaid = ? AND keyid = ?", new String[]{aaid, keyID}) > 0;
	}

	private String[] getStrings(String column, boolean distinct, String where, String... args) {
		ArrayList<String> list = new ArrayList<String>();
		// Ordered by timestamp ascending, so the oldest registration comes first, and distinct
		// drops repeated values. A stored NULL never matches "= ?" in SQL, so a registration saved
		// with a null caller or persona ID is never found by the queries that filter on those
		// columns.
		try (Cursor c = m_db.query(distinct, "registertbl", new String[]{column}, where, args, null, null, "timestamp", null)) {
			while (c.moveToNext())
				list.add(c.getString(0));
		}
		// Callers index [0] only after checking for this null.
		return list.isEmpty() ? null : list.toArray(new String[0]);
	}

	public String[] getAppIds(String aaid, String callerID, String personaID) {
		return getStrings("appid", true, "aaid = ? AND callerid = ? AND personaid = ?", aaid, callerID, personaID);
	}

	public String[] getKeyIds(String aaid, String appID) {
		return getStrings("keyid", false, "aaid = ? AND appid = ?", aaid, appID);
	}

	public String[] getKeyIdsWithAAID(String aaid) {
		return getStrings("keyid", false, "aaid = ?", aaid);
	}

	public String getAppIDWithAAID(String aaid) {
		String[] appIDs = getStrings("appid", true, "aaid = ?", aaid);
		return appIDs == null ? null : appIDs[0];
	}

	public String[] getKeyHandles(String aaid, String appID, String callerID, String personaID) {
		return getStrings("keyhandle", false, "aaid = ? AND appid = ? AND callerid = ? AND personaid = ?", aaid, appID, callerID, personaID);
	}

	public String getKeyHandle(String aaid, String appID, String callerID, String personaID, String keyID) {
		String[] keyHandles = getStrings("keyhandle", false, "aaid = ? AND appid = ? AND callerid = ? AND personaid = ? AND keyid = ?",
				aaid, appID, callerID, personaID, keyID);
		// With several matching rows, the oldest by timestamp is returned.
		return keyHandles == null ? null : keyHandles[0];
	}

	/**
	 * Fills aaids with the AAIDs that hold a registration for appID; true when there is one.
	 */
	public boolean getAppIdInfo(String appID, ArrayList<String> aaids) {
		String[] found = getStrings("aaid", true, "appid = ?", appID);
		if (found == null)
			return false;
		// Appends without clearing, so entries already in aaids stay.
		for (String aaid : found)
			aaids.add(aaid);
		return true;
	}
}
