/*
 * Turns the result Intent from a pattern entry screen into a string for the KICACertCallback.
 * RESULT_OK with text passes the pattern on, while an empty entry posts a mismatch toast and
 * passes null, as does a cancel.
 */
package com.ellazo.kezc;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.kezc.sign.service.KICASIGN;

/*
* 사용자 패턴 인증 로직 처리
* */
class PatternInputCallback implements KICASIGN.Callback {

    final KICACert cert;
    final KICACertCallback callback;

    public PatternInputCallback(KICACert cert, KICACertCallback callback){
        this.cert = cert;
	this.callback = callback;
    }

	@Override
	public void onReceived(Intent data) {
        if(data.hasExtra("resultCode")){
            if(data.getIntExtra("resultCode", 0) == Activity.RESULT_OK){

                if (data.getStringExtra("inputPw").equals("")) {
                    cert.mActivity.runOnUiThread( new PatternMismatchToast(this) );
                    callback.onResult(null);
                } else {
                    callback.onResult(data.getStringExtra("inputPw"));
                }

            } else if( data.getIntExtra("resultCode",0) == Activity.RESULT_CANCELED) {
                callback.onResult(null);
            }
        }
        // Reached after every handled Intent. A missing resultCode extra or any other code gets
        // here without calling the callback.
        cert.setIssuePage(false);
	}
}
