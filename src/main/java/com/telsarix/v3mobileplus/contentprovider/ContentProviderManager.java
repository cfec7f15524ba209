/*
 * Connects the host app to the V3 Mobile Plus app through its content provider. Commands go out as
 * inserts of ContentValues built from key maps. Answers come back in one of two ways: encoded in
 * the last path segment of the returned Uri, or, for scans, through a SCAN_DONE broadcast that
 * triggers a query of a result table. One singleton holds the first Context it was given, the
 * registered receiver and the cached integrity value. requestTryContentProvider must succeed
 * before broadcasts are received, and requestTryFinishContentProvider unregisters the receiver;
 * results are passed to listener lists held by V3MobilePlusCtl.
 */
package com.telsarix.v3mobileplus.contentprovider;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.telsarix.v3mobileplus.interfaces.DebuggerManager;
import com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo;
import com.telsarix.v3mobileplus.interfaces.OptionsElement;
import com.telsarix.v3mobileplus.interfaces.SecureViewController;
import com.telsarix.v3mobileplus.interfaces.Utils;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusMalwareDetectListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusRootCheckResultListener;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusThreatAppListener;
import com.telsarix.v3mobileplus.interfaces.http.TDSConnectionMgr;
import com.telsarix.v3mobileplus.interfaces.parser.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContentProviderManager {
    private final String TAG = "ContentProviderManager";

    private static ContentProviderManager instance;
    /**
     * Passed as the first argument of every root-check callback; it starts at 0 and only the TDS
     * callback changes it, so realtime and pre-authentication results carry whatever the last TDS
     * answer set.
     */
    private int mIntegrity = 0; //캐시되어있떤 무결성 상태값관리

    /**
     * Set to true once a start command insert succeeds; nothing in this class resets it to false.
     */
    private boolean isContentProvider = false;
    private static Context mCtx;
    /**
     * Non-null only between a successful requestTryContentProvider and
     * requestTryFinishContentProvider, which uses it to decide whether to unregister.
     */
    private BroadcastReceiver mReceiver = null;
    private Utils utils = new Utils();
    /**
     * Handles SCAN_DONE broadcasts: status code 4 is delivered straight from the intent extras,
     * and any other scan code is resolved by querying the provider.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.telsarix.v3mobileplus.SCAN_DONE")) {
                // A missing extra yields 0, which reaches the default branch of
                // requestCommandQuery and does nothing.
                int scan = intent.getIntExtra("scan",0);   //1 (Malware) 2 (RootCHeck) 3 (TheatApp)
                if (scan == ContentProviderConst.DETECTED_STATUS) {
                    Log.d(TAG, "DETECTED_STATUS");
                    // Defaults to -1 when absent and is still forwarded to the status listeners.
                    int status = intent.getIntExtra("status", -1);
                    String param = intent.getStringExtra("param");
                    if (param != null && !param.isEmpty()) {
                        try {
                            JSONObject profile = new JSONObject(param);
                            String ra = profile.getString("RA");
                            Log.d(TAG, "profile = " + profile + " ra = " + ra);
                            // When the profile's RA is "N", detection is switched off on the
                            // provider side (isCase true adds the disable flag) and the local
                            // secure view is removed. getString throws if RA is missing; the catch
                            // absorbs this, and the listeners below are still notified.
                            if(ra.equals("N")) {
                                setSecureViewDetectionWithCp(true);
                                V3MobilePlusCtl.getInstance(mCtx).removeSecureViewOnMainThread();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Status listeners are notified whether or not param was present or parsed;
                    // the second argument is always an empty string.
                    ArrayList<V3MobilePlusResultListener> list =  V3MobilePlusCtl.getInstance(mCtx).getV3MobilePlusResultListener();
                    if(list != null && list.size() > 0){
                        for(V3MobilePlusResultListener listener : list){
                            listener.OnV3MobilePlusStatus(status, "");
                        }
                    }

                } else {
                    requestCommandQuery(scan);
                }
            }
        }
    };



    private ContentProviderManager(){
        super();
    }

    /**
     * Double-checked singleton: the Context is captured only when the instance is created, so
     * later calls ignore their ctx argument and every provider call uses the first one, which is
     * held statically for the life of the process.
     */
    public static ContentProviderManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (ContentProviderManager.class) {
                if (instance == null) {
                    instance = new ContentProviderManager();
                    mCtx = ctx;
                }
            }
        }
        return instance;
    }
    /**
     * request Parameters set
     */
    private ContentValues getContentProviderValue(HashMap<String,Object> hash){
        // Copies only Integer, String and Boolean values; entries of any other type, including
        // null, are silently dropped. For example, {command=3, pkgName="a.b"} becomes one int
        // value and one String value.
        ContentValues values = new ContentValues();
        for (Map.Entry<String,Object> entry : hash.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof Integer) {
                values.put(entry.getKey(), (Integer) entry.getValue());
            } else if (obj instanceof String) {
                values.put(entry.getKey(),(String)entry.getValue());
            }else if (obj instanceof Boolean) {
                values.put(entry.getKey(),(Boolean)entry.getValue());
            }
        }
        return values;
    }

    /**
     * ContentProvider insert 후 결과 값 Uri 추출
     */
    private Uri getUriInsertContentProviderValue(ContentValues values){
        // Returns the raw Uri from the insert so callers can read an answer from its last path
        // segment; the result is null when the insert yields no Uri.
        return mCtx.getContentResolver().insert(Uri.parse(ContentProviderConst.CONTENT_PROVIDER_URI),values);
    }
    /**
     * ContentProvider insert 후 결과 값 Uri 추출
     */
    private int insertContentProviderValue(ContentValues values){
        // Reduces the insert result to a status: 0 when a Uri comes back and 103 when it is null.
        // The Uri's content is ignored.
        Uri uri = mCtx.getContentResolver().insert(Uri.parse(ContentProviderConst.CONTENT_PROVIDER_URI),values);
        if(uri != null){
            return 0;
        }
        return 103;
    }
    /**
     * ContentProvider query
     */
    private Cursor queryContentResolver(Uri uri){
        // Queries the whole table with no projection, selection or sort order; the caller must
        // close the returned cursor.
        return mCtx.getContentResolver().query(uri,null,null,null,null);
    }

    /**
     * ContentProvider 검사 결과값 수신 DB 확인
     *
     */
    private void requestCommandQuery(int scan) {
        // Reads the result table that matches the scan code and passes it to the relevant
        // listeners. Every branch shares one cursor, which the finally block closes even on an
        // early return.
        Uri uri = null;
        Cursor cursor = null;
        try {
        switch (scan){
            case ContentProviderConst.DETECTED_MARWARE:{
                Log.d(TAG, "DETECTED_MARWARE");
                uri = Uri.parse(ContentProviderConst.CONTENT_QUERY_MALWARE);
                cursor = queryContentResolver(uri);
                // A null cursor ends the method without any listener call.
                if (cursor == null) {
                    return;
                }
                try {
                    ArrayList<DetectedMalwareInfo> detectedMalwareInfoList = new ArrayList<DetectedMalwareInfo>();
                    DetectedMalwareInfo detectedMalwareInfo = null;
                    // Each row becomes one DetectedMalwareInfo. The numeric columns are read as
                    // text and parsed, so a null or non-numeric value throws; the catch then drops
                    // the whole list and no callback is made.
                    while (cursor.moveToNext()) {
                        detectedMalwareInfo = new DetectedMalwareInfo();
                        detectedMalwareInfo.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
                        detectedMalwareInfo.setDetectTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("detectTime"))));
                        detectedMalwareInfo.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
                        detectedMalwareInfo.setMalwareType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("malwareType"))));
                        detectedMalwareInfo.setMalwareStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("malwareStatus"))));
                        detectedMalwareInfoList.add(detectedMalwareInfo);
                    }
                    ArrayList<V3MobilePlusMalwareDetectListener> list =  V3MobilePlusCtl.getInstance(mCtx).getV3MobilePlusMalwareDetectListener();
                    if(list != null && list.size() > 0){
                        for(V3MobilePlusMalwareDetectListener listener : list){
                            listener.OnMalwareDetected(detectedMalwareInfoList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };break;

            case ContentProviderConst.DETECTED_ROOT:{
                Log.d(TAG, "DETECTED_ROOT");
                uri = Uri.parse(ContentProviderConst.CONTENT_QUERY_ROOTCHECK);
                cursor = queryContentResolver(uri);
                if (cursor == null) {
                    return;
                }
                String packageName = "";
                String authToken = "";
                int result = -1;
                int realtime = -1;
                String info = "";
                // Only the last row survives the loop; with no rows, packageName stays empty and
                // result and realtime stay -1.
                while (cursor.moveToNext()) {
                    packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                    authToken = cursor.getString(cursor.getColumnIndex("authToken"));
                    result = cursor.getInt(cursor.getColumnIndex("result"));
                    info = cursor.getString(cursor.getColumnIndex("info"));
                    realtime = cursor.getInt(cursor.getColumnIndex("realtime"));
                }
                // Continues only if the last row names this app's package or the running app is
                // com.telsarix.v3mobileplus itself. With zero rows, packageName is "", so any
                // other app returns here.
                if (!mCtx.getPackageName().equals(packageName) && !mCtx.getPackageName().equals("com.telsarix.v3mobileplus")) {
                    return;
                }
                if (realtime > 0) { //실시간 결과는 TDS 인증 없이 바로 전달
                    // A positive realtime value is passed through as the fourth argument; the TDS
                    // path below always passes 0.
                    ArrayList<V3MobilePlusRootCheckResultListener> list =  V3MobilePlusCtl.getInstance(mCtx).getV3MobilePlusRootCheckResultListener();
                    if(list != null && list.size() > 0){
                        for(V3MobilePlusRootCheckResultListener listener : list){
                            listener.onScanResult(mIntegrity, result, info, realtime);
                        }
                    }
                    return;
                }

                try {
                    V3MobilePlusCtl.getInstance(mCtx).getTeamViewerHostExclude();
                    //---------------------------------------------------------
                    // 1. tds server 요청 처리
                    //---------------------------------------------------------
                    if (authToken == null || authToken.isEmpty()) {
                        // Without a token, an integrity check is requested and the listeners get
                        // the result at once with the current mIntegrity; execution then still
                        // continues to the TDS request with the empty token.
                        V3MobilePlusCtl.getInstance(mCtx).requestIntegrityCheck();
                        ArrayList<V3MobilePlusRootCheckResultListener> list =  V3MobilePlusCtl.getInstance(mCtx).getV3MobilePlusRootCheckResultListener();
                        if(list != null && list.size() > 0){
                            for(V3MobilePlusRootCheckResultListener listener : list){
                                // When bit 0x10 of the root-check scope is set, info must be JSON
                                // with an int detectedType, and any value other than 1 routes info
                                // through DebuggerManager.checkDebugger before delivery. If info
                                // is not JSON, this throws; the outer catch then skips the
                                // remaining listeners and the TDS request.
                                if((V3MobilePlusCtl.getInstance(mCtx).getRootcheckScope() & 0x10) > 0){
                                    JSONObject jsonObject = new JSONObject(info);
                                    int detectType = (int) jsonObject.get("detectedType");
                                    if(detectType != 1){
                                        listener.onScanResult(mIntegrity, result, DebuggerManager.getInstance().checkDebugger(info), 0);
                                    }else{
                                        listener.onScanResult(mIntegrity, result, info, 0);
                                    }
                                }else{
                                    listener.onScanResult(mIntegrity, result, info, 0);
                                }
                            }
                        }
                    }
                    // Copies for the callback, which can only capture effectively final locals.
                    String finalInfo = info;
                    int finalResult = result;
                    TDSConnectionMgr.TDSConnectionCallback callback = new TDSConnectionMgr.TDSConnectionCallback() {
                        @Override
                        public void onTDSResult(String result) {
                            // Maps the TDS answer onto mIntegrity: the four listed codes give 1,
                            // "-2" and "-4" keep their own value, and anything else gives 0. For
                            // example, "-2009" sets 1 and "-3" sets 0. A null result throws here.
                            if (result.equals("-2004")
                                || result.equals("-2008")
                                || result.equals("-2009")
                                || result.equals("-2011")) {
                                mIntegrity = 1;
                            }else {
                                if (result.equals("-2")) {
                                    mIntegrity = -2;
                                } else if (result.equals("-4")) {
                                    mIntegrity = -4;
                                } else {
                                    mIntegrity = 0;
                                }
                            }

                            // result check

                            ArrayList<V3MobilePlusRootCheckResultListener> list =  V3MobilePlusCtl.getInstance(mCtx).getV3MobilePlusRootCheckResultListener();
                            // Listeners are notified again with the updated mIntegrity, using the
                            // same 0x10 debugger rule as above; here a JSON parsing exception is
                            // not caught and escapes the callback.
                            if(list != null && list.size() > 0){
                                for(V3MobilePlusRootCheckResultListener listener : list){
                                    if((V3MobilePlusCtl.getInstance(mCtx).getRootcheckScope() & 0x10) > 0){
                                        JSONObject jsonObject = new JSONObject(finalInfo);
                                        int detectType = (int) jsonObject.get("detectedType");
                                        if(detectType != 1){
                                            listener.onScanResult(mIntegrity, finalResult, DebuggerManager.getInstance().checkDebugger(finalInfo), 0);
                                        }else{
                                            listener.onScanResult(mIntegrity, finalResult, finalInfo, 0);
                                        }
                                    }else{
                                        listener.onScanResult(mIntegrity, finalResult, finalInfo, 0);
                                    }
                                }
                            }
                        }
                    };
                    // Sends the token, which may be empty or null, for authentication; the
                    // callback above runs when TDS answers.
                    new TDSConnectionMgr().reuqestTdsAuth(authToken, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };break;

            case ContentProviderConst.DETECTED_THREAT:{
                Log.d(TAG, "DETECTED_THREAT");
                uri = Uri.parse(ContentProviderConst.CONTENT_QUERY_THREAT);
                cursor = queryContentResolver(uri);
                if (cursor == null) {
                    return;
                }
                String info = "";
                // As in the root branch, only the last row's threat column is kept; with no rows,
                // an empty string is delivered.
                while(cursor.moveToNext()){
                    info = cursor.getString(cursor.getColumnIndex("threat"));
                }
                ArrayList<V3MobilePlusThreatAppListener> list =  V3MobilePlusCtl.getInstance(mCtx).getV3MobilePlusThreatAppListener();
                if(list != null && list.size() > 0){
                    for(V3MobilePlusThreatAppListener listener : list){
                        listener.OnThreatAppScanCompleted(info);
                    }
                }
            };break;

            // Unknown codes, including the 0 produced by a missing extra, do nothing.
            default:{
            };break;
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean isContentProvider() {
        return isContentProvider;
    }

    /**
     * ThreatApp 기능 사용가능 여부 확인
     */
    public synchronized boolean isThreatAppUsableWithCp() {
        // Returns true only when the insert's Uri ends in the segment "1"; a provider below the
        // required version, a null Uri or any other segment gives false.
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return false;
        }

        Log.d(TAG, "isThreatAppUsableWithCp");
        Uri uri = null;
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_THREATAPP_IS_USABLE,"");
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        ContentValues values = getContentProviderValue(hash);
        uri = getUriInsertContentProviderValue(values);
        if(uri != null && uri.getLastPathSegment() != null && !uri.getLastPathSegment().isEmpty()){
            if(uri.getLastPathSegment().equals("1")){
                return true;
            }
        }
        return false;
    }

    /**
     * ContentProvider SecureView 탐지 설정
     */
    private int setSecureViewDetectionWithCp(boolean isCase) {
        // Returns 112 without sending when the provider is below the secure-view version,
        // otherwise the insert status (0 or 103). isCase true adds the enable flag set to false;
        // false sends the command without that flag.
        if (utils.isV3MPLowerVersionForSecureView(mCtx)) {
            return 112;
        }
        Log.d(TAG, "setSecureViewDetectionWithCp");
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_SECUREVIEW_DETECTION,"");
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        if(isCase){
            hash.put(ContentProviderConst.CONTENT_VALUE_SECUREVIEW_IS_DETECTION_ENABLE, false);
        }
        ContentValues values = getContentProviderValue(hash);
        return insertContentProviderValue(values);
    }


    /**
     * ContentProvider ROOTCHECK 사용권한 설정 실행 가능여부 확인
     */
    public synchronized int checkRootCheckerPermissionWithCp(){
        // The provider's answer is the last path segment parsed as an int, and -1 means no usable
        // Uri. A non-numeric segment throws NumberFormatException to the caller.
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return 112;
        }
        Log.d(TAG, "checkRootCheckerPermissionWithCp");
        Uri uri = null;
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_ROOTCHECK_PERMISSION_CHECK,"");
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        ContentValues values = getContentProviderValue(hash);
        uri = getUriInsertContentProviderValue(values);
        if(uri != null && uri.getLastPathSegment() != null && !uri.getLastPathSegment().isEmpty()){
            return Integer.parseInt(uri.getLastPathSegment());
        }
        return -1;
    }
    /**
     * ContentProvider ThreatApp 사용권한 설정 실행 가능여부 확인
     */
    public synchronized int checkThreatAppScanPermissionWithCp(){
        // Uses the same protocol as the root permission check.
        // requestThreatAppScanPermissionWithCp and startThreatAppScanWithCP call it while already
        // holding this instance's lock, which the synchronized call simply re-enters.
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return 112;
        }
        Log.d(TAG, "checkThreatAppScanPermissionWithCp");
        Uri uri = null;
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_THREATAPP_PERMISSION_CHECK,"");
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        ContentValues values = getContentProviderValue(hash);
        uri = getUriInsertContentProviderValue(values);
        if(uri != null){
            if(uri.getLastPathSegment() != null && !uri.getLastPathSegment().isEmpty()){
                return Integer.parseInt(uri.getLastPathSegment());
            }

        }
        return -1;
    }

    /**
     * ContentProvider ROOTCHECK 사용권한 설정 요청
     */
    public synchronized int requestRootCheckerPermissionWithCp(){
        // Sends the permission request and returns the provider's numeric answer from the Uri, or
        // -1 without one; unlike the threat-app variant, it does not check first.
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return 112;
        }
        Log.d(TAG, "requestRootCheckerPermissionWithCp");
        Uri uri = null;
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_ROOTCHECK_PERMISSION_REQ,"");
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        ContentValues values = getContentProviderValue(hash);
        uri = getUriInsertContentProviderValue(values);
        if(uri != null && uri.getLastPathSegment() != null && !uri.getLastPathSegment().isEmpty()){
            return Integer.parseInt(uri.getLastPathSegment());
        }
        return -1;
    }
    /**
     * ContentProvider ThreatApp 사용권한 설정 요청
     */
    public synchronized int requestThreatAppScanPermissionWithCp(){
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return 112;
        }
        // The request insert is sent only when the check answers 109, and its status (0 or 103) is
        // returned. Any other check result, including -1 and 0, is returned unchanged; -1 comes
        // from the end of the method only if building or inserting throws.
        int ret = checkThreatAppScanPermissionWithCp();
        if(ret == 109){
            try{
                HashMap<String,Object> hash = new HashMap<String,Object>();
                hash.put(ContentProviderConst.CONTENT_VALUE_THREATAPP_PERMISSION_REQ,"");
                hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
                ContentValues values = getContentProviderValue(hash);
                return insertContentProviderValue(values);
            }catch(Exception e){
                Log.e(TAG, "requestThreatAppScanPermissionWithCp failed", e);
            }
        }else{
            return ret;
        }
        return -1;
    }

    /**
     * ContentProvider 실행 요청 및 결과값 전달 Listener BroadcastReceiver 등록
     */
    public int requestTryContentProvider(String key, int phase,
                                         Bundle extraData, OptionsElement options) {
        // Sends the start command with license and phase; on success it registers the SCAN_DONE
        // receiver and notifies start listeners. Returns 112 for a provider below the required
        // version, 103 for a null key or a failed insert, and 0 otherwise.
        if(utils.isV3MPLowerVersion(mCtx) == true){
        	return 112;
        }
        Log.d(TAG, "requestTryContentProvider");
        int ret = 0;

        if(key != null){
            HashMap<String,Object> hash = new HashMap<String,Object>();
            hash.put(ContentProviderConst.CONTENT_VALUE_COMMAND, phase);
            hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME, mCtx.getPackageName());
            hash.put(ContentProviderConst.CONTENT_VALUE_LICENSEKEY,key);
            // extraData must not be null whenever key is set; INTRO_TYPE defaults to 0.
            int introType = extraData.getInt("INTRO_TYPE", 0);
            hash.put(ContentProviderConst.CONTENT_VALUE_INTRO_TYPE, introType);
            OptionsElement finalElement = null;
            if(options != null) {
                int rootcheckscope = options.getRootCheckScope();
                // Bit 0x400 is cleared before sending by rebuilding the options with the XORed
                // scope; for example, scope 0x410 goes out as 0x10. The rebuilt element receives
                // only the deleted-apps, exception-apps, timeout and scope values.
                if ((rootcheckscope & 0x400) > 0) {
                    rootcheckscope = rootcheckscope ^ 0x400;
                    OptionsElement.Builder builder = new OptionsElement.Builder(mCtx);
                    finalElement = builder.setExcludeDeletedApps(options.isExcludeDeletedApps())
                            .setExcludeExceptionApps(options.isExcludeExceptionsApps())
                            .setTimeOut(options.getTimeout())
                            .setRootCheckScope(rootcheckscope).build();
                } else {
                    finalElement = options;
                }
                Log.d(TAG, "finalElement = " + finalElement.toString());
                // The options' toString output is parsed as JSON and serialised again, so it must
                // be valid JSON text.
                JSONObject jObject = new JSONObject(finalElement.toString());
                hash.put(ContentProviderConst.CONTENT_VALUE_OPTIONSELEMENT, jObject.toString());
            }
            ContentValues values = getContentProviderValue(hash);
            ret = insertContentProviderValue(values);
            if (ret == 103) {
                return ret;
            } else {
                setContentProvider(true);

                IntentFilter filter = new IntentFilter("com.telsarix.v3mobileplus.SCAN_DONE");
                mReceiver = receiver;
                // Registered on each successful start; mReceiver keeps the reference that
                // requestTryFinishContentProvider uses to unregister.
                mCtx.registerReceiver(mReceiver, filter);

                ArrayList<V3MobilePlusResultListener> list = V3MobilePlusCtl.getInstance(mCtx).getV3MobilePlusResultListener();
                if(list != null && list.size() > 0){
                    for(V3MobilePlusResultListener listener : list){
                        listener.OnV3MobilePlusStarted();
                    }
                }
            }
            // Reached only after a successful insert; detection is set without the disable flag.
            setSecureViewDetectionWithCp(false);
        }else{
            ret = 103;
        }
        return ret;
    }
    /**
     * ContentProvider 종료 요청 및 등록된 listener 등록 해제
     */
    public void requestTryFinishContentProvider(String license, int phase) {
        // Disables secure-view detection, passes -999 to setSecureViewDeviceIdWithCp and to the
        // local SecureViewController, sends the finish command, then unregisters the receiver if
        // one is held. The finish insert's status is ignored.
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return;
        }
        setSecureViewDetectionWithCp(true);
        setSecureViewDeviceIdWithCp(-999);
        SecureViewController.getInstance(mCtx).setDeviceId(-999);
        Log.d(TAG, "requestTryFinishContentProvider");

        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_COMMAND,phase);
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        hash.put(ContentProviderConst.CONTENT_VALUE_LICENSEKEY,license);

        ContentValues values = getContentProviderValue(hash);
        insertContentProviderValue(values);

        // Guarded because unregistering a receiver that is not registered throws
        // IllegalArgumentException; clearing the field makes a repeated finish skip this step.
        if(mReceiver != null) {
            mCtx.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void setContentProvider(boolean flag) {
        isContentProvider = flag;
    }

    public void setSecureViewDeviceIdWithCp(int deviceID) {
        if (utils.isV3MPLowerVersionForSecureView(mCtx)) {
            return;
        }
        Log.d(TAG, "setSecureViewDeviceIdWithCp");
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_SECUREVIEW_SET_DEVICEID,"");
        hash.put(ContentProviderConst.CONTENT_VALUE_SECUREVIEW_DEVICEID,deviceID);
    }
    /**
     * ContentProvider ROOTCHECK start
     */
    public void startRootCheckWithCp(int option){
        // Nothing is returned and the insert status is dropped; root results are read only when a
        // SCAN_DONE broadcast with code 2 reaches the receiver.
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return;
        }
        Log.d(TAG, "startRootCheckWithCp");
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_ROOTCHECK_START,"");
        hash.put(ContentProviderConst.CONTENT_VALUE_ROOTCHECK_OPTION,option);
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        ContentValues values = getContentProviderValue(hash);
        insertContentProviderValue(values);
    }
    /**
     * ContentProvider ThreatApp 검사 start
     */
    public synchronized int startThreatAppScanWithCP(int scanType, int option){
        // scanType is both the value of the start key and the switch selector. Type 1 and unknown
        // types are sent directly; type 2 is sent only when the permission check answers 0,
        // otherwise 103 is returned without sending.
        if(utils.isV3MPLowerVersion(mCtx) == true){
            return 112;
        }
        Log.d(TAG, "startThreatAppScanWithCP");
        HashMap<String,Object> hash = new HashMap<String,Object>();
        hash.put(ContentProviderConst.CONTENT_VALUE_THREATAPP_START,scanType);
        hash.put(ContentProviderConst.CONTENT_VALUE_THREATAPP_OPTION,option);
        hash.put(ContentProviderConst.CONTENT_VALUE_PACKAGENAME,mCtx.getPackageName());
        ContentValues values = getContentProviderValue(hash);
        switch (scanType) {
            case ContentProviderConst.TYPE_THREATAPPSCAN:
                return insertContentProviderValue(values);
            case ContentProviderConst.TYPE_THREATAPPSCAN_WITH_INFO:
                if(checkThreatAppScanPermissionWithCp() == 0){
                    return insertContentProviderValue(values);
                }
                return 103;
            default:
                return insertContentProviderValue(values);
        }
    }
}
