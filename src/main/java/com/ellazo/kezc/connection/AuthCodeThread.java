/*
 * Fetches a relay authentication code on its own thread and reports through a
 * KICAConnectionCallback. The reply is scanned for {name=value} pairs with KICAConnection's shared
 * pattern. Result code "2000" produces a JSON object with the code and its validity time for
 * onResponse. Any other code sends the server's message to onError.
 */
package com.ellazo.kezc.connection;

import com.google.gson.Gson;
import com.ellazo.kezc.cert.util.certcopy.HTTPSRequest;
import com.ellazo.kezc.cert.util.certcopy.ResponseException;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaLog;

import java.util.HashMap;
import java.util.regex.Matcher;

class AuthCodeThread extends Thread {

    final KICAConnectionCallback callback;

    public AuthCodeThread(final KICAConnectionCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {

        String errorMsg = "";
        String rcvData = null;

        try {
            rcvData = HTTPSRequest.getInstance().reqRelayAuthCode(ConnectProperties.getURL_authCodeURL());

        } catch (ResponseException e) {
            e.printStackTrace();
            errorMsg = "인증번호 수신에 실패하였습니다.\n네트워크를 확인해 주세요." + e.getMessage();
            callback.onError(KICAResult.CODE_NETWORK_ERROR, errorMsg);
            return;

        }

        // A null body is reported as a network error instead of being parsed.
        if (rcvData == null) {
            callback.onError(KICAResult.CODE_NETWORK_ERROR, "인증번호 수신에 실패하였습니다.");
            return;
        }

        Matcher m = KICAConnection.getPattern().matcher(rcvData);
        String tempStr = null, tempData = null;
        String authcode = "", resultCode = "";
        // This stays -1 when the reply has no validTime pair, and is then sent as "-1".
        int counttime = -1;

        while(m.find()) {
            tempStr = m.group(1);
            tempData = m.group(2);

            if (tempStr.equals("resultCode")) {
                resultCode = tempData;
            }else if(tempStr.equals("message")) {
                errorMsg = tempData;
            }else if(tempStr.equals("authcode")) {
                authcode = tempData;
            }else if(tempStr.equals("validTime")) {
                // A non-numeric validTime makes parseInt throw NumberFormatException out of run,
                // and then no callback is made.
                counttime = Integer.parseInt(tempData);
            }

        }

        KicaLog.d("authcode - "+ authcode + " counttime - "+ counttime + " resultCode - " + resultCode);
        // resultCode starts as "" and a matched group is never null, so one of these two branches
        // always runs, and a reply with no resultCode pair goes to onError. For example,
        // "{resultCode=2000}{authcode=123456}{validTime=180}" yields
        // {"authcode":"123456","counttime":"180"}.
        if(resultCode != null && resultCode.equals("2000")){
            HashMap<String, Object> result = new HashMap<String, Object>();

            result.put("authcode",  authcode);
            result.put("counttime", String.valueOf(counttime));

            Gson gson = new Gson();
            callback.onResponse(gson.toJson(result));
        }
        else if(resultCode != null && !resultCode.equals("2000")){
            callback.onError(KICAResult.CODE_NETWORK_ERROR, errorMsg);
        }
    }

}
