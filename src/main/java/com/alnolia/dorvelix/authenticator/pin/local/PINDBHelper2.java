/*
 * Keeps locally registered PIN data in a single SQLite table, pintbl in pin.db, whose rows hold
 * USER, KEYID, COUNT, KEY and VALUE as strings. Callers get the shared instance from getInstance.
 * The constructor opens one writable connection and keeps it in m_db, and every other method runs
 * against that connection. Lookups select by USER or KEYID; when several rows match, they return
 * the field from the last row the cursor yields. The read, write and delete methods catch their
 * own database exceptions and report false or null instead of throwing.
 */
package com.alnolia.dorvelix.authenticator.pin.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

public class PINDBHelper2 extends SQLiteOpenHelper implements AutoCloseable {

    private static final String TAG = "PINDBHelper2";

    private static final String DB_NAME = "pin.db";
    private static final String DATABASE_TABLE = "pintbl";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade discards
     * every stored row.
     */
    private static final int DB_VERSION = 1;

    /**
     * The one writable connection, opened by the constructor. After close() shuts it, getInstance
     * builds a new helper.
     */
    private SQLiteDatabase m_db;
    /**
     * Shared instance that getInstance hands out and replaces once its connection is closed.
     */
    private static PINDBHelper2 dbHelper;

    public static String getDBName() {
        return DB_NAME;
    }

    /**
     * Builds the helper once, and again after close. It is synchronized so that two threads cannot
     * both see null and create two connections. The Context is used only when it builds.
     */
    public static synchronized PINDBHelper2 getInstance(Context context) {
        if (dbHelper == null || !dbHelper.m_db.isOpen())
            dbHelper = new PINDBHelper2(context);
        return dbHelper;
    }

    private PINDBHelper2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening here runs onCreate on first use of the file, or onUpgrade when the stored
        // version is lower than DB_VERSION, before any method can query.
        m_db = this.getWritableDatabase();

        // FK 사용
        m_db.execSQL("PRAGMA foreign_keys=ON");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes from PinDAO; the column names used below (USER, KEYID, COUNT, KEY,
        // VALUE) must match it.
        db.execSQL(PinDAO.getCreateStatement());
    }

    /**
     * Stored PIN rows are not migrated: the table is dropped and rebuilt empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);

        // Create tables again
        onCreate(db);
    }

    /**
     * Wrappers for the shared connection. Call beginTransaction, then setTransactionSuccessful
     * after the writes, then endTransaction in a finally block; ending without marking success
     * rolls the writes back.
     */
    public void beginTransaction() {
        m_db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        m_db.setTransactionSuccessful();
    }

    public void endTransaction() {
        m_db.endTransaction();
    }

    /**
     * Closes the shared connection for every holder of this instance. Code still holding the old
     * reference works on a closed database, and its query and update methods catch the resulting
     * exception and return false or null.
     */
    @Override
    public void close() {
        m_db.close();
    }

    /**
     * Stores all five fields as text in one new row. insertOrThrow raises on a constraint failure,
     * which is caught and reported as false, and the -1 check covers a failure reported by return
     * value.
     */
    public boolean insertDB(String user, String keyid, String pin, String failCnt, String failkey) {
        ContentValues cv = new ContentValues();
        long insertCount = 0L;

        cv.put("USER", user);
        cv.put("KEYID", keyid);
        cv.put("COUNT", failCnt);
        cv.put("KEY", failkey);
        cv.put("VALUE", pin);
        CustomLog.logSystem("FIDO", "insert success PinDBHelper: "+user+" "+keyid+" "+failCnt);
        try {
            insertCount = m_db.insertOrThrow(DATABASE_TABLE, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (insertCount == -1L)
            return false;
        else
            return true;
    }


    /**
     * Replaces VALUE in the rows whose USER matches. The result is true only when exactly one row
     * changed. No matching user gives false, and so do duplicate user rows, even though all of
     * them are still updated.
     */
    public boolean updateDB(String user, String pin) {
        String whereClause;
        int updateCount = 0;

        try {
            ContentValues cv = new ContentValues();

            whereClause = "USER = ?";
            cv.put("VALUE", pin);

            updateCount = m_db.update(DATABASE_TABLE, cv, whereClause, new String[]{user});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (updateCount != 1)
            return false;
        else
            return true;
    }

    /**
     * Same exactly-one-row rule as updateDB, applied to KEYID.
     */
    public boolean updateKeyID(String user, String keyid) {
        String whereClause;
        int updateCount = 0;

        try {
            ContentValues cv = new ContentValues();

            whereClause = "USER = ?";
            cv.put("KEYID", keyid);

            updateCount = m_db.update(DATABASE_TABLE, cv, whereClause, new String[]{user});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (updateCount != 1)
            return false;
        else
            return true;
    }

    /**
     * Writes COUNT and KEY in one update statement, so the fail count and its key change together.
     * The exactly-one-row rule is the same as in updateDB.
     */
    public boolean updateFailCnt(String user, String failCnt, String failKey) {
        String whereClause;
        int updateCount = 0;

        try {
            ContentValues cv = new ContentValues();

            whereClause = "USER = ?";
            cv.put("COUNT", failCnt);
            cv.put("KEY", failKey);


            updateCount = m_db.update(DATABASE_TABLE, cv, whereClause, new String[]{user});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (updateCount != 1)
            return false;
        else
            return true;
    }

    /**
     * The loop walks every match and keeps the last, so with duplicate user rows the result is the
     * last row the cursor returns. The result is null when no row matches or the query throws.
     */
    public String getValue(String user) {
        String whereClause;
        String ret = null;
        Cursor cursor = null;

        try {
            whereClause = "USER = ?";
            cursor = m_db.query(DATABASE_TABLE, null, whereClause, new String[]{user}, null,
                    null, null);
            if (cursor.moveToFirst()) {
                do {
                    // If the column were missing, getColumnIndex would give -1 and getString would
                    // throw, which ends in the catch and a null result.
                    ret = cursor.getString(cursor.getColumnIndex("VALUE"));
                } while (cursor.moveToNext());
                CustomLog.logSystem("FIDO", " getValue - value found");
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public String getValue(String user, String keyID) {
        String whereClause;
        String[] whereArgs;
        String ret = null;
        Cursor cursor = null;

        try {
            // The literal "keyid" as keyID selects by user alone. Any other value must match KEYID
            // too: ("u1", "k1") runs "USER = ? and KEYID = ?" with {"u1", "k1"}. A null keyID
            // throws here and the method returns null.
            if(keyID.equals("keyid"))
            {
                whereClause = "USER = ?";
                whereArgs = new String[]{user};
            }
            else
            {
                whereClause = "USER = ? and KEYID = ?";
                whereArgs = new String[]{user, keyID};
            }
            cursor = m_db.query(DATABASE_TABLE, null, whereClause, whereArgs, null,
                    null, null);
            if (cursor.moveToFirst()) {
                do {
                    ret = cursor.getString(cursor.getColumnIndex("VALUE"));
                } while (cursor.moveToNext());
                CustomLog.logSystem("FIDO", " getValue - value found");
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reverse lookup from key id to USER. The last match wins, and the result is null for no match
     * or an error.
     */
    public String getUser(String keyID) {
        String whereClause;
        String user = null;
        Cursor cursor = null;

        try {
            whereClause = "KEYID = ?";
            cursor = m_db.query(DATABASE_TABLE, null, whereClause, new String[]{keyID}, null,
                    null, null);
            if (cursor.moveToFirst()) {
                do {
                    user = cursor.getString(cursor
                            .getColumnIndex("USER"));
                } while (cursor.moveToNext());
                CustomLog.logSystem("FIDO", " getUser - user : " + user);
                return user;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * COUNT comes back as the stored string, for example "0" after insertDB was given failCnt "0".
     */
    public String getFailCnt(String user) {
        String whereClause;
        String ret = null;
        Cursor cursor = null;

        try {
            whereClause = "USER = ?";
            cursor = m_db.query(DATABASE_TABLE, null, whereClause, new String[]{user}, null,
                    null, null);
            if (cursor.moveToFirst()) {
                do {
                    ret = cursor.getString(cursor
                            .getColumnIndex("COUNT"));
                } while (cursor.moveToNext());
                CustomLog.logSystem("FIDO", " getFailCnt - failCnt : " + ret);
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads KEY, the field updateFailCnt writes together with COUNT, from the last matching row.
     */
    public String getCntKey(String user) {
        String whereClause;
        String ret = null;
        Cursor cursor = null;

        try {
            whereClause = "USER = ?";
            cursor = m_db.query(DATABASE_TABLE, null, whereClause, new String[]{user}, null,
                    null, null);
            if (cursor.moveToFirst()) {
                do {
                    ret = cursor.getString(cursor
                            .getColumnIndex("KEY"));
                } while (cursor.moveToNext());
                CustomLog.logSystem("FIDO", " getCntKey - cntKey : " + ret);
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The query already filters on USER, so a row is found only for a matching user. The equals
     * test then compares the last returned USER with the argument. An exception falls through to
     * false.
     */
    public boolean checkUser(String user) {
        String whereClause;
        Cursor cursor = null;

        try {
            whereClause = "USER = ?";
            cursor = m_db.query(DATABASE_TABLE, null, whereClause, new String[]{user}, null,
                    null, null);
            if (cursor.moveToFirst()) {
                String dbUser;
                do {
                    dbUser = cursor.getString(cursor.getColumnIndex("USER"));
                } while (cursor.moveToNext());
                CustomLog.logSystem("FIDO", " checkUser - dbUser : " + dbUser);
                if (user.equals(dbUser)) {
                    return true;
                }
                else
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * Removes every row with this key id. It returns true when at least one row went, and false
     * for null, no match or an error.
     */
    public boolean deleteKeyID(String keyID) {
        String whereClause;
        int deleteCount = 0;
        if(keyID == null)
        {
            // The message is logged only when FIDODebug.Debug is set; the false result does not
            // depend on it.
            if (FIDODebug.Debug)
                CustomLog.logError("FIDO", "deleteKeyID : keyId가 null임");
            return false;
        }
        try {
            whereClause = "KEYID = ?";
            deleteCount = m_db.delete(DATABASE_TABLE, whereClause, new String[]{keyID});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (deleteCount == 0)
            return false;
        else
            return true;
    }
    /**
     * Removes every row for this user, with the same result rules as deleteKeyID.
     */
    public boolean deleteUser(String user) {
        String whereClause;
        int deleteCount = 0;
        if(user == null)
        {
            if (FIDODebug.Debug)
                CustomLog.logError("FIDO", "deleteUser : user가 null임");
            return false;
        }
        try {
            whereClause = "USER = ?";

            deleteCount = m_db.delete(DATABASE_TABLE, whereClause, new String[]{user});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (deleteCount == 0)
            return false;
        else
            return true;
    }
    /**
     * Reports whether the table holds any row. moveToFirst succeeds only on a non-empty cursor, so
     * an empty table ends at the final false, as an exception does.
     */
    public boolean checkDB() {
        Cursor cursor = null;

        try {
            cursor = m_db.query(DATABASE_TABLE, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                if(cursor.getCount() == 0)
                    return false;
                else
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the USER column of every row in an array sized by getCount and filled in cursor
     * order. It returns null for an empty table or on error. With three rows the result has length
     * 3, and index 0 holds the first row.
     */
    public String[] getDBUser() {
        Cursor cursor = null;

        try {
            String[] user = null;
            cursor = m_db.query(DATABASE_TABLE, null, null, null, null, null, null);


            int count = cursor.getCount();

            if (count > 0) {

                user = new String[count];
                int i = 0;

                cursor.moveToFirst();

                do {
                    user[i++] = cursor.getString(cursor.getColumnIndex("USER"));
                } while (cursor.moveToNext());

                return user;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Same pattern for KEYID. Each of these array getters runs its own query without ORDER BY, and
     * SQL does not promise the same row order across separate queries.
     */
    public String[] getDBKeyID()
    {
        Cursor cursor = null;

        try
        {
            String[] keyID = null;
            cursor = m_db.query(DATABASE_TABLE, null, null, null, null, null, null);
            int count = cursor.getCount();

            if (count > 0)
            {
                keyID = new String[count];
                int i = 0;
                cursor.moveToFirst();

                do
                {
                    keyID[i++] = cursor.getString(cursor.getColumnIndex("KEYID"));
                }
                while (cursor.moveToNext());
                return keyID;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return null;
    }
    /**
     * Same pattern for VALUE, the stored PIN data of each row.
     */
    public String[] getDBValue()
    {
        Cursor cursor = null;

        try
        {
            String[] value = null;
            cursor = m_db.query(DATABASE_TABLE, null, null, null, null, null, null);
            int count = cursor.getCount();

            if (count > 0)
            {
                value = new String[count];
                int i = 0;
                cursor.moveToFirst();

                do
                {
                    value[i++] = cursor.getString(cursor.getColumnIndex("VALUE"));
                }
                while (cursor.moveToNext());
                return value;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return null;
    }
}
