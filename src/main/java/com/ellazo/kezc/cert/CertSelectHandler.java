package com.ellazo.kezc.cert;

import com.ellazo.kezc.cert.util.CertSet;
import com.ellazo.kezc.util.KicaLog;

/**
 * Passes the tapped certificate's path to the callback if one was given, then dismisses the dialog
 * in either case.
 */
class CertSelectHandler implements CertList.CertListAdapter.OnSelectedListener {
    final CertList owner;

    public CertSelectHandler(CertList paramCertList) {
        this.owner = paramCertList;
    }

    @Override
    public void OnSelected(int paramInt) {
        // The adapter position indexes the dialog's own list, which is the list the adapter shows.
        String str = ((CertSet) CertList.getCertSets(this.owner).get(paramInt)).getCertPath();
        KicaLog.d("getPath - " + str);
        if (CertList.getCallback(this.owner) != null) {
            CertList.getCallback(this.owner).onResult(str);
        }
        this.owner.dismiss();
    }
}
