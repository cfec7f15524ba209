/*
 * Keeps one encrypted SQLCipher table of per-user PIN records (user, key id, value, fail count,
 * key, auth type) and gives the rest of the authenticator simple reads, writes and deletes over
 * it. A single shared instance opens the database once in its constructor and holds the writable
 * handle in m_db, which every later method uses. The database password is a hex string built from
 * device identifiers. On Android O and above the file is re-keyed once from one identifier to the
 * other, and a SharedPreferences flag records which key now opens it. Most methods catch
 * exceptions themselves and report failure as false or null instead of throwing.
 */
package com.alnolia.dorvelix.authenticator.pin.local;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.KeyManager;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PINDBHelper extends SQLiteOpenHelper {
	private static final String TAG ="PINDBHelper";
	
	// 디비의 필드와 데이터베이스 정보 지정
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "pin.db";
	private static final String MIRAE_PIN_PREF_NAME = "mirae_pin_db";
	private static final String MIRAE_PIN_CHANGE_PASSWORD = "mirae_pin_change_password";

	public static String getDBName() {
		return DB_NAME;
	}

	private static PINDBHelper dbHelper = null;
	/**
	 * Synchronized so that concurrent first calls build only one helper. The Context from the
	 * first call is the one used to open and key the database; later contexts are ignored.
	 */
	public static synchronized  PINDBHelper getInstance(Context context){
		if(dbHelper == null){
			dbHelper = new PINDBHelper(context);
		}
		return dbHelper;
	}
	
	private static final String DATABASE_TABLE = "pintbl";
    /**
     * The one writable handle opened in the constructor and shared by every query, update and
     * transaction call on this instance.
     */
    private SQLiteDatabase m_db;
    

	private PINDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// The SQLCipher native libraries must be loaded before any getWritableDatabase call below,
		// or opening the encrypted file fails.
		SQLiteDatabase.loadLibs(context);

		String password = ByteHelper.byteArrayToHexString(KeyManager.getDeviceIdentifier(context));
		String newPassword = ByteHelper.byteArrayToHexString(KeyManager.getAndroidId(context));

		// Android O 이상에서는 기기 식별자 키를 Android ID 키로 한 번 재암호화(rekey)한다
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The flag is false until a successful re-key: the file is opened with the old
			// device-identifier key, re-keyed to the Android ID key, and only then is the flag
			// saved. After that, every later start on O and above opens with newPassword. The flag
			// is the only record of which key opens the file, so the flag and the file must stay
			// in step.
			if (!isChangePassword(context)) {
				m_db = getWritableDatabase(password);
				m_db.execSQL("PRAGMA foreign_keys=ON");
				m_db.rawExecSQL("PRAGMA rekey = '" + newPassword + "';");
				setPinChangePassword(context, true);
			} else {
				m_db = getWritableDatabase(newPassword);
				m_db.execSQL("PRAGMA foreign_keys=ON");
			}
		} else {
			// Below Android O no re-key happens, so the file is always opened with the
			// device-identifier key.
			m_db = getWritableDatabase(password);
			m_db.execSQL("PRAGMA foreign_keys=ON");
		}
		
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
        // The table layout comes from PinDAO, so the column names used by this class must match
        // that statement.
        database.execSQL(PinDAO.getCreateStatement());

	}

	// 데이터 베이스를 업데이트 하는 부분
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so all stored PIN rows are
		// lost on upgrade.
		database.execSQL("DROP TABLE IF EXISTS " +DATABASE_TABLE);
		onCreate(database);
	}
	
	
	
	/**
	 * Transaction calls go straight to the shared handle; callers must pair each beginTransaction
	 * with endTransaction, calling setTransactionSuccessful in between to commit rather than roll
	 * back.
	 */
	public void beginTransaction(){
		
		m_db.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		
		m_db.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		
		m_db.endTransaction();
	}
	
	@Override
	public void close(){
		m_db.close();
	}

    /**
     * Reads the persisted re-key flag; a missing value counts as not yet re-keyed.
     */
    public static boolean isChangePassword(final Context context) {
        final SharedPreferences _pref = context.getSharedPreferences(MIRAE_PIN_PREF_NAME, Context.MODE_PRIVATE);
        final boolean _isChangePassword = _pref.getBoolean(MIRAE_PIN_CHANGE_PASSWORD, false);
        return _isChangePassword;
    }

    public static void setPinChangePassword(final Context context, boolean isChange) {
        SharedPreferences.Editor _editor = context.getSharedPreferences(MIRAE_PIN_PREF_NAME, Context.MODE_PRIVATE).edit();
        _editor.putBoolean(MIRAE_PIN_CHANGE_PASSWORD, isChange);
        // commit writes synchronously, so the flag is on disk before the constructor continues.
        _editor.commit();
    }
    
	//Db에 데이터 넣어주는 함수
  	public boolean insertDB(String user, String keyId, String value, String count, String key, String authtype) {
          // Every column is stored as the String given, including the count.
          ContentValues values = new ContentValues();
          boolean sqaccess = false;
          
          values.put("USER", user);
          values.put("KEYID", keyId);
          values.put("COUNT", count);
          values.put("KEY", key);
          values.put("VALUE", value);
          values.put("AUTHTYPE", authtype);
          CustomLog.logSystem("FIDO",  "insert success PinDBHelper: " +  user +" " + keyId + " " + authtype);

          try {
              // 삽입이 실패하면 returnValue 는 -1
              long returnValue = m_db.insertOrThrow(DATABASE_TABLE, null, values);
              if(returnValue != -1)
                  sqaccess = true;
              else
                  sqaccess = false;
          } catch (Exception e) {
              e.printStackTrace();
              sqaccess = false;
          }
          
          return sqaccess;
      }
  	public boolean updateDB(String user, String value) {
	        ContentValues values = new ContentValues();
	        String where;
	        int returnValue = -1;
	        boolean success = false;

	        // USER에 해당하는 VALUE값 변경
	        try {
	            where = "USER = ?";
	            values.put("VALUE", value);
	            returnValue = m_db.update(DATABASE_TABLE, values, where, new String[]{user});

	            // Success needs exactly one changed row. An unknown user (0 rows) gives false, and
	            // so do duplicate USER rows (2 rows), even though both of those rows have already
	            // been updated.
	            if (returnValue == 1) {
	                success = true;
	            } else {
	                success = false;
	            }

	        } catch (Exception e) {
	            e.printStackTrace();
	            success = false;
	        }
	        
	        return success;
	    }
  	
  	public boolean updateAuthType(String user, String authType) {
        ContentValues values = new ContentValues();
        String where;
        int returnValue = -1;
        boolean success = false;

        // USER에 해당하는 AUTHTYPE값 변경
        try {
            where = "USER = ?";
            values.put("AUTHTYPE", authType);
            returnValue = m_db.update(DATABASE_TABLE, values, where, new String[]{user});

            // Same one-row rule as updateDB: zero or several matching rows return false.
            if (returnValue == 1) {
                success = true;
            } else {
                success = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }
  	
  	public boolean updateKeyID(String user, String keyId) {
        ContentValues values = new ContentValues();
        String where;
        int returnValue = -1;
        boolean success = false;

        // USER에 해당하는 KEYID값 변경
        try {
            where = "USER = ?";
            values.put("KEYID", keyId);
            returnValue = m_db.update(DATABASE_TABLE, values, where, new String[]{user});

            // Same one-row rule: only a single matching USER row counts as success.
            if (returnValue == 1) {
                success = true;
            } else {
                success = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }
  	
  	public boolean updateFailCnt(String user, String failcount, String prevRegKey) {
        ContentValues values = new ContentValues();
        String where;
        int returnValue = -1;
        boolean success = false;

        // USER에 해당하는 COUNT, KEY값 변경
        try {
            where = "USER = ?";
            // COUNT and KEY are written together in one update, so the fail count and its key
            // always change as a pair.
            values.put("COUNT", failcount);
            values.put("KEY", prevRegKey);
            returnValue = m_db.update(DATABASE_TABLE, values, where, new String[]{user});

            if (returnValue == 1) {
                success = true;
            } else {
                success = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }
  	
  //PinDB에서 유저네임에 해당하는 VALUE값을 가져옴
	public String getValue(String user) {

		Cursor cursor = null;
		String value = null;
		
		try {
		    String where = "USER = ?";
            cursor = m_db.query(DATABASE_TABLE, null,
                    where, new String[]{user}, null, null, null);

			// The loop walks every matching row and keeps overwriting value, so with duplicate
			// USER rows the last row in cursor order wins; for rows A then B, B's VALUE is
			// returned.
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex("VALUE"));
				} while (cursor.moveToNext());
				CustomLog.logSystem("FIDO",  " getValue - value found");
				cursor.close();
				return value;
				
			} else{
				cursor.close();
				return null;
			
			} 
		} catch (Exception e) {
			e.printStackTrace();
			
			if(cursor!=null)
				cursor.close();
			return null;
		}

	}
	
	//PinDB에서 유저네임에 해당하는 AUTHTYPE값을 가져옴
	public String getAuthType(String user){
		
				Cursor cursor = null;
				String authType = null;
				
				try {
				    String where = "USER = ?";
		            cursor = m_db.query(DATABASE_TABLE, null,
                            where, new String[]{user}, null, null, null);
					if (cursor.moveToFirst()) {
						do {
							// As in getValue, the AUTHTYPE of the last matching row is returned.
							authType = cursor.getString(cursor.getColumnIndex("AUTHTYPE"));
						} while (cursor.moveToNext());
						CustomLog.logSystem("FIDO",  " getRegFInger - value : " + authType);
						cursor.close();
						return authType;
						
					} else{
						cursor.close();
						return null;
					
					} 
				} catch (Exception e) {
					e.printStackTrace();
					
					if(cursor!=null)
						cursor.close();
					return null;
				}

	}
	
	public String getValue(String user, String keyid) {

		Cursor cursor = null;
		String value = null;
		
		try {
			String where = "";
			String[] whereArgs;
            // The literal string "keyid" is a sentinel meaning match on USER alone. Any other
            // value also filters on KEYID. A null keyid throws here, is caught, and gives null.
            if(keyid.equals("keyid")){
                where = "USER = ?";
                whereArgs = new String[]{user};
            }else{
                
                where = "USER = ? and KEYID = ?";
                whereArgs = new String[]{user, keyid};
            }
		
			cursor = m_db.query(DATABASE_TABLE, null,
					where, whereArgs,null,null,null);

			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex("VALUE"));
				} while (cursor.moveToNext());
				CustomLog.logSystem("FIDO",  " getValue - value found");
				cursor.close();
				return value;
				
			} else{
				cursor.close();
				return null;
			
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally{
			// The finally block closes the cursor on every path, including after the early returns
			// above.
			if(cursor!=null)
				cursor.close();
		}
		
		return null;
	}
	
	public String getUser(String keyid) {

		Cursor cursor = null;
		String user = null;
		
		try {
		    String where = "KEYID = ?";
            cursor = m_db.query(DATABASE_TABLE, null,
                    where, new String[]{keyid}, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					// Lookup is by KEYID; if several rows share it, the USER of the last one is
					// returned.
					user = cursor.getString(cursor.getColumnIndex("USER"));
				} while (cursor.moveToNext());
				CustomLog.logSystem("FIDO",  " getUser - user : " + user);
				cursor.close();
				return user;
				
			} else{
				cursor.close();
				return null;
			
			} 
		} catch (Exception e) {
			e.printStackTrace();
			
			if(cursor!=null)
				cursor.close();
			return null;
		}

	}
	
	public String getFailCnt(String user){
		
				Cursor cursor = null;
				String failCnt = null;
				
				try{
				    String where = "USER = ?";
                    cursor = m_db.query(DATABASE_TABLE, null,
				            where, new String[]{user}, null, null, null);
					
					if(cursor.moveToFirst()){
						do{
							// COUNT is stored as text, so callers get the fail count as a String
							// and must parse it themselves.
							failCnt = cursor.getString(cursor.getColumnIndex("COUNT"));
						}while(cursor.moveToNext());
						
						CustomLog.logSystem("FIDO",  " getFailCnt - failCnt : " + failCnt);
						cursor.close();
						return failCnt;
						
					}else{
						cursor.close();
						return null;
					
					}
				} catch (Exception e){
					e.printStackTrace();
					
				} finally{
					if(cursor!=null)
						cursor.close();
				}
				return null;
			
			}
	
	public String getCntKey(String user){
		
		Cursor cursor = null;
		String cntKey = null;
		
		try{
		    String where = "USER = ?";
            cursor = m_db.query(DATABASE_TABLE, null,
                    where, new String[]{user}, null, null, null);
			
			if(cursor.moveToFirst()){
				do{
					// Returns the KEY column stored alongside COUNT by updateFailCnt.
					cntKey = cursor.getString(cursor.getColumnIndex("KEY"));
				}while(cursor.moveToNext());
				
				CustomLog.logSystem("FIDO",  " getCntKey - cntKey : " + cntKey);
				cursor.close();
				return cntKey;
				
			}else{
				cursor.close();
				return null;
			
			}
		} catch (Exception e){
			e.printStackTrace();
			
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		return null;
	
	}
	
	
	//유저네임으로 디비 체킹
	public boolean checkUser(String user) {
        Cursor cursor = null;
        boolean userCheck = false;
        String dbUser = null;
        
        try {
            String where = "USER = ?";
            cursor = m_db.query(DATABASE_TABLE, null,
                    where, new String[]{user}, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    dbUser = cursor.getString(cursor.getColumnIndex("USER"));
                } while (cursor.moveToNext());
                CustomLog.logSystem("FIDO",  " checkUser - dbUser : " + dbUser);

                // The query already filters on USER, so any row found gives true here; on no row
                // or an exception the result stays false.
                if (user.equals(dbUser) )
                    userCheck = true;
                else
                    userCheck = false;

            } else
                userCheck = false;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.close();
        }
        
        return userCheck;
    }
	
	//키 ID로 디비 로우 삭제
	public boolean deleteKeyID(String keyid){
		boolean checkDelete = false;
		int result  = 0;

		// A null id skips the delete entirely, since it could not match through the bound
		// argument; the error is logged only when debug output is on.
		if(keyid != null){
		try {
            String where = "KEYID = ?";
			result = m_db.delete(DATABASE_TABLE, where,
					new String[]{keyid});
			
			// True when at least one row was removed, so duplicate key ids all go in one call.
			if (result != 0)
				checkDelete = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		}else{
			if(FIDODebug.Debug){
				CustomLog.logError("FIDO",  "deleteKeyID : keyId가 null임");
			}
		}
		return checkDelete;
	}
	
	//유저네임으로 디비 로우 삭제
	public boolean deleteUser(String user){
		boolean checkDelete = false;
		int result  = 0;

		// Same null guard as deleteKeyID, applied to the user name.
		if(user != null){
		try {
		    String where = "USER = ?";
            result = m_db.delete(DATABASE_TABLE, where,
				new String[]{user});

			if (result != 0)
				checkDelete = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		}else{
			if(FIDODebug.Debug){
				CustomLog.logError("FIDO",  "deleteUser : user가 null임");
			}
		}
		return checkDelete;
	}
	
	
	//디비 로우 전체 삭제
	public void deleteAll(){
		try {
			m_db.delete(DATABASE_TABLE, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other methods, a failure here is rethrown to the caller after the stack
			// trace is printed.
			throw e;
		}
	}

	//디비 내부가 비어있는지 체킹
	public boolean checkDB(){
				
		Cursor cursor = null;
		int dbSize = 0;
		
		try{
			cursor = m_db.query(DATABASE_TABLE, null,
					null,null,null,null,null);
			
			// moveToFirst fails only on an empty result, so this returns true exactly when the
			// table holds at least one row.
			if(cursor.moveToFirst()){
				dbSize = cursor.getCount();
				if(dbSize == 0){
					cursor.close();
					return false;
				}else{
					
					cursor.close();
					return true;
				}
				
			}else{
				cursor.close();
				return false;
			
			} 
		} catch (Exception e){
			e.printStackTrace();
			
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		return false;
	}
	
	//디비에 등록되어 있는 USER 값 가져오기
	public String[] getDBUser(){
		
		Cursor cursor = null;
		String[] dbUser = null;
		try{
			cursor = m_db.query(DATABASE_TABLE, null,
					null,null,null,null,null);
			
			// The array is sized from the full row count and filled in cursor order. An empty
			// table gives null, not an empty array, so callers must check for null.
			int dbSize = cursor.getCount();
			if(dbSize>0){
				dbUser = new String[dbSize];
				
				int i = 0;
				cursor.moveToFirst();
				do{
					dbUser[i] = cursor.getString(cursor.getColumnIndex("USER"));
					i++;
				}while(cursor.moveToNext());
				
				cursor.close();
				return dbUser;
				
			}else{
				cursor.close();
				return null;
			
			} 
		} catch (Exception e){
			e.printStackTrace();
			
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		return null;
	}
	
	
	public String[] getDBKeyID(){
		
		Cursor cursor = null;
		String[] dbUser = null;
		try{
			cursor = m_db.query(DATABASE_TABLE, null,
					null,null,null,null,null);
			
			int dbSize = cursor.getCount();
			if(dbSize>0){
				dbUser = new String[dbSize];
				
				int i = 0;
				cursor.moveToFirst();
				do{
					// Fills the array with the KEYID column of every row, in the same cursor order
					// as getDBUser.
					dbUser[i] = cursor.getString(cursor.getColumnIndex("KEYID"));
					i++;
				}while(cursor.moveToNext());
				
				cursor.close();
				return dbUser;
				
			}else{
				cursor.close();
				return null;
			
			} 
		} catch (Exception e){
			e.printStackTrace();
			
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		return null;
	}
	
	public String[] getDBValue(){
		
		Cursor cursor = null;
		String[] dbUser = null;
		try{
			cursor = m_db.query(DATABASE_TABLE, null,
					null,null,null,null,null);
			
			int dbSize = cursor.getCount();
			if(dbSize>0){
				dbUser = new String[dbSize];
				
				int i = 0;
				cursor.moveToFirst();
				do{
					// Returns every row's VALUE column. An empty table or an exception returns
					// null.
					dbUser[i] = cursor.getString(cursor.getColumnIndex("VALUE"));
					i++;
				}while(cursor.moveToNext());
				
				cursor.close();
				return dbUser;
				
			}else{
				cursor.close();
				return null;
			
			} 
		} catch (Exception e){
			e.printStackTrace();
			
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		return null;
	}
}
