/*
 * Handles a PIN entry screen's result Intent, but passes on a value derived from the PIN and
 * pinSeed instead of the PIN itself. An empty entry posts a mismatch toast when issuePage is set,
 * and null is passed for an empty entry or a cancel.
 */
package com.ellazo.kezc;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.kezc.sign.service.KICASIGN;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.sg.welleza.api.exception.SGCryptoException;

/*
* 사용자 PIN 인증 로직 처리
* */
class PinSecuValueCallback implements KICASIGN.Callback {

    final KICACert cert;
    final KICACertCallback callback;
    final String pinSeed;

    public PinSecuValueCallback(KICACert cert, KICACertCallback callback, String pinSeed){
        this.cert = cert;
        this.callback = callback;
        this.pinSeed = pinSeed;
    }

	@Override
	public void onReceived(Intent data) {
        if(data.hasExtra("resultCode")){
            if(data.getIntExtra("resultCode", 0) == Activity.RESULT_OK){

                if (data.getStringExtra("inputPw").equals("")) {
                    if(cert.issuePage){
                        cert.mActivity.runOnUiThread(new PinMismatchToast2(this));
                    }
                    callback.onResult(null);
                } else {
                    // If derivation throws, pinSecuValue stays null, so the callback gets the same
                    // null it receives for a cancel or an empty entry.
                    String pinSecuValue = null;
	        	    try {
		                pinSecuValue = KicaUtil.getPINSecuValue(data.getStringExtra("inputPw"), pinSeed);
                    } catch (SGCryptoException e) {
    	                KicaLog.e("Failed to get PIN secu value");
    	                e.printStackTrace();
                    }
    	            callback.onResult(pinSecuValue);
		        }

            } else if( data.getIntExtra("resultCode",0) == Activity.RESULT_CANCELED) {
                callback.onResult(null);
            }
        }
        // Clears issuePage after every handled Intent, whether or not the callback was called.
        cert.setIssuePage(false);
	}
}
