/*
 * Casts the CMP library's success object to a Map and stores it in the owning CMPProcess through
 * storeResult.
 */
package com.ellazo.kezc.cmp.util;

import com.sg.welleza.api.cmp.CMPEventListener;

import java.util.Map;

class CMPProcessListener implements CMPEventListener {
    final CMPProcess inst;

    public CMPProcessListener(CMPProcess inst) {
        this.inst = inst;
    }

    @Override
    public void onSuccess(Object obj) {
        CMPProcess.storeResult(inst, (Map)obj);
    }
}
