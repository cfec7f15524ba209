package com.telsarix.v3mobileplus.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside V3 app's content provider (authority com.telsarix.v3mobileplus.provider),
 * which is a device scanner that can't be had here. It takes the commands that
 * ContentProviderManager inserts, answers a root check with "not rooted" and a threat app scan with
 * "no threat" for the package that asked, and tells the app through the SCAN_DONE broadcast, as the
 * V3 app does. Register it in a run or test with Robolectric's buildContentProvider.
 */
public class V3AppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.telsarix.v3mobileplus.provider";
    public static final String ACTION_SCAN_DONE = "com.telsarix.v3mobileplus.SCAN_DONE";

    private String rootPackage = "";
    private int rootOption;
    private String threatResult = "";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String pkg = values.getAsString("pkgName");
        if (values.containsKey("command")) {
            int phase = values.getAsInteger("command");
            if (phase == 1) {
                broadcastStatus(1);
            }
            return answer(uri, "0");
        }
        if (values.containsKey("startRoot")) {
            rootPackage = pkg;
            Integer option = values.getAsInteger("option");
            rootOption = option == null ? 0 : option;
            broadcastScan(2);
            return answer(uri, "0");
        }
        if (values.containsKey("startThreat")) {
            threatResult = "[]";
            broadcastScan(3);
            return answer(uri, "0");
        }
        if (values.containsKey("isThreatAppUsable")) {
            return answer(uri, "1");
        }
        // Permission checks and requests, secure view settings: granted.
        return answer(uri, "0");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String what = uri.getLastPathSegment();
        if ("root".equals(what)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"packageName", "authToken", "result", "info", "realtime"});
            JSONObject info = new JSONObject();
            try {
                info.put("detectedType", 0);
                info.put("option", rootOption);
                info.put("description", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            cursor.addRow(new Object[]{rootPackage, "", 0, info.toString(), 0});
            return cursor;
        }
        if ("threat".equals(what)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"threat"});
            cursor.addRow(new Object[]{threatResult});
            return cursor;
        }
        if ("scan".equals(what)) {
            return new MatrixCursor(new String[]{"packageName", "detectTime", "filePath", "malwareType", "malwareStatus"});
        }
        return null;
    }

    private Uri answer(Uri uri, String code) {
        return Uri.withAppendedPath(uri, code);
    }

    private void broadcastScan(int scan) {
        getContext().sendBroadcast(new Intent(ACTION_SCAN_DONE).putExtra("scan", scan));
    }

    private void broadcastStatus(int status) {
        // The V3 app runs in its own process: its status arrives a moment after the start command has
        // returned (and the caller, on its own thread, has registered its receiver), not during the insert.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            main.post(() ->
                    getContext().sendBroadcast(new Intent(ACTION_SCAN_DONE).putExtra("scan", 4).putExtra("status", status)));
        }).start();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
