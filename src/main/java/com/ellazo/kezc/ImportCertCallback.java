/*
 * Receives the answer from the PIN prompt and starts a certificate import. A non-null result calls
 * KICAConnection.importCert with a CertImportCallback that carries this object and the entered
 * value. A null result is reported as a cancelled PIN entry.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.connection.KICAConnection;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaLog;

// PIN 입력 결과를 받아 인증서 불러오기를 수행한다.
class ImportCertCallback implements KICACertCallback {

    final KICACert cert;
    final String certFile;
    final KICACertCallback callback;
    final String pin;
    final KICACertUtil util;

    public ImportCertCallback(final KICACert cert, final String certFile, final KICACertCallback callback,
            final String pin, final KICACertUtil util) {
        this.cert = cert;
        this.certFile = certFile;
        this.callback = callback;
        this.pin = pin;
        this.util = util;
    }

    @Override
    public void onResult(String result) {
        if (result != null) {
            KicaLog.d("callPinIncludeOriginalValue result received");

            // Only exceptions thrown while the import is being started are caught here; results of
            // the import itself come back through CertImportCallback.
            try {
                KICAConnection.importCert(certFile, new CertImportCallback(this, result));
            } catch (Exception e) {
                e.printStackTrace();
                ErrorRes el = new ErrorRes(KICAResult.CODE_IMPORT_UNKOWN, KICAResult.MESSAGE_IMPORT_UNKOWN);
                callback.onResult(el.toJSON());
            }
            // Returning here keeps the cancel error below from also being sent.
            return;
        }

        ErrorRes el = new ErrorRes(KICAResult.CODE_IMPORT_CERT_PIN_CANCEL, KICAResult.MESSAGE_IMPORT_CERT_PIN_CANCEL);
        callback.onResult(el.toJSON());
    }

}
