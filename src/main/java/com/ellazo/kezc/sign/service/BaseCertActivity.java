/*
 * Base activity that launches the input screen for the chosen authentication type and decrypts
 * keypad results. startCertInput picks the input activity and a request code (1 for PIN, 2 for
 * fingerprint, 3 for pattern), and a subclass's onActivityResult matches on that code.
 * decryptInputResult turns the keypad's encrypted bytes back into text with the same
 * KeyDataManager that supplied the key.
 */
package com.ellazo.kezc.sign.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellazo.kezc.sign.common.util.UIConvertor;
import com.ellazo.kezc.sign.fingerprint.FingerPrint;
import com.ellazo.kezc.sign.pattern.Pattern;
import com.ellazo.smartweb.keypad_secure.KICASecureNumPad;
import com.ellazo.smartweb.keypad_secure.main.KeyDataException;
import com.ellazo.smartweb.keypad_secure.main.KeyDataManager;

abstract class BaseCertActivity extends Activity {

    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * 인증서 사용을 위한 인증단계 수행.
     *
     * @param certType     인증 타입 (FINGER, PIN, PATTERN)
     * @param isCheckPin   입력값 확인을 위한 2차 입력 여부
     *
     */
    public void startCertInput(KICASIGN.CERT certType, boolean isCheckPin) {

        Intent input = new Intent();

        switch (certType) {
            case PIN:

                // The keypad gets this key so that its result in NUM_RESULT can later be decrypted
                // by decryptInputResult.
                byte[] symmetricKey = KeyDataManager.getInstance(this).getSymmetricKey();

                input.setClass(this, KICASecureNumPad.class);
                input.putExtra("SECURITY_MODE", 1);
                // Limits the PIN to six digits, and passing isCheckPin shows the confirmation
                // subtitle for a second entry.
                input.putExtra("max_length", 6);
                if (isCheckPin == true) {
                    input.putExtra("sub_title_text", UIConvertor.getStringResourceByName(this, "secure_pin_check_title"));
                }
                input.putExtra("symmetricKey", symmetricKey);
                startActivityForResult(input, 1);
                return;
            case FINGER:
                input.setClass(this, FingerPrint.class);
                startActivityForResult(input, 2);
                return;
            case PATTERN:
                input.setClass(this, Pattern.class);
                startActivityForResult(input, 3);
                return;
            // NONE starts no activity, so no result ever arrives.
            default:
                return;
        }
    }

    /**
     * A decryption failure yields an empty string and a null result yields null. Otherwise the
     * bytes become text in the platform default charset.
     */
    public String decryptInputResult(Context context, Intent data) {

        byte[] result;
        byte[] inputByte = data.getExtras().getByteArray("NUM_RESULT");
        try {
            result = KeyDataManager.getInstance(context).getDecryptedData(inputByte);
        } catch (KeyDataException e) {
            e.printStackTrace();
            result = new byte[0];
        }

        if (result == null) return null;

        return new String(result);
    }
}
