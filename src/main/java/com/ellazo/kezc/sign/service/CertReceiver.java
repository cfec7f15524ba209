/*
 * Forwards issuance broadcasts to the caller's callback. It unregisters the receiver CertReg holds
 * once any broadcast other than issue-start arrives, so the start event keeps it listening for the
 * final success or failure.
 */
package com.ellazo.kezc.sign.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ellazo.kezc.sign.ACTION;

class CertReceiver extends BroadcastReceiver {

    final KICASIGN.Callback callback;

    public CertReceiver(KICASIGN.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent data) {

        //인증서 발급시작이 아닌 성공 또는 실패에서 Broadcast register를 해제한다.
        if (!ACTION.ACTION_CAS_CERT_ISSUE_START.included(data)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(CertReg.getReceiver());
        }

        if (this.callback != null) this.callback.onReceived(data);
    }
}
