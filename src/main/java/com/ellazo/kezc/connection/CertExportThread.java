/*
 * Uploads certificate data, its password and its name to the relay upload URL on its own thread,
 * then reports through a KICAConnectionCallback. The reply is scanned for {name=value} pairs with
 * KICAConnection's pattern. Only resultCode and message are kept, and other pairs are skipped.
 */
package com.ellazo.kezc.connection;

import com.google.gson.Gson;
import com.ellazo.kezc.cert.util.certcopy.HTTPSRequest;
import com.ellazo.kezc.cert.util.certcopy.ResponseException;
import com.ellazo.kezc.util.KICAResult;

import java.util.HashMap;
import java.util.regex.Matcher;

class CertExportThread extends Thread {

    final String certData;
    final String sessionId;
    final String certPassword;
    final String certName;
    final KICAConnectionCallback callback;

    /**
     * Parameters bind positionally in the order sessionId, certData, certPassword, certName.
     */
    public CertExportThread(String sessionId, String certData, String certPassword, String certName, final KICAConnectionCallback callback) {
        super();
        this.sessionId = sessionId;
        this.certData = certData;
        this.certPassword = certPassword;
        this.certName = certName;
        this.callback = callback;
    }

    @Override
    public void run() {

        String errorMsg = "";
        String rcvData = null;

        try{
            rcvData = HTTPSRequest.getInstance().sendRelayCert(ConnectProperties.getURL_certUpURL(), this.sessionId, this.certData, this.certPassword, this.certName);

        }catch (ResponseException e) {
            e.printStackTrace();
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "인증서 내보내기에 실패했습니다. \n 인증번호 또는 네트워크를 확인해 주세요.");
            return;

        }

        // A null reply is reported with a shorter fixed message than the exception path uses.
        if (rcvData == null) {
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "인증서 내보내기에 실패했습니다.");
            return;
        }

        Matcher m = KICAConnection.getPattern().matcher(rcvData);
        String tempStr = null, tempData = null;
        String resultCode = "";

        while(m.find()) {
            tempStr = m.group(1);
            tempData = m.group(2);

            if (tempStr.equals("resultCode")) {
                resultCode = tempData;
            }else if(tempStr.equals("message")) {
                errorMsg = tempData;
            }

        }

        // For example, "{resultCode=2000}{message=OK}" yields
        // {"resultCode":"2000","result_message":"OK"}.
        if(resultCode != null && resultCode.equals("2000")){
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("resultCode", resultCode);
            result.put("result_message", errorMsg);

            Gson gson = new Gson();
            callback.onResponse(gson.toJson(result));
        }
        else if(resultCode != null && !resultCode.equals("2000")){
            callback.onError(KICAResult.CODE_NETWORK_ERROR, errorMsg);
        }else{
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "인증서 내보내기에 실패했습니다. \n 인증번호 또는 네트워크를 확인해 주세요.");
        }

    }
}
