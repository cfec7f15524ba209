/*
 * Checks a PIN entered by the user against the stored private key under certDir. It derives a
 * value from the PIN and pinSeed and tries to decrypt signPriN with it. It then reports one JSON
 * result to the wrapped callback: success, wrong PIN, too many failures, missing key, read error
 * or cancel. Success also resets the PIN fail count through cert.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.jsonobject.AuthRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.sign.common.util.FileUtil;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.util.Hex;

import java.io.IOException;

/*
* 입력된 PIN으로 개인키 복호화 여부 확인
* */
class PinAuthCallback implements KICACertCallback{

    final KICACert cert;
    final KICACertCallback callback;
    final String certDir;
    /**
     * Second input, with the entered PIN, when deriving the decryption value.
     */
    final String pinSeed;
    final KICACertUtil util;

    public PinAuthCallback(final KICACert cert, String certDir, String pinSeed, KICACertCallback callback, KICACertUtil util){
        this.cert = cert;
	this.certDir = certDir;
	this.pinSeed = pinSeed; 
        this.callback = callback;
        this.util = util;
    }


	@Override
	public void onResult(String originValue) {
        // A null value is treated as the user cancelling PIN entry.
        if (originValue != null) {

            // certDir is joined without a separator, so it must already end with one, as the
            // import save paths do.
            String savePath = certDir + "signPriN";
            String pinSecuValue = "";
            try {
                pinSecuValue = KicaUtil.getPINSecuValue(originValue, pinSeed);
            } catch (SGCryptoException e) {
                KicaLog.e("Failed to get PIN secu value");
                e.printStackTrace();
                ErrorRes errorRes = new ErrorRes(KICAResult.CODE_EXPORT_GET_CERTAUTHPWD_FAIL, KICAResult.MESSAGE_EXPORT_GET_CERTAUTHPWD_FAIL);
                callback.onResult(errorRes.toJSON());
                return;
            }

            // Without signPriN at this path, the result is the no-certificate error rather than a
            // PIN failure.
            if (FileUtil.isFileExist(savePath)) {  // 보내려는 경로에 개인키가 있을 경우
                try {
                    byte[] priKeyByte = SGFile.readBytes(savePath);
                    // A non-null result from decryptKey means the PIN is correct.
                    if (util.decryptKey(priKeyByte, pinSecuValue) != null) {
                        AuthRes authRes = new AuthRes();
                        authRes.setResultCode(KICAResult.CODE_SUCCESS);
                        authRes.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                        // The raw PIN is hex-encoded and then Base64-encoded. For PIN "12" the
                        // bytes 0x31 0x32 give "3132", which becomes "MzEzMg==".
                        authRes.setAuthPassword( SGBase64.encode( Hex.encode(originValue.getBytes()).getBytes()));

                        callback.onResult(authRes.toJSON());
                        // The fail count is reset only after the callback has returned.
                        cert.pinFailCountReset();
                    } else {


                        /*인증 실패시 카운트 제한*/
                        int PW_Cnt = KICACert.sharedPreferences.getInt(String.valueOf(KicaDefine.TYPE_PIN), -1);
                        // PW_Cnt is read from preferences under the TYPE_PIN key, and is -1 when
                        // absent.
                        ErrorRes errorRes;

                        // authFailCount decides between the count-exceeded error and a plain
                        // wrong-PIN error.
                        if (cert.authFailCount(PW_Cnt, KicaDefine.TYPE_PIN)) {
                            errorRes = new ErrorRes(KICAResult.CODE_AUTH_PIN_COUNT_FAIL, KICAResult.MESSAGE_AUTH_PIN_COUNT_FAIL);
                        } else {
                            errorRes = new ErrorRes(KICAResult.CODE_AUTH_PIN_FAIL, KICAResult.MESSAGE_AUTH_PIN_FAIL);
                        }
                        callback.onResult(errorRes.toJSON());
                    }

                } catch (IOException e) {
                    // A failed read of the key file is reported as an unknown PIN error.
                    e.printStackTrace();
                    KicaLog.e(e.getMessage());
                    ErrorRes errorRes = new ErrorRes(KICAResult.CODE_AUTH_PIN_UNKOWN, KICAResult.MESSAGE_AUTH_PIN_UNKOWN);
                    callback.onResult(errorRes.toJSON());
                }

            } else {
                ErrorRes errorRes = new ErrorRes(KICAResult.CODE_AUTH_NONE_CERT_LIST, KICAResult.MESSAGE_AUTH_NONE_CERT_LIST);
                callback.onResult(errorRes.toJSON());
            }

        } else {
            ErrorRes errorRes = new ErrorRes(KICAResult.CODE_AUTH_PIN_CANCEL, KICAResult.MESSAGE_AUTH_PIN_CANCEL);
            callback.onResult(errorRes.toJSON());
        }
	}
}
