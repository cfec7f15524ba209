/*
 * Runs one authentication input for certificate issuance or use and reports its value to a static
 * callback. onCreate reads the cert type, user id and issue flag from the launching intent and
 * starts the input. When issuing, onActivityResult asks for the PIN or pattern twice, compares the
 * two entries, and then reports resultCode and inputPw. registerCallback stores the callback and
 * registers a CertReceiver for the three issue actions, and onDestroy unregisters it unless a
 * successful issuing input must still hear the issue broadcasts.
 */
package com.ellazo.kezc.sign.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellazo.kezc.sign.ACTION;
import com.ellazo.kezc.util.KicaLog;

public class CertReg extends BaseCertActivity {
    private KICASIGN.CERT certType;
    private String userId;
    /**
     * Value from the latest input, reset to empty after each report.
     */
    private String inputPassword = "";
    /**
     * First entry, held while the confirmation entry is awaited.
     */
    private String tempPassword = "";
    private boolean issuing = false;
    /**
     * Set after the first entry while issuing, so that the next PIN or pattern result is treated
     * as the confirmation.
     */
    private boolean checkAgain = false;
    /**
     * When true, onDestroy leaves the receiver registered for CertReceiver to remove.
     */
    private boolean keepReceiver = false;

    /**
     * Shared by every instance. It is set by registerCallback and also called directly by the
     * fingerprint error and cancel paths.
     */
    static KICASIGN.Callback callback;
    private static BroadcastReceiver receiver;

    public static BroadcastReceiver getReceiver() {
        return receiver;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        certType = (KICASIGN.CERT) getIntent().getSerializableExtra("cert");
        userId = getIntent().getStringExtra("userId");
        issuing = getIntent().getBooleanExtra("issue", false);
        KicaLog.d("cert - " + certType + " userId - " + userId + " issue - " + issuing);

        startCertInput(certType, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        KicaLog.d("CertReg requestCode - " + requestCode + " resultCode - " + resultCode);
        // Request code 1 is the PIN keypad from startCertInput, and its result arrives encrypted.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            inputPassword = decryptInputResult(this, data);
            KicaLog.d("issue - " + issuing + " checkAgain - " + checkAgain);
            if (issuing) {
                if (!checkAgain) {
                    checkAgain = true;
                    tempPassword = inputPassword == null ? "" : inputPassword;
                    startCertInput(certType, true);
                    return;
                } else {
                    // For example, a first entry of 1234 and a second of 1243 differ, so inputPw
                    // is reported as an empty string.
                    if (tempPassword.equals(inputPassword)) {
                        KicaLog.d("입력 일치");
                        tempPassword = "";
                    } else {
                        KicaLog.d("입력 불일치");
                        inputPassword = "";
                    }
                }
            } else {
                if (inputPassword == null) inputPassword = "";
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // Fingerprint input is taken only once, even when issuing.
            inputPassword = data.getStringExtra("KEY_CURR_PASS");
        } else if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            inputPassword = data.getStringExtra("PATTERN_VALUE");
            KicaLog.d("issue - " + issuing + " checkAgain - " + checkAgain);
            if (issuing) {
                if (!checkAgain) {
                    checkAgain = true;
                    tempPassword = inputPassword;
                    startCertInput(certType, true);
                    return;
                } else {
                    if (tempPassword.equals(inputPassword)) {
                        KicaLog.d("입력 일치");
                        tempPassword = "";
                    } else {
                        KicaLog.d("입력 불일치");
                        inputPassword = "";
                    }
                }
            }
        } else if (resultCode == 5 && requestCode == 2) {// fingerprint input returned an error
            if (data != null) {
                Intent tempIntent = new Intent();
                tempIntent.putExtra("resultCode", 5);
                tempIntent.putExtra("extraError", data.getStringExtra("extraError"));
                if (CertReg.callback != null) CertReg.callback.onReceived(tempIntent);
                finish();
                return;
            } else {
                Intent tempIntent = new Intent();
                tempIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
                if (CertReg.callback != null) CertReg.callback.onReceived(tempIntent);
                finish();
                return;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 2) { // fingerprint input canceled
            if (data != null) {
                String reasonError = data.getStringExtra("reason");
                KicaLog.e("reason - " + reasonError);
            }
            Intent tempIntent = new Intent();
            tempIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
            if (CertReg.callback != null) CertReg.callback.onReceived(tempIntent);
            finish();
            return;
        } else {
            finish();
        }

        Intent result = new Intent();

        if (resultCode == Activity.RESULT_OK) {
            result.putExtra("resultCode", Activity.RESULT_OK);
            result.putExtra("inputPw", inputPassword);

            if (callback != null) callback.onReceived(result);
            // A successful issuing input keeps the receiver, so the issue start, success and
            // failure broadcasts still reach the callback.
            keepReceiver = issuing;
            finish();
        } else { // any result other than RESULT_OK
            KicaLog.d("RESULT_CANCELED");
            result.putExtra("resultCode", Activity.RESULT_CANCELED);
            if (callback != null) callback.onReceived(result);
        }

        // Cleared so the entered value is not held on the activity after it has been reported.
        inputPassword = "";
    }

    @Override
    public void onDestroy() {
        // After an input for issuance is reported, the receiver stays for the issue broadcasts,
        // and CertReceiver unregisters it on the success or failure broadcast.
        if (!keepReceiver) LocalBroadcastManager.getInstance(this).unregisterReceiver(getReceiver());
        super.onDestroy();
    }

    /**
     * Each call replaces the static callback and receiver, and CertReceiver and onDestroy later
     * unregister by this reference. issueCert calls it right after starting CertReg.
     */
    public static void registerCallback(
            Context context,
            KICASIGN.Callback callback
    ) {
        CertReg.callback = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION.ACTION_CAS_CERT_ISSUE_START.name());
        filter.addAction(ACTION.ACTION_CAS_CERT_ISSUE_SUCCEED.name());
        filter.addAction(ACTION.ACTION_CAS_CERT_ISSUE_FAILED.name());

        CertReg.receiver = new CertReceiver(callback);
        LocalBroadcastManager.getInstance(context).registerReceiver(getReceiver(), filter);
    }
}
