/*
 * Sends a session id and a certificate id to the relay on a separate thread and expects nothing
 * back. There is no callback: a reply is only logged, and a ResponseException is only printed.
 */
package com.ellazo.kezc.connection;

import com.ellazo.kezc.cert.util.certcopy.HTTPSRequest;
import com.ellazo.kezc.cert.util.certcopy.ResponseException;
import com.ellazo.kezc.util.KicaLog;

class CertConfirmThread extends Thread {

    final String certId;
    final String sessionId;

    public CertConfirmThread(String sessionId,  String certId) {
        super();
        this.sessionId = sessionId;
        this.certId = certId;
    }

    @Override
    public void run() {

        try {
            String recvData = HTTPSRequest.getInstance().sendRelayCertOk(this.sessionId, this.certId);

            if(recvData != null){
                KicaLog.d("response - " + recvData);
            }

        } catch (ResponseException e) {
            e.printStackTrace();
        }

    }

}
