/*
 * Receives the answer from the PIN prompt for certificate issuance. A non-null PIN is stored in
 * cert.pwData, and a JSON body of refNo, authCd and certTxId is sent to the issue URL with an
 * IssueResponseCallback attached. A null result is reported as a cancelled PIN. Every path ends by
 * calling cert.setIssuePage(false).
 */
package com.ellazo.kezc;

import com.google.gson.Gson;
import com.ellazo.kezc.connection.ConnectProperties;
import com.ellazo.kezc.connection.KICAConnection;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaLog;

import java.util.HashMap;
import java.util.Map;

// PIN 입력 결과를 받아 인증서 발급 요청을 서버로 보낸다.
class PinIssueCallback implements KICACertCallback {

    final KICACert cert;
    final String refNo;
    final String password;
    final String authCd;
    final String certTxId;
    final KICACertCallback callback;
    final KICACertUtil util;


    public PinIssueCallback(final KICACert cert, final String refNo, final String password, final String authCd, final String certTxId,
                            final KICACertCallback callback, final KICACertUtil util) {
        this.cert = cert;
        this.refNo = refNo;
        this.password = password;
        this.authCd = authCd;
        this.certTxId = certTxId;
        this.callback = callback;
        this.util = util;
    }


    @Override
    public void onResult(String result) {
        Gson gson = new Gson();

        //핀번호 설정했는데 null이 넘어오면..
        if(result != null){
            KicaLog.d("result received");
            // pwData must be set before the request goes out, because the response handler reads
            // it to encrypt the key and to fill authPassword.
            cert.pwData = result;

            if(refNo != null && refNo != null && password != null){

                // The body carries only refNo, authCd and certTxId. password stays local, and the
                // response handler uses it to derive the container password.
                Map<String,String> map = new HashMap<>();
                map.put("refNo", refNo);
                map.put("authCd",authCd);
                map.put("certTxId", certTxId);
                String msg = gson.toJson(map);

                KicaLog.d("issue req msg : " + msg);
                KicaLog.d("issue Server URL : " + cert.issueCertUrl);
                KicaLog.d("URL_IssueRequest : " + ConnectProperties.getURL_IssueRequest());
                // Only exceptions raised by send itself become CODE_NETWORK_ERROR with the
                // exception's message. Replies and transport errors go to IssueResponseCallback.
                try {
                    //인증서 발급 서버 통신
                    KICAConnection.send(ConnectProperties.getURL_IssueRequest(), "", msg, new IssueResponseCallback(this));
                }catch (Exception e) {
                    e.printStackTrace();

                    ErrorRes el = new ErrorRes(KICAResult.CODE_NETWORK_ERROR, e.getMessage());
                    callback.onResult(el.toJSON());
                }
            }else{

                ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_INVALID_PARAMETER, KICAResult.MESSAGE_ISSUE_INVALID_PARAMETER);
                callback.onResult(el.toJSON());
            }

        }else{
            ErrorRes el = new ErrorRes(KICAResult.CODE_ISSUE_PIN_CANCEL, KICAResult.MESSAGE_ISSUE_PIN_CANCEL);
            callback.onResult(el.toJSON());
        }

        // This runs after every branch, failures included, so the issue page flag is cleared
        // whatever the outcome.
        cert.setIssuePage(false);
    }


}
