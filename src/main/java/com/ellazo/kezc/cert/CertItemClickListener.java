/*
 * Click listener for one list row: it keeps the row position it was built with and reports that
 * position to the adapter's selection listener on every tap.
 */
package com.ellazo.kezc.cert;

import android.view.View;

class CertItemClickListener implements View.OnClickListener {
    final CertList.CertListAdapter adapter;
    final int position;

    public CertItemClickListener(CertList.CertListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        this.adapter.selectionListener.OnSelected(this.position);
    }
}
