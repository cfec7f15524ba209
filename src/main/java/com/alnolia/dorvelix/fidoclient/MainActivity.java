/*
 * Entry activity of the FIDO client. onCreate records the launching intent's silent flag and
 * finger message map, enables the client, and resets and then initializes ASMManager. onResume
 * passes the intent to UAFProcessor.ProcessRequest once ASMManager reports it is checked,
 * initialized and has app registration. Results of activities started during processing come back
 * through onActivityResult: RESULT_OK goes to UAFProcessor.ProcessResponse, and every other code
 * ends the activity. Every failure path clears ASMManager and UAFProcessor, resets
 * ACCESS_FIDOClient_STATE, and replies with a UAF_OPERATION_RESULT intent before calling finish.
 */
package com.alnolia.dorvelix.fidoclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alnolia.fido.uaf.exception.ErrorCode;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMList;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMManager;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMRequester;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMResponder;
import com.alnolia.dorvelix.fidoclient.process.UAFProcessor;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.dorvelix.fidoclient.util.KicaConstants;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity{

    /**
     * Static handle to the most recently created instance. appIdRegInfo and the ProcessRequest
     * call in onResume both use it as their context, so both need onCreate to have run first.
     */
    public static Activity procAct;
    /**
     * Gate read by isEnableClient. It is set true in onCreate and set false just before a request
     * is dispatched or when any non-OK activity result arrives. Being static, it is shared by all
     * instances in the process.
     */
    private static boolean clientstate;
    public final static int ACCESS_ACCEPTED_STATE = 0x00A4;
    public final static int ACCESS_REJECTION_STATE = 0x00A3;

    /**
     * Each failure and non-OK path below resets this to ACCESS_ACCEPTED_STATE. No code in this
     * class ever assigns ACCESS_REJECTION_STATE.
     */
    public static int ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
    private String uafType;
    public static int actColor;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int MY_PERMISSION_REQUEST = 100;
    private String appId = null;
    /**
     * onCreate replaces this map with the fingerMsg extra, which is null when the intent carries
     * no such extra. The value is then handed unchanged to ProcessRequest.
     */
    private HashMap<String, String> fingerMsgHmap = new HashMap<>();


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        procAct = this;

        // requestPermissions is asynchronous, so the setup below runs before the user answers the
        // permission dialog.
        checkPermission();

        if(getIntent() != null){
            CustomLog.logSystem("FIDO", "FIDO Client Silent Authenticator: " + getIntent().getBooleanExtra("isSilent", false));
            boolean isSilent = getIntent().getBooleanExtra("isSilent", false);
            fingerMsgHmap = (HashMap<String, String>) getIntent().getSerializableExtra("fingerMsg");

            CustomLog.logSystem("FIDO", "fingerMsgHmap main : " + fingerMsgHmap);

            // Stored in a static so code outside this activity can read the silent mode. A missing
            // extra yields false.
            KicaConstants.isSilent = isSilent;

            CustomLog.logSystem("FIDO", "isSilent : " + KicaConstants.isSilent);

        }

        // Logging only. The banner appears while the stored counter is 0, and a missing counter
        // also reads as 0. Nothing in this class changes the counter.
        if(CustomLog.bulkTestMode){
            int bulkcnt = getSharedPreferences("bulk", MODE_PRIVATE)
                    .getInt("bulkcnt", 0);
            if(bulkcnt == 0){
                CustomLog.logVerbose(ASMRequester.class, "========================bulk test mode=======================");
                CustomLog.logVerbose(ASMRequester.class, "reg ---> auth ---> auth ---> transaction ---> dereg ---> reg ---> opensettings");
                CustomLog.logVerbose(ASMRequester.class, "bulk mode : " + bulkcnt);
            }
            CustomLog.logVerbose(ASMRequester.class, "");
        }

        // The client is enabled and both managers are cleared of any earlier request before
        // ASMManager.init starts fresh. onResume dispatches only after init reports it is ready.
        turnOnClient();
        ASMManager.clear();
        UAFProcessor.clear();

        ASMManager.init(this);

        CustomLog.logPrintable(MainActivity.class, "FIDO Client onCreate");


        CustomLog.logInfo(MainActivity.class, "FIDO Client onCreate");

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether the activity finished with a result or was torn down by
        // the system.
        ASMList.initListDataCnt();
    }


    @Override
    public void onStart(){
        super.onStart();
        CustomLog.logPrintable(MainActivity.class, "FIDO Client onStart");
    }

    @Override
    public void onResume() {

        super.onResume();
        // Extras are read outside the try block. A missing extras bundle leaves uafType null
        // instead of failing here.
        uafType = getIntent().getStringExtra("UAFIntentType");
        // uafType is read again on each resume and only logged. Dispatch does not branch on it;
        // the whole intent goes to ProcessRequest.
        CustomLog.logPrintable(MainActivity.class, "FIDO Client onResume uafType : " + uafType);
        CustomLog.logInfo(MainActivity.class, "FIDO Client onResume uafType : " + uafType);

        try {
            // All three gates must pass before dispatch. If any fails, onResume returns without
            // setting a result and the activity stays open.
            if(ASMManager.checkedASM) {
                if (isEnableClient()) {
                    if (ASMManager.isInitialized() && ASMManager.isGetAppRegistration()) {
                        // Turning the client off before ProcessRequest matters when this activity
                        // resumes after an activity started by the processor. isEnableClient is
                        // then false, so the same request is not sent twice.
                        turnOffClient();
                        CustomLog.logPrintable(MainActivity.class, "UAFProcessor.ProcessRequest(this, getIntent()) called");
                        UAFProcessor.ProcessRequest(procAct, getIntent(), fingerMsgHmap);
                    }
                } else {
                    CustomLog.logPrintable(MainActivity.class, "clientstate is UAFClientDisable");
                }
            }
        } catch (UAFException e) {
            // Both catch blocks undo the shared processing state and answer the caller with
            // RESULT_CANCELED. A UAFException keeps its status code, narrowed to short. Any other
            // exception reports ErrorCode.UNKNOWN.
            e.printStackTrace();


            ASMManager.clear();
            UAFProcessor.clear();

            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;

            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName", getComponentName().flattenToString());
            replyData.putExtra("errorCode", (short) e.getStatusCode());
            setResult(RESULT_CANCELED, replyData);

            finish();
        } catch (Exception e) {
            e.printStackTrace();


            ASMManager.clear();
            UAFProcessor.clear();

            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;

            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName", getComponentName().flattenToString());
            replyData.putExtra("errorCode", ErrorCode.UNKNOWN);
            setResult(RESULT_CANCELED, replyData);

            finish();
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        CustomLog.logPrintable(MainActivity.class, "onActivityResult in...");
        CustomLog.logPrintable(MainActivity.class, "resultCode = " + resultCode);
        CustomLog.logPrintable(MainActivity.class, "requestCode = " + requestCode);
        CustomLog.logPrintable(MainActivity.class, "intent = " + ((intent != null) ? intent.toString() : "NULL"));
        CustomLog.logPrintable(MainActivity.class, "intent class = " + ((intent != null) ? intent.getClass().toString() : "NULL"));
        // Only RESULT_OK continues the operation through ProcessResponse. Every other code below
        // turns the client off, clears state and finishes.
        if (resultCode == RESULT_OK) {
            try {
                UAFProcessor.ProcessResponse(this, requestCode,	resultCode, intent);
            } catch (UAFException e) {

                // Same reply as the onResume failure path: the exception's status code narrowed to
                // short, returned with RESULT_CANCELED.
                ASMManager.clear();
                UAFProcessor.clear();

                int errorcode = e.getStatusCode();

                CustomLog.logInfo(ASMResponder.class, "MainActivity - onActivityResult - UAFException :  " + errorcode);

                ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;

                Intent replyData = new Intent();
                replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                replyData.putExtra("componentName", getComponentName().flattenToString());
                replyData.putExtra("errorCode", (short) e.getStatusCode());
                setResult(RESULT_CANCELED, replyData);

                finish();

                e.printStackTrace();

            }catch (Exception e) {

                e.printStackTrace();

                ASMManager.clear();
                UAFProcessor.clear();
                ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;

                Intent replyData = new Intent();
                replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
                replyData.putExtra("componentName", getComponentName().flattenToString());
                replyData.putExtra("errorCode", ErrorCode.UNKNOWN);
                setResult(RESULT_CANCELED, replyData);
                finish();

            }
        } else if (resultCode == 6){
            // For result codes 6, 5, 3, 7 and 8 the reply always carries ErrorCode.UNKNOWN. The
            // incoming code itself is passed on as this activity's result code instead of
            // RESULT_CANCELED.
            turnOffClient();
            ASMManager.clear();
            UAFProcessor.clear();

            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName", getComponentName().flattenToString());
            replyData.putExtra("errorCode", ErrorCode.UNKNOWN);
            setResult(resultCode, replyData);
            finish();

        } else if (resultCode == 5){
            turnOffClient();
            ASMManager.clear();
            UAFProcessor.clear();

            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName", getComponentName().flattenToString());
            replyData.putExtra("errorCode", ErrorCode.UNKNOWN);
            setResult(resultCode, replyData);
            finish();

        } else if (resultCode == 3){
            turnOffClient();
            ASMManager.clear();
            UAFProcessor.clear();

            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName", getComponentName().flattenToString());
            replyData.putExtra("errorCode", ErrorCode.UNKNOWN);
            setResult(resultCode, replyData);
            finish();

        } else if (resultCode == 7){
            turnOffClient();
            ASMManager.clear();
            UAFProcessor.clear();

            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName", getComponentName().flattenToString());
            replyData.putExtra("errorCode", ErrorCode.UNKNOWN);
            setResult(resultCode, replyData);
            finish();

        } else if (resultCode == 8){
            turnOffClient();
            ASMManager.clear();
            UAFProcessor.clear();

            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName", getComponentName().flattenToString());
            replyData.putExtra("errorCode", ErrorCode.UNKNOWN);
            setResult(resultCode, replyData);
            finish();
        } else {
            // Any other code, such as RESULT_CANCELED (0), is answered with RESULT_CANCELED. The
            // error code comes from the returned intent's extras, and Bundle.getShort yields 0
            // when the key is absent. Only a null intent falls back to ErrorCode.UNKNOWN.
            turnOffClient();
            ASMManager.clear();
            UAFProcessor.clear();
            ACCESS_FIDOClient_STATE = ACCESS_ACCEPTED_STATE;
            Intent replyData = new Intent();
            replyData.putExtra("UAFIntentType",
                    "UAF_OPERATION_RESULT");
            replyData.putExtra("componentName",
                    getComponentName().flattenToString());
            replyData.putExtra(
                    "errorCode",
                    (intent != null) ? intent.getExtras().getShort(
                            "errorCode")
                            : ErrorCode.UNKNOWN);
            setResult(RESULT_CANCELED, replyData);
            finish();
        }

    }


    /**
     * Static, so the flag is shared by every instance and survives the activity being recreated
     * within the same process.
     */
    public static boolean isEnableClient() {
        CustomLog.logPrintable(MainActivity.class, "isEnableClient called client : " + clientstate);
        return clientstate;
    }

    public static void turnOnClient() {
        clientstate = true;
        CustomLog.logPrintable(MainActivity.class, "turnOnClient called client : " + clientstate);
    }

    public static void turnOffClient() {
        clientstate = false;
        CustomLog.logPrintable(MainActivity.class, "turnOffClient called client : " + clientstate);
    }


    /**
     * Looks up registration data for appId through ASMDBHelper, using procAct as the Android
     * context. The boolean result is logged and then returned unchanged.
     */
    public static boolean appIdRegInfo(String appId, ArrayList<String> arrayList) {
        boolean regData = ASMDBHelper.getInstance(procAct).getAppIdInfo(appId, arrayList);

        CustomLog.logSystem("FIDO", "appIdRegInfo : " + regData);

        return regData;
    }

    /**
     * Ends the activity with RESULT_OK and only the isRegData flag. Unlike the other replies in
     * this class, it carries no UAF_OPERATION_RESULT type or error code.
     */
    private void returnRegId(boolean regData){
        Intent replyData = new Intent();

        replyData.putExtra("isRegData", regData);

        setResult(RESULT_OK, replyData);
        finish();
    }

    private void checkPermission(){

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_REQUEST);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST://권한요청1
                // An empty grantResults array, as happens when the request is interrupted, takes
                // the denial branch. Either way the only effect is a log line; processing never
                // waits on the answer.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CustomLog.logSystem("FIDO", "Permission");
                } else {
                    CustomLog.logSystem("FIDO", "Permission always deny");
                }
                break;
        }
    }
}
