/*
 * Turns the result Intent from a PIN entry screen into the entered PIN, or null, for the
 * KICACertCallback. An empty entry and a cancel both give null, and only when cert.issuePage is
 * set does an empty entry also post a mismatch toast.
 */
package com.ellazo.kezc;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.kezc.sign.service.KICASIGN;

/*
* 사용자 PIN 인증 로직 처리
* */
class PinInputCallback implements KICASIGN.Callback {

    final KICACert cert;
    final KICACertCallback callback;

    public PinInputCallback(KICACert cert, KICACertCallback callback){
        this.cert = cert;
	this.callback = callback;
    }

	@Override
	public void onReceived(Intent data) {
        if(data.hasExtra("resultCode")){
            if(data.getIntExtra("resultCode", 0) == Activity.RESULT_OK){

                if (data.getStringExtra("inputPw").equals("")) {
                    // issuePage is read here before it is cleared at the end of this method.
                    if(cert.issuePage){
                        cert.mActivity.runOnUiThread(new PinMismatchToast(this));
                    }
                    callback.onResult(null);
                } else {
                    callback.onResult(data.getStringExtra("inputPw"));
                }

            } else if( data.getIntExtra("resultCode",0) == Activity.RESULT_CANCELED) {
                callback.onResult(null);
            }
        }
        // Runs after every handled Intent, including ones without a resultCode, which never reach
        // the callback.
        cert.setIssuePage(false);
	}
}
