package com.ellazo.kezc.cert;

import android.view.View;

/**
 * Forwards a row tap to the adapter's selection listener, using the position fixed when the row
 * was bound.
 */
class CertItemClickListener implements View.OnClickListener {
    final CertList.CertListAdapter adapter;
    final int position;

    public CertItemClickListener(CertList.CertListAdapter paramCertListAdapter, int paramInt) {
        this.adapter = paramCertListAdapter;
        this.position = paramInt;
    }

    @Override
    public void onClick(View paramView) {
        this.adapter.selectionListener.OnSelected(this.position);
    }
}
