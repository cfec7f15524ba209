/*
 * Adapts a connection callback to the generic result callback. A response passes through
 * unchanged, and an error becomes its message followed by the code in parentheses, so "failed"
 * with code 3 gives "failed(3)".
 */
package com.ellazo.kezc;

import com.ellazo.kezc.connection.KICAConnectionCallback;

class ConnectionResultCallback implements KICAConnectionCallback {
    final KICACert cert;
    final KICACertCallback callback;

    public ConnectionResultCallback( KICACert cert, KICACertCallback callback)
    {
        this.cert = cert;
        this.callback = callback;
    }

    @Override
    public void onResponse(String response) {
        callback.onResult(response);
    }

    @Override
    public void onError(int code, String message) {
        callback.onResult(message+"("+String.valueOf(code)+")");
    }
}
