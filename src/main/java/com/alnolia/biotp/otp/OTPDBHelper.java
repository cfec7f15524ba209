/*
 * Stores per-key OTP material in one SQLite table, otp_key, with one row per key name holding the
 * token, seed, encrypted private key and wrap key. A row is created only by insertWrapKey; the
 * other write methods update an existing row by key name and change nothing when it is absent.
 * Every method opens the database, does one query or write, and closes the helper and the handle
 * before returning, reusing the shared db field. deleteOtpDB ties the table to deregistration by
 * removing both the row and the matching keystore entry for each authenticator in the request.
 */
package com.alnolia.biotp.otp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.fido.uaf.application.ReturnUAFRequest;
import com.alnolia.fido.uaf.application.UAFMessage;
import com.alnolia.fido.uaf.protocol.DeregisterAuthenticator;
import com.alnolia.fido.uaf.protocol.DeregistrationRequest;

/**
 * 1. OTP 생성을 위한 SQLITE OTP DB HELPER<br />
 * 2. 손실 시, OTP사용 불가합니다.!!
 * **/

public class OTPDBHelper extends SQLiteOpenHelper {

	public static final String TAG = OTPDBHelper.class.getSimpleName();
	
	/**
	 * Lazily created on first getInstance without locking and kept for the process, so the Context
	 * passed first is the one retained.
	 */
	private static OTPDBHelper instance = null;

	private SQLiteDatabase db;

	/** 데이터베이스 이름 */
	private static final String DATABASE_NAME = "otp_db";
	/** 테이블 이름 */
	private static final String TABLE_NAME_OTP_KEY = "otp_key";
	/** 테이블 필드 : Key Name */
	private final String FILED_KEYNAME = "keyname";
	/** 테이블 필드 : OTP Seed */
	private final String FILED_OTPKEY = "otpkey";
	/** 테이블 필드 : Wrap Key */
	private final String FILED_WRAPKEY = "wrapkey";
	private final String FILED_OTP_TOKEN = "otptoken";

	private final String FILED_OTP_PRIV = "otppriv";
	/** SQL: 테이블을 생성 */
	private final String CREATE_TABLE_OTP_KEY = "CREATE TABLE otp_key("
			+ "keyname TEXT NOT NULL, "
			+ "otptoken TEXT, "
			+ "otpkey BLOB, "
			+ "otppriv BLOB, "
			+ "wrapkey BLOB, "
			+ "CONSTRAINT sqlite_autoindex_signcountertbl_1 PRIMARY KEY (keyname)"
			+ ");";

    /**
     * DB VERSION DB Update시 Version 증가
     */
    private static int version = 1;

	/**
	 * The version passed here is 1; raising it makes onUpgrade run on existing databases.
	 */
	public OTPDBHelper(Context context) {
		super(context, DATABASE_NAME, null, version);
	}

	public static OTPDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new OTPDBHelper(context);
		}
		return instance;
	}

	/** 테이블 생성 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_OTP_KEY);
	}

	/** 테이블 업그레이드 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** DB -> Byte[]*/
	public final byte[] getBlobColumn(String keyName, String columnName) {
		db = getReadableDatabase();

		byte[] val = null;

		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME_OTP_KEY + " WHERE "
				+ FILED_KEYNAME + " = ?", new String[] { keyName });

		// Returns null when no row matches or the column name is unknown; the loop keeps the last
		// row, which with keyname as primary key is the only one.
		if (c != null && c.getCount() > 0) {

			int index = c.getColumnIndex(columnName);

			if (index != -1) {
				c.moveToFirst();

				while (!c.isAfterLast()) {
					val = c.getBlob(index);
					c.moveToNext();
				}
			}
		}

		if (c != null) {
			c.close();
		}

		close();
		db.close();

		return val;
	}

	/** 모두 DB삭제 */
	public int delete() {
		db = getWritableDatabase();

		// A null where clause deletes every row; the count of deleted rows is returned.
		int val = db.delete(TABLE_NAME_OTP_KEY, null, null);

		close();
		db.close();

		return val;
	}

	/** DB의 Keyname의 지우기 */
	public void delete(String name) {
		db = getWritableDatabase();

		db.delete(TABLE_NAME_OTP_KEY, FILED_KEYNAME + " = ?", new String[]{name});

		close();
		db.close();
	}

	/** 등록 해제 요청의 인증기에 해당하는 키를 DB와 KeyStore에서 삭제 */
	public void deleteOtpDB (String s) {
		try {
			ReturnUAFRequest returnUAFReq = ReturnUAFRequest.fromJSON (s);

			String uafJson = UAFMessage.fromJSON(returnUAFReq.getUafRequest()).getUafProtocolMessage();
			DeregistrationRequest req = new DeregistrationRequest ();

			// Each authenticator's row and keystore entry are removed in turn; any exception, from
			// parsing or midway through the loop, is printed and stops the remaining deletions.
			req.fromJSON (uafJson);

			DeregisterAuthenticator[] authArray = req.getAuthenticators ();

			if (authArray != null) {
				for (DeregisterAuthenticator auth : authArray) {
					String mKeyName = OTP.getBiotpKeyName (auth.getAAID(), auth.getKeyID());
					delete (mKeyName);

					KeyDownload.deleteKeystoreEntry(mKeyName);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Key 개수 리턴 */
	public int getCount(String name) {
		db = getReadableDatabase();

		int val = 0;

		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME_OTP_KEY + " WHERE "
				+ FILED_KEYNAME + " = ?", new String[] { name });

		if (c != null) {
			val = c.getCount();
			c.close();
		}

		close();
		db.close();

		return val;
	}

	/** DB-> Key Name Array */
	public String[] getKeyname() {
		db = getReadableDatabase();

		String sert_no[] = null;
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME_OTP_KEY, null);

		if (c != null) {
			int count = c.getCount();

			// An empty table yields null, not an empty array.
			if (count > 0) {

				int index = c.getColumnIndex(FILED_KEYNAME);
				if (index != -1) {

					sert_no = new String[count];

					c.moveToFirst();

					int i = 0;

					while (!c.isAfterLast()) {
						sert_no[i] = c.getString(index);
						c.moveToNext();
						i++;
					}
				}
			}

			c.close();
		}

		close();
		db.close();

		return sert_no;
	}

	/** DB-> OTPSeed */
	public byte[] getOtpKey(String keyName) {
		return getBlobColumn(keyName, FILED_OTPKEY);
	}

	/** 생성시점의 counter OTP 복호화시 사용할 Priv Key를 DB에서 조회 */
	public byte[] getOtpPrivKey(String keyName) {
		return getBlobColumn(keyName, FILED_OTP_PRIV);
	}

	/** 생성시점의 counter OTP 복호화시 Priv Key 사용용 DB에 UPDATE */
	public void insertOtpRSAKey(String keyName, byte[] privKey) { //update setContentValue
		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		// Passing null clears the encrypted private key, which is how KeyDownload marks a key
		// moved into the keystore.
		cv.put(FILED_OTP_PRIV, privKey);

		db.update(TABLE_NAME_OTP_KEY, cv, FILED_KEYNAME + " = ?",
				new String[] { keyName });

		close();
		db.close();
	}

	/** DB-> OTP Token */
	public String getOtpToken(String keyName) {
		db = getReadableDatabase();

		String val = null;
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME_OTP_KEY + " WHERE "
				+ FILED_KEYNAME + " = ?", new String[] { keyName });

		if (c != null && c.getCount() > 0) {
			int index = c.getColumnIndex(FILED_OTP_TOKEN);

			if (index != -1) {
				c.moveToFirst();

				while (!c.isAfterLast()) {
					val = c.getString(index);
					c.moveToNext();
				}
			}
		}

		if (c != null) {
			c.close();
		}

		close();
		db.close();

		return val;
	}

	/** DB-> WRAP KEY */
	public byte[] getWrapKey(String keyName) {
		return getBlobColumn(keyName, FILED_WRAPKEY);
	}

	/** OTP 정보(OTP Seed, Token) DB에 업데이트 */
	public void insertOtpKey(String keyName, byte[] otpKey, String otpToken) { //update setContentValue
		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(FILED_OTPKEY, otpKey);
		cv.put(FILED_OTP_TOKEN, otpToken);

		// Only updates the row made by insertWrapKey, so it must run after that call.
		db.update(TABLE_NAME_OTP_KEY, cv, FILED_KEYNAME + " = ?",
				new String[] { keyName });

		close();
		db.close();
	}

	/** OTP WrapKey -> DB 저장 */
	public void insertWrapKey(String keyName, byte[] wrapKey) { //set
		db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(FILED_KEYNAME, keyName);
		cv.put(FILED_WRAPKEY, wrapKey);

		// A second insert for the same key name breaks the primary key, so insert returns -1 and
		// the existing row stays.
		db.insert(TABLE_NAME_OTP_KEY, null, cv);

		close();
		db.close();
	}
}
