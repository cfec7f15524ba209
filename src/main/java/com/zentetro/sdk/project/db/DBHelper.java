/*
 * Reads the menu SQLite database kept at mapData/db/menu.db under the app's files directory. Each
 * query method opens the file, reads, and closes it, so no connection is held between calls. On
 * any exception a method closes the database, sends a fixed error code and message to the SDK
 * engine, and returns null, which callers must tell apart from an empty result.
 */
package com.zentetro.sdk.project.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.data.response.ErrorData;
import com.zentetro.sdk.presentation.ZentetroViewModel;
import com.zentetro.sdk.project.data.response.MenuData;

import java.io.File;
import java.util.ArrayList;

public class DBHelper {

    /**
     * Both query methods build this same path inline, so a move of the file means editing all
     * three places.
     */
    public String getDBPath(Context context) {
        return context.getFilesDir().getAbsoluteFile() + "/mapData/db/menu.db";
    }

    /**
     * Returns the UPDATE_DATE of the first version row, "" when the table has no rows, or null
     * after reporting code 999.
     */
    public String getMenuVersion(Context context){
        String version = "";
        SQLiteDatabase db = null;
        try {
            // openOrCreateDatabase creates an empty file when none exists, so a missing database
            // shows up as a query failure on the absent table rather than here.
            db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir().getAbsoluteFile() + "/mapData/db/menu.db"), null);
            Cursor cursor = db.rawQuery("SELECT UPDATE_DATE FROM version", null);
            if (cursor != null && cursor.moveToFirst()) {
                version = cursor.getString(0);
            }
            if (cursor != null) cursor.close();
            db.close();
        }catch (Exception e){
            if (db != null) db.close();
            ZentetroSDK.getInstance().getEngine().onAPIResult(999,new ErrorData(ZentetroViewModel.ERROR.MENU_DB_VERSION_FAIL, ZentetroViewModel.getInstance().getErrorMsg(ZentetroViewModel.ERROR.MENU_DB_VERSION_FAIL)));
            e.getMessage();
            return null;
        }
        return version;
    }

    /**
     * Collects DEPTH4_NAME for each visible menu row in cursor order; an empty table gives an
     * empty list, a failure gives null after reporting code 998.
     */
    public ArrayList<MenuData> getMenuList(Context context) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir().getAbsoluteFile() + "/mapData/db/menu.db"), null);
            // IS_VISIBLE_MENU is compared to the text 'true', so rows that store 1 or TRUE are
            // left out.
            Cursor cursor = db.rawQuery("SELECT DEPTH4_NAME FROM Newmenu WHERE IS_VISIBLE_MENU = 'true'", null);
            ArrayList<MenuData> list = new ArrayList<>();
            // moveToFirst guards the do-while so that an empty cursor never reads a row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MenuData data = new MenuData();
                    data.setDepth4Name(cursor.getString(0));
                    list.add(data);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            db.close();
            return list;
        }catch (Exception e){
            if (db != null) db.close();
            ZentetroSDK.getInstance().getEngine().onAPIResult(998,new ErrorData(ZentetroViewModel.ERROR.MENU_DB_LIST_FAIL, ZentetroViewModel.getInstance().getErrorMsg(ZentetroViewModel.ERROR.MENU_DB_LIST_FAIL)));
            e.getMessage();
            return null;
        }
    }
}
