/*
 * Keeps a software FIDO UAF authenticator's state in a local SQLite database: authenticator rows,
 * attestation certificates, display PNG characteristics with their palette entries, per-key
 * records and a single configuration row. One shared helper from getInstance opens a writable
 * connection, and every read and write method goes through that connection. Registration builds an
 * authenticator from a metadata statement, then inserts its row, its certificates and its PNG and
 * palette rows, in that order. Lookups put byte arrays into WHERE clauses as SQLite hex blob
 * literals, copy cursor columns into model objects through the DAO helper classes, and close the
 * cursor in a finally block. Callers can group writes with beginTransaction,
 * setTransactionSuccessful and endTransaction.
 */
package com.alnolia.dorvelix.authenticator.common.auth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.alnolia.fido.uaf.metadata.MetadataStatement;
import com.alnolia.fido.uaf.metadata.rgbPalletteEntry;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.util.ArrayList;

public class AuthDBHelper extends SQLiteOpenHelper implements AutoCloseable {
    private static final String TAG = "AuthDBHelper";
    /**
     * Process-wide instance handed out by getInstance. It is rebuilt once its connection has been
     * closed.
     */
    private static AuthDBHelper dbHelper = null;
    private static final String DB_NAME = "auth_sw.db";
    /**
     * The single writable connection, opened in the constructor. Every query, insert, update and
     * transaction call in this class uses it.
     */
    private SQLiteDatabase m_db;
    /**
     * Passed to SQLiteOpenHelper. Raising it makes the next open run onUpgrade, which drops every
     * table and recreates it empty.
     */
    private static final int DB_VERSION	= 1;

    /**
     * Synchronized so concurrent first calls create one helper. A closed helper is replaced; the
     * context of the call that creates the helper is the one kept.
     */
    public static synchronized AuthDBHelper getInstance(Context context) {
        if (dbHelper == null || !dbHelper.m_db.isOpen()) {
            dbHelper = new AuthDBHelper(context);
        }
        return dbHelper;
    }

    public static String getDBName(){
        return DB_NAME;
    }

    private AuthDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // getWritableDatabase creates or opens the file and runs onCreate (on first use) or
        // onUpgrade (after a version raise) before it returns.
        m_db = getWritableDatabase();
        // SQLite turns foreign key enforcement on per connection. It is switched on only after
        // getWritableDatabase returns, so it is off while onCreate or onUpgrade run during that
        // call.
        m_db.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * Must be paired with endTransaction. The changes made in between are committed only if
     * setTransactionSuccessful was called first; otherwise they are rolled back.
     */
    public void beginTransaction() {
        m_db.beginTransaction();
    }

    @Override
    public void close() {
        // Closes only the connection. The static instance stays set, but its isOpen check fails,
        // so the next getInstance builds a new helper.
        m_db.close();
    }

    /**
     * Fills an in-memory record from the metadata statement plus the caller's keys and settings.
     * It returns null when the statement has no attestation types or lists any type other than the
     * two handled below, and insertAuthenticatorInfo then writes nothing.
     */
    private Authenticator createAuthenticator(MetadataStatement mdStat, byte[] attestPrivKey, byte[] wrapKey, short authenticatorType, byte maxKeyHandles, short userVerification) {
        Authenticator authenticator = new Authenticator();
        authenticator.setAAID(mdStat.getAaid().getBytes());
        authenticator.setAttestPrivKey(attestPrivKey);
        authenticator.setWrapKey(wrapKey);

        // A new authenticator starts with a registration counter of 0. updateRegCounter changes it
        // later.
        authenticator.setRegCounter(0);

        authenticator.setAuthenticatorType(authenticatorType);
        authenticator.setMaxKeyHandles(maxKeyHandles);
        authenticator.setUserVerification(userVerification);

        authenticator.setKeyProtection(mdStat.getKeyProtection());
        authenticator.setMatcherProtection(mdStat.getKeyProtection());
        authenticator.setAuthenticatorVersion(mdStat.getAuthenticatorVersion());
        authenticator.setTCDisplay(mdStat.getTcDisplay());
        authenticator.setAuthenticationAlg(mdStat.getAuthenticationAlgorithm());
        authenticator.setPublicKeyAlgandEncoding(mdStat.getPublicKeyAlgAndEncoding());
        // String.getBytes() with no argument encodes in the platform default charset.
        authenticator.setContentType(mdStat.getTcDisplayContentType().getBytes());
        short[] attestTypes = mdStat.getAttestationTypes();
        if (attestTypes == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "createAuthenticator : AttestationType이 null임"); }
            return null;
        }
        // Each listed type sets its own flag, so a list holding both values sets both. For
        // example, {15879} sets only full attestation, while {15879, any other value} makes the
        // whole call return null.
        for(int i = 0; i < attestTypes.length; i++) {
            // 0x3E07: full (basic) attestation, 0x3E08: surrogate attestation
            if (attestTypes[i] == 15879) {
                authenticator.setAttestationFull(true);
            } else if (attestTypes[i] == 15880) {
                authenticator.setAttestationSurrogate(true);
            } else {
                if (FIDODebug.Debug) { CustomLog.logError("FIDO", "createAuthenticator : AttestationType이 정의되지 않은 값임 : " + attestTypes[i]); }
                return null;
            }
        }
        return authenticator;
    }

    /**
     * Deletes every row whose aaid blob equals the given bytes. The delete count is ignored, so
     * the method returns true even when nothing matched; it returns false only when an exception
     * is thrown.
     */
    public boolean deleteAuthenticator(byte[] aaid) {
        try {
            // The x'…' form is an SQLite blob literal, so the hex text from ByteHelper is compared
            // as bytes against the stored aaid blob.
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").toString();
            m_db.delete("authenticatortbl", bWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A null aaid or keyId returns false before any query runs. Otherwise it deletes rows that
     * match both columns and returns true whether or not a row existed.
     */
    public boolean deleteKeyInfo(byte[] aaid, byte[] keyId) {
        if(aaid == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "deleteKeyInfo : aaid가 null임"); }
            return false;
        } else if (keyId == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "deleteKeyInfo : keyId가 null임"); }
            return false;
        }

        try {
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").append(" and keyid = x'").append(ByteHelper.byteArrayToHexString(keyId)).append("'").toString();
            m_db.delete("keyinfotbl", bWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Commits or rolls back the transaction opened by beginTransaction. Any exception, such as
     * calling it with no open transaction, is printed and not rethrown.
     */
    public void endTransaction() {
        try {
            m_db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all authenticators sorted by aaid. It returns null both when the table is empty and
     * on an error, never an empty array.
     */
    public Authenticator[] getAllAuthenticators() {
        Cursor c = null;
        try {
            c = m_db.query("authenticatortbl", null, null, null, null, null, "aaid");
            int cnt = c.getCount();
            if (cnt > 0) {
                ArrayList<Authenticator> arr = new ArrayList<Authenticator>();
                // A count above zero ensures moveToFirst lands on a row, so the do-while reads the
                // first row before it advances.
                c.moveToFirst();
                do {
                    Authenticator authenticator = getAuthenticator(c);
                    arr.add(authenticator);
                } while (c.moveToNext());
                Authenticator[] authenticators = arr.toArray(new Authenticator[cnt]);
                return authenticators;
            } else {
                if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getAllAuthenticators : 인증장치가 조회되지 않음"); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Certificates come back ordered by seq. insertAttestationCerts sets seq to the array index,
     * so the order matches the one given at registration. It returns null for a null aaid, for no
     * rows, or on an error.
     */
    public byte[][] getAttestationCerts(byte[] aaid) {
        Cursor c = null;
        if(aaid == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getAttestationCerts : aaid가 null임"); }
            return null;
        }
        try  {
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").toString();
            c = m_db.query("certtble", null, bWhere, null, null, null, "seq");
            int cnt = c.getCount();
            if (cnt > 0) {
                byte[][] certs = new byte[cnt][];
                c.moveToFirst();
                int i = 0;
                do {
                    certs[i] = AttestationCertDAO.getCert(c);
                    i++;
                } while (c.moveToNext());
                return certs;
            } else {
                if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getAttestationCerts : " + ByteHelper.byteArrayToHexString(aaid) +  " 인증장치가 없음"); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Exactly one row must exist; onCreate inserts it as the default. Zero rows or more than one
     * both give null.
     */
    public AuthConfig getAuthConfig() {
        Cursor c = null;
        try {
            c = m_db.query("configtble", null, null, null, null, null, null);
            int cnt = c.getCount();
            if (cnt == 1) {
                AuthConfig config = new AuthConfig();
                c.moveToFirst();
                config.setUserVerify(AuthConfigDAO.getUserVerify(c));
                config.setTokenLifeTime(AuthConfigDAO.getTokenLifeTime(c));
                config.setPassCode(AuthConfigDAO.getPassCode(c));
                config.setTokenCreationTime(AuthConfigDAO.getTokenCreationTime(c));
                config.setTokenValue(AuthConfigDAO.getTokenValue(c));
                return config;
            } else {
                if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getAuthConfig : authconfig 정보가 없음"); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * The index is wrapped in a one-element array so it matches the one-byte blob that
     * insertAuthenticator and updateAuthenticatorIndex store. It returns null unless exactly one
     * row matches.
     */
    public Authenticator getAuthenticator(byte authenticatorIndex) {
        Cursor c = null;
        try {
            String bWhere = new StringBuilder().append("authenticatorindex = x'").append(ByteHelper.byteArrayToHexString(new byte[]{authenticatorIndex})).append("'").toString();
            c = m_db.query("authenticatortbl", null, bWhere, null, null, null, null);
            int cnt = c.getCount();
            if (cnt == 1) {
                c.moveToFirst();
                Authenticator authenticator = getAuthenticator(c);
                return authenticator;
            } else {
                // Concatenating a Java byte prints it as signed decimal, so index 0x80 is logged
                // as -128.
                if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getAuthenticator : " + authenticatorIndex + "인덱스 인증장치가 조회되지 않음"); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns null, without logging, for a null aaid, for no match, for more than one match, or on
     * an error.
     */
    public Authenticator getAuthenticator(byte[] aaid) {
        Cursor c = null;
        if (aaid == null) {
            return null;
        }
        try {
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").toString();
            c = m_db.query("authenticatortbl", null, bWhere, null, null, null, null);
            int cnt = c.getCount();
            if (cnt == 1) {
                c.moveToFirst();
                Authenticator authenticator = getAuthenticator(c);
                return authenticator;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Reads the row the cursor is on without moving or closing it. The caller positions the cursor
     * and closes it.
     */
    private Authenticator getAuthenticator(Cursor c) {
        Authenticator authenticator = new Authenticator();
        authenticator.setAAID(AuthenticatorDAO.getAAID(c));
        authenticator.setAttestPrivKey(AuthenticatorDAO.getAttestPrivKey(c));
        authenticator.setWrapKey(AuthenticatorDAO.getWrapKey(c));
        authenticator.setRegCounter(AuthenticatorDAO.getRegCounter(c));
        authenticator.setAuthenticatorIndex(AuthenticatorDAO.getAuthenticatorIndex(c));
        authenticator.setAuthenticatorVersion(AuthenticatorDAO.getAuthenticatorVersion(c));
        authenticator.setAuthenticatorType(AuthenticatorDAO.getAuthenticatorType(c));
        authenticator.setMaxKeyHandles(AuthenticatorDAO.getMaxKeyHandles(c));
        authenticator.setUserVerification(AuthenticatorDAO.getUserVerification(c));
        authenticator.setKeyProtection(AuthenticatorDAO.getKeyProtection(c));
        authenticator.setMatcherProtection(AuthenticatorDAO.getMatcherProtection(c));
        authenticator.setTCDisplay(AuthenticatorDAO.getTCDisplay(c));
        authenticator.setAuthenticationAlg(AuthenticatorDAO.getAuthenticationAlg(c));
        authenticator.setPublicKeyAlgandEncoding(AuthenticatorDAO.getPublicKeyAlg(c));
        authenticator.setContentType(AuthenticatorDAO.getContentType(c));
        // Stored flags are integers. Only 1 reads as true; 0 or any other value reads as false.
        if (AuthenticatorDAO.getAttestationFull(c) == 1){
            authenticator.setAttestationFull(true);
        } else authenticator.setAttestationFull(false);
        if(AuthenticatorDAO.getAttestationSurrogate(c) == 1) {
            authenticator.setAttestationSurrogate(true);
        } else authenticator.setAttestationSurrogate(false);

        return authenticator;
    }

    /**
     * Requires exactly one row for the pair. The aaid and keyId are copied from the arguments,
     * which equal the row's values through the WHERE clause; only the token and counter come from
     * the cursor.
     */
    public KeyInfo getKeyInfo(byte[] aaid, byte[] keyId) {
        Cursor c = null;
        if (aaid == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getKeyInfo : aaid가 null임"); }
            return null;
        } else if (keyId == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getKeyInfo : keyId가 null임"); }
            return null;
        }

        try {
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").append(" and keyid = x'").append(ByteHelper.byteArrayToHexString(keyId)).append("'").toString();
            c = m_db.query("keyinfotbl", null, bWhere, null, null, null, null);
            int cnt = c.getCount();
            if (cnt == 1) {
                KeyInfo keyInfo = new KeyInfo();
                c.moveToFirst();
                keyInfo.setAAID(aaid);
                keyInfo.setKeyId(keyId);
                keyInfo.setkHAccessToken(KeyInfoDAO.getKHAccessToken(c));
                keyInfo.setSignCounter(KeyInfoDAO.getSignCounter(c));
                return keyInfo;
            } else {
                if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getKeyInfo :  AAID (" + ByteHelper.byteArrayToHexString(aaid) + "), KeyId (" + ByteHelper.byteArrayToHexString(keyId) +  ")에 해당하는 KeyInfo가 없거나 또는 2개 이상임"); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Unlike the other getters, it throws AuthException for a null aaid or a query failure, and it
     * returns null when no rows match. seq selects the palette entries of the PNG descriptor at
     * that index. For example, with descriptor 1 holding three entries, getPallettes(aaid, 1)
     * returns three objects.
     */
    public Pallette[] getPallettes(byte[] aaid, int seq) throws AuthException {
        if(aaid == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getPallettes : aaid가 null임"); }
            throw new AuthException("aaid가 null임");
        }
        Cursor c = null;
        try {
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").append(" and seq = ").append(seq).toString();
            // Every selected row has the same seq, so this ordering leaves the row order to
            // SQLite.
            c = m_db.query("pallettetbl", null, bWhere, null, null, null, "seq");
            int cnt = c.getCount();
            if (cnt > 0) {
                Pallette[] pallettes = new Pallette[cnt];
                c.moveToFirst();
                int i = 0;
                do {
                    Pallette pallette = new Pallette();
                    pallette.setAAID(aaid);
                    pallette.setSeq(PalletteDAO.getSeq(c));
                    pallette.setR(PalletteDAO.getR(c));
                    pallette.setG(PalletteDAO.getG(c));
                    pallette.setB(PalletteDAO.getB(c));
                    pallettes[i] = pallette;
                    i++;
                } while (c.moveToNext());
                return pallettes;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The caught exception is only printed. The AuthException thrown here carries a
            // generic message and no cause.
            throw new AuthException("에러가 발생함");
        } finally {
            if (c != null)c.close();
        }
        return null;
    }

    /**
     * Returns one object per PNG descriptor, ordered by seq, which equals its index at
     * registration. It throws AuthException for a null aaid or an error, and returns null when
     * there are no rows.
     */
    public PNG[] getPNGs(byte[] aaid) throws AuthException {
        if(aaid == null) {
            if (FIDODebug.Debug) { CustomLog.logError("FIDO", "getPNGs : aaid가 null임"); }
            throw new AuthException("aaid가 null임");
        }
        Cursor c = null;
        try {
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").toString();
            c = m_db.query("pngtbl", null, bWhere, null, null, null, "seq");
            int cnt = c.getCount();
            if (cnt > 0) {
                PNG[] pngs = new PNG[cnt];
                c.moveToFirst();
                int i = 0;
                do {
                    PNG png = new PNG();
                    png.setAAID(aaid);
                    png.setSeq(PNGDAO.getSeq(c));
                    png.setWidth(PNGDAO.getWidth(c));
                    png.setHeight(PNGDAO.getHeight(c));
                    png.setBitDepth(PNGDAO.getBitDepth(c));
                    png.setColorType(PNGDAO.getColorType(c));
                    png.setCompression(PNGDAO.getCompression(c));
                    png.setFilter(PNGDAO.getFilter(c));
                    png.setInterlace(PNGDAO.getInterlace(c));

                    pngs[i] = png;
                    i++;
                } while (c.moveToNext());
                return pngs;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new AuthException("에러가 발생함");
        } finally {
            if (c != null)c.close();
        }
        return null;
    }

    /**
     * Writes the certificates with seq 0, 1, 2 and so on. It stops at the first failure and
     * returns false, but rows already written stay unless the caller's transaction is rolled back.
     */
    private boolean insertAttestationCerts(SQLiteDatabase db, byte[] aaid, byte[][] certs) {
        for(int i = 0; i < certs.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("aaid", aaid);
            cv.put("seq", i);
            cv.put("cert", certs[i]);
            long ret = -1;
            try {
                // insertOrThrow raises an exception on a constraint failure instead of returning
                // -1. Both paths, plus a -1 result, end in false.
                ret = db.insertOrThrow("certtble", null, cv);
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if(ret == -1) return false;

        }
        return true;
    }

    /**
     * One-byte values (the index and maxKeyHandles) are stored as one-byte blobs, so the x'…'
     * lookups can match them. Booleans are stored as 1 or 0, which getAuthenticator(Cursor) reads
     * back.
     */
    private boolean insertAuthenticator(SQLiteDatabase db, Authenticator authenticator) {
        ContentValues cv = new ContentValues();
        cv.put("aaid", authenticator.getAAID());
        cv.put("authenticatorindex", new byte[]{authenticator.getAuthenticatorIndex()});
        cv.put("attestprivkey", authenticator.getAttestPrivKey());
        cv.put("wrapkey", authenticator.getWrapKey());
        cv.put("regcounter", authenticator.getRegCounter());
        cv.put("authenticatorversion", authenticator.getAuthenticatorVersion());
        cv.put("authenticatortype", authenticator.getAuthenticatorType());
        cv.put("maxkeyhandles", new byte[]{authenticator.getMaxKeyHandles()});
        cv.put("userverification", authenticator.getUserVerification());
        cv.put("keyprotection", authenticator.getKeyProtection());
        cv.put("matcherprotection", authenticator.getMatcherProtection());
        cv.put("tcdisplay", authenticator.getTCDisplay());
        cv.put("authenticationalg", authenticator.getAuthenticationAlg());
        cv.put("publickeyalg", authenticator.getPublicKeyAlgandEncoding());
        cv.put("contenttype", authenticator.getContentType());
        if (authenticator.isAttestationFull()) {
            cv.put("attestfull", 1);
        } else {
            cv.put("attestfull", 0);
        }

        if (authenticator.isAttestationSurrogate()) {
            cv.put("attestsurrogate", 1);
        } else {
            cv.put("attestsurrogate", 0);
        }

        long result = -1;
        try {
            result = db.insertOrThrow("authenticatortbl", null, cv);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result != -1;
    }

    /**
     * Runs in order: build the record, insert the authenticator row, insert the certificates (only
     * when full attestation is set), then the PNGs. The first failure returns false without
     * undoing earlier inserts. A caller that needs all-or-nothing wraps this call in a transaction
     * and marks it successful only when the result is true.
     */
    public boolean insertAuthenticatorInfo(MetadataStatement mdStat, byte[] attestPrivKey, byte[][] certs, byte[] wrapKey, short authenticatorType, byte maxKeyHandles, short userVerification) {
        boolean result = false;

        Authenticator authenticator = createAuthenticator(mdStat, attestPrivKey, wrapKey, authenticatorType, maxKeyHandles, userVerification);
        if(authenticator == null) return false;

        if(!insertAuthenticator(m_db, authenticator)) return false;

        byte[] aaid = authenticator.getAAID();
        if(authenticator.isAttestationFull()) {
            // Certificates are required only for full attestation. Here the authenticator row is
            // already written when false is returned.
            if(certs == null) return false;
            if(!insertAttestationCerts(m_db, aaid, certs)) return false;
        }
        if(mdStat.getTcDisplayPNGCharacteristics() != null) {
            result = insertPNGs(m_db, aaid, mdStat.getTcDisplayPNGCharacteristics());
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns false on any insert error, for example a constraint conflict raised by
     * insertOrThrow.
     */
    public boolean insertKeyInfo(KeyInfo keyInfo) {
        ContentValues cv = new ContentValues();
        cv.put("aaid", keyInfo.getAAID());
        cv.put("keyid", keyInfo.getKeyId());
        cv.put("khaccesstoken", keyInfo.getkHAccessToken());
        cv.put("signcounter", keyInfo.getSignCounter());
        long result = -1;
        try {
            result = m_db.insertOrThrow("keyinfotbl", null, cv);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result != -1;
    }

    /**
     * For each descriptor i, writes its PNG row with seq i and then its palette entries tagged
     * with the same seq, so getPallettes(aaid, i) finds them. For example, with two descriptors
     * where the second has four entries, pngtbl gets seq 0 and 1, and pallettetbl gets four rows
     * with seq 1.
     */
    private boolean insertPNGs(SQLiteDatabase db, byte[] aaid, DisplayPNGCharacteristicsDescriptor[] descriptors) {
        for(int i = 0; i < descriptors.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("aaid", aaid);
            cv.put("seq", i);
            cv.put("width", descriptors[i].getWidth());
            cv.put("height", descriptors[i].getHeight());
            // Byte-valued PNG fields are stored as one-byte blobs, as in insertAuthenticator.
            cv.put("bitdepth", new byte[]{descriptors[i].getBitDepth()});
            cv.put("colortype", new byte[]{descriptors[i].getColorType()});
            cv.put("compression", new byte[]{descriptors[i].getCompression()});
            cv.put("filter", new byte[]{descriptors[i].getFilter()});
            cv.put("interlace", new byte[]{descriptors[i].getInterlace()});
            long ret = -1;
            try {
                ret = db.insertOrThrow("pngtbl", null, cv);
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if(ret == -1) return false;

            rgbPalletteEntry[] palettes = descriptors[i].getPallettes();
            // A descriptor with a null palette array writes no palette rows.
            if(palettes != null) {
                for(int j = 0; j < palettes.length; j++) {
                    ContentValues cv2 = new ContentValues();
                    cv2.put("aaid", aaid);
                    cv2.put("seq", i);
                    cv2.put("r", palettes[j].getR());
                    cv2.put("g", palettes[j].getG());
                    cv2.put("b", palettes[j].getB());
                    // Reset before each palette insert so the success value left by the previous
                    // insert cannot hide a failure.
                    ret = -1;
                    try {
                        ret = db.insertOrThrow("pallettetbl", null, cv2);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return false;
                    }catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    if(ret == -1) return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when one or more rows match. An exception also ends in true, so an error is
     * reported as the key already existing.
     */
    public boolean isKeyIdAlreadlyExist(byte[] aaid, byte[] keyId) {
        Cursor c = null;
        try {
            String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").append(" and keyid = x'").append(ByteHelper.byteArrayToHexString(keyId)).append("'").toString();
            c = m_db.query("keyinfotbl", null, bWhere, null, null, null, null);
            int cnt = c.getCount();
            if (cnt == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)c.close();
        }
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(FIDODebug.Debug) CustomLog.logSystem("FIDO", "SW Auth DB onCreate");
        db.execSQL(AuthenticatorDAO.getCreateStatement());
        db.execSQL(AttestationCertDAO.getCreateStatement());
        db.execSQL(PNGDAO.getCreateStatement());
        db.execSQL(PalletteDAO.getCreateStatement());
        db.execSQL(KeyInfoDAO.getCreateStatement());
        db.execSQL(AuthConfigDAO.getCreateStatement());
        db.execSQL(AuthConfigDAO.getInsertDefaultConfig());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS authenticatortbl");
        db.execSQL("DROP TABLE IF EXISTS certtble");
        db.execSQL("DROP TABLE IF EXISTS pngtbl");
        db.execSQL("DROP TABLE IF EXISTS pallettetbl");
        db.execSQL("DROP TABLE IF EXISTS keyinfotbl");
        db.execSQL("DROP TABLE IF EXISTS configtble");
        onCreate(db);
    }

    /**
     * Marks the open transaction to be committed by the next endTransaction. Any exception, for
     * example when no transaction is open, is printed and swallowed.
     */
    public void setTransactionSuccessful() {
        try {
            m_db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no WHERE clause, all five columns are overwritten in every config row. It returns true
     * only if exactly one row changed.
     */
    public boolean updateAuthConfig(AuthConfig authConfig) {

        try {
            ContentValues cv = new ContentValues();
            cv.put("userverify", authConfig.getUserVerify());
            cv.put("tokenlifetime", authConfig.getTokenLifeTime());
            cv.put("passcode", authConfig.getPassCode());
            cv.put("tokencreationtime", authConfig.getTokenCreationTime());
            cv.put("tokenvalue", authConfig.getTokenValue());
            return (m_db.update("configtble", cv, null, null) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The clause is built before the try, so anything thrown while building it reaches the caller.
     * It returns true only when exactly one authenticator has this aaid.
     */
    public boolean updateAuthenticatorIndex(byte[] aaid, byte authenticatorIndex) {
        String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").toString();
        try {
            ContentValues cv = new ContentValues();
            cv.put("authenticatorindex", new byte[]{authenticatorIndex});
            return (m_db.update("authenticatortbl", cv, bWhere, null) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the row by the object's own aaid and keyId and rewrites all four columns, including
     * those two keys with the same values. It returns true only for exactly one updated row.
     */
    public boolean updateKeyInfo(KeyInfo keyInfo) {
        String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(keyInfo.getAAID())).append("'").append(" and keyid = x'").append(ByteHelper.byteArrayToHexString(keyInfo.getKeyId())).append("'").toString();
        try {
            ContentValues cv = new ContentValues();
            cv.put("aaid", keyInfo.getAAID());
            cv.put("keyid", keyInfo.getKeyId());
            cv.put("khaccesstoken", keyInfo.getkHAccessToken());
            cv.put("signcounter", keyInfo.getSignCounter());
            long result = m_db.update("keyinfotbl", cv, bWhere, null);
            return (result == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets only the counter column. If no authenticator has this aaid, 0 rows change and the
     * result is false.
     */
    public boolean updateRegCounter(byte[] aaid, int regCounter) {
        String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").toString();
        try {
            ContentValues cv = new ContentValues();
            cv.put("regcounter", regCounter);
            int result = m_db.update("authenticatortbl", cv, bWhere, null);
            return (result == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes only the lifetime column of the config row. Other config fields keep their values.
     */
    public boolean updateTokenLifeTime(int tokenLifeTime) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("tokenlifetime", tokenLifeTime);
            return (m_db.update("configtble", cv, null, null) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stored as 1 or 0, like the attestation flags.
     */
    public boolean updateUserVerify(boolean userVerify) {
        try {
            ContentValues cv = new ContentValues();
            if (userVerify) {
                cv.put("userverify", 1);
            } else {
                cv.put("userverify", 0);
            }
            return (m_db.update("configtble", cv, null, null) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces only the wrap key. It returns true only when exactly one authenticator has this
     * aaid.
     */
    public boolean updateAuthenticatorWrapKey(byte[] aaid, byte[] wrapKey) {
        String bWhere = new StringBuilder().append("aaid = x'").append(ByteHelper.byteArrayToHexString(aaid)).append("'").toString();
        try {
            ContentValues cv = new ContentValues();
            cv.put("wrapkey", wrapKey);
            return (m_db.update("authenticatortbl", cv, bWhere, null) == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
