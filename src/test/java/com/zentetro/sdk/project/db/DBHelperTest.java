/*
 * Checks that DBHelper reads the menu version and the visible menu names from the menu DB. Without
 * a DB file, both reads return null and report errors to the ZentetroSDK engine callback.
 * createMenuDb is public and static so other tests build the same DB at the path DBHelper reads.
 */
package com.zentetro.sdk.project.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.core.ZentetroEngine;
import com.zentetro.sdk.data.response.ErrorData;
import com.zentetro.sdk.project.data.response.MenuData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /** The menu DB as the app keeps it: its version and the menu names, one of them hidden. */
    public static void createMenuDb(Context context) {
        File db = new File(new DBHelper().getDBPath(context));
        // Creates the directory of the DB path first so that opening the file can succeed.
        db.getParentFile().mkdirs();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        // The tables are created without IF NOT EXISTS, so this runs only against a path that
        // holds no such DB yet.
        sql.execSQL("CREATE TABLE version (UPDATE_DATE TEXT)");
        sql.execSQL("INSERT INTO version VALUES ('20240101')");
        sql.execSQL("CREATE TABLE Newmenu (DEPTH4_NAME TEXT, IS_VISIBLE_MENU TEXT)");
        // getMenuList must leave out the row marked false and return the other two in insertion
        // order.
        sql.execSQL("INSERT INTO Newmenu VALUES ('잔고', 'true'), ('이체', 'true'), ('숨김', 'false')");
        sql.close();
    }

    @After
    public void tearDown() {
        ZentetroSDK.getInstance().clearEngine();
    }

    @Test
    public void readsVersionAndVisibleMenus() {
        Context context = RuntimeEnvironment.getApplication();
        createMenuDb(context);
        DBHelper helper = new DBHelper();
        assertEquals("20240101", helper.getMenuVersion(context));
        List<String> names = new ArrayList<>();
        for (MenuData data : helper.getMenuList(context)) names.add(data.getDepth4Name());
        assertEquals(List.of("잔고", "이체"), names);
    }

    @Test
    public void withoutTheDbBothReadsFailToTheEngine() {
        Context context = RuntimeEnvironment.getApplication();
        // The engine starts with no callback, and the one added next receives the errors. It casts
        // every data object to ErrorData, so any other result type would throw inside it.
        ZentetroSDK.getInstance().init(context, null);
        List<String> errors = new ArrayList<>();
        ZentetroSDK.getInstance().addCallBack(new ZentetroEngine.Callback() {
            @Override
            public void onResult(int code, Object data) {
                errors.add(code + ":" + ((ErrorData) data).getCode());
            }
        });
        DBHelper helper = new DBHelper();
        assertNull(helper.getMenuVersion(context));
        assertNull(helper.getMenuList(context));
        // Both errors reach the callback only after the main looper is idled: first the version
        // read's, then the menu list read's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("999:1002", "998:1100"), errors);
    }
}
