/*
 * Handles the server's reply to a certificate export by sending one JSON result string to the
 * caller's KICACertCallback. onResponse reports success with the path given at construction, while
 * a malformed reply or onError reports an ErrorRes instead.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.connection.KICAConnectionCallback;
import com.ellazo.kezc.jsonobject.CertRelayRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaLog;

import org.json.JSONException;
import org.json.JSONObject;

class CertExportCallback implements KICAConnectionCallback {

    final KICACert cert;
    final String certPath;
    final KICACertCallback callback;

    public CertExportCallback(final KICACert cert, final String certPath, final KICACertCallback callback) {
        this.cert = cert;
	this.certPath = certPath;
        this.callback = callback;
    }

	@Override
	public void onResponse(String response) {
		try {
                    String resultCode = "";
                    String result_message = "";

                    // Both keys must be present, because getString throws JSONException on a
                    // missing key and that sends the export-JSON failure. Their values are only
                    // logged, and the result built below uses fixed success values.
                    final JSONObject jObject = new JSONObject(response);
                    resultCode = jObject.getString("resultCode");
                    result_message = jObject.getString("result_message");
                    KicaLog.d("resultCode - " + resultCode + " result_message - " + result_message);

                    CertRelayRes certRelayRes = new CertRelayRes();
                    certRelayRes.setResultCode(KICAResult.CODE_SUCCESS);
                    certRelayRes.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                    certRelayRes.setCertPath(certPath);
                    callback.onResult(certRelayRes.toJSON());

                }catch (JSONException e) {
                    ErrorRes errorRes = new ErrorRes(KICAResult.CODE_EXPORT_GET_CERTJSON_FAIL, KICAResult.MESSAGE_EXPORT_GET_CERTJSON_FAIL);
                    callback.onResult(errorRes.toJSON());
                }
	}

	@Override
	public void onError(int errorCode, String errorMsg) {
		// The connection's own errorCode is dropped, so the caller sees the fixed export-failure
		// code together with the connection's message.
		ErrorRes errorRes = new ErrorRes(KICAResult.CODE_EXPORT_CERT_FAIL, errorMsg);
        callback.onResult(errorRes.toJSON());
	}
}
