/*
 * On a row selection, looks up that certificate's directory path by position and logs it. It
 * passes the path to the dialog's callback when one exists, and then always dismisses the dialog.
 */
package com.ellazo.kezc.cert;

import com.ellazo.kezc.util.KicaLog;

class CertSelectHandler implements CertList.CertListAdapter.OnSelectedListener {
    final CertList owner;

    public CertSelectHandler(CertList owner) {
        this.owner = owner;
    }

    @Override
    public void OnSelected(int position) {
        String certPath = CertList.getCertSets(this.owner).get(position).getCertPath();
        KicaLog.d("getPath - " + certPath);
        if (CertList.getCallback(this.owner) != null) {
            CertList.getCallback(this.owner).onResult(certPath);
        }
        this.owner.dismiss();
    }
}
