/*
 * Downloads a certificate by id from the relay on its own thread and reports through a
 * KICAConnectionCallback. The reply is scanned for {name=value} pairs with KICAConnection's
 * pattern, keeping resultCode, message and pkcs12. On "2000" these are packed into JSON for
 * onResponse.
 */
package com.ellazo.kezc.connection;

import com.google.gson.Gson;
import com.ellazo.kezc.cert.util.certcopy.HTTPSRequest;
import com.ellazo.kezc.cert.util.certcopy.ResponseException;
import com.ellazo.kezc.util.KICAResult;

import java.util.HashMap;
import java.util.regex.Matcher;

class CertImportThread extends Thread {

    final String certId;
    final KICAConnectionCallback callback;

    public CertImportThread(String certId, final KICAConnectionCallback callback) {
        super();
        this.certId = certId;
        this.callback = callback;
    }

    @Override
    public void run() {

        String errorMsg = "";
        String rcvData = null;

        try {
            rcvData =  HTTPSRequest.getInstance().reqRelayCert(ConnectProperties.getURL_certDownURL(), this.certId);

        }catch (ResponseException e) {
            e.printStackTrace();
            errorMsg = "인증서 가져오기에 실패하였습니다.";
            callback.onError(KICAResult.CODE_NETWORK_ERROR, errorMsg);
            return;
        }

        if (rcvData == null) {
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "인증서 가져오기에 실패하였습니다.");
            return;
        }

        Matcher m = KICAConnection.getPattern().matcher(rcvData);

        String tempStr = null, tempData = null;
        String resultCode = "";
        // This stays "" if the reply has no pkcs12 pair, so a "2000" reply without one still
        // succeeds with an empty pkcs12byte.
        String pkcs12 = "";

        while(m.find()) {
            tempStr = m.group(1);
            tempData = m.group(2);

            if (tempStr.equals("resultCode")) {
                resultCode = tempData;
            }else if(tempStr.equals("message")) {
                errorMsg = tempData;
            }else if (tempStr.equals("pkcs12")){
                pkcs12 = tempData;
            }

        }

        if(resultCode != null && resultCode.equals("2000")){
            HashMap<String, Object> result = new HashMap<String, Object>();

            result.put("resultCode", resultCode);
            result.put("errorMsg", errorMsg);
            // The pkcs12 value is stored as a String, so Gson writes it as a JSON string.
            result.put("pkcs12byte", pkcs12);

            Gson gson = new Gson();
            callback.onResponse(gson.toJson(result));
        }
        else if(resultCode != null && !resultCode.equals("2000")){
            callback.onError(KICAResult.CODE_NETWORK_ERROR, errorMsg);
        }else{
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "PC에서 인증서를 전송하지 않았거나 전송에 실패했습니다.");
        }

    }
}
