/*
 * Converts the relay server's reply into an auth-code result. The body must be JSON with string
 * fields authcode and counttime, and counttime is parsed as an integer validity time. A malformed
 * body or a missing field yields CODE_AUTH_CODJSON_FAIL.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.connection.KICAConnectionCallback;
import com.ellazo.kezc.jsonobject.AuthCodeRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaLog;

import org.json.JSONException;
import org.json.JSONObject;

class RelayAuthCodeCallback implements KICAConnectionCallback {

    final KICACert cert;
    final KICACertCallback callback;

    public RelayAuthCodeCallback(KICACert cert, KICACertCallback callback) {
        this.cert = cert;
        this.callback = callback;
    }

    @Override
    public void onResponse(String responseBody) {
        KicaLog.d("getRelayAuthCode responseBody - " + responseBody);
        try {
            JSONObject jo = new JSONObject(responseBody);

            AuthCodeRes al = new AuthCodeRes();
            al.setResultCode(KICAResult.CODE_SUCCESS);
            al.setResultMsg(KICAResult.MESSAGE_SUCCESS);
            // getString throws JSONException when a key is absent, and the catch below reports
            // that as a JSON failure.
            al.setAuthCode(jo.getString("authcode"));
            al.setValidTime(Integer.parseInt(jo.getString("counttime")));

            callback.onResult(al.toJSON());
            return;
        } catch (JSONException e) {
            ErrorRes el = new ErrorRes(KICAResult.CODE_AUTH_CODJSON_FAIL, KICAResult.MESSAGE_AUTH_CODJSON_FAIL);
            callback.onResult(el.toJSON());
            return;
        }
    }

    @Override
    public void onError(int code, String message) {
        // The connection's own error code is replaced by CODE_AUTH_COD_FAIL, and only its message
        // is passed on.
        ErrorRes el = new ErrorRes(KICAResult.CODE_AUTH_COD_FAIL, message);
        callback.onResult(el.toJSON());
        return;

    }
}
