/*
 * Shows the pattern-mismatch toast, using the activity of the owner's cert at the moment the
 * Runnable runs on the UI thread.
 */
package com.ellazo.kezc;

import android.widget.Toast;

// UI 쓰레드에서 Toast를 띄우기 위한 Runnable
class PatternMismatchToast implements Runnable {

    final PatternInputCallback owner;

    public PatternMismatchToast(PatternInputCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Toast.makeText(owner.cert.mActivity, "PATTERN 일치 하지 않습니다", Toast.LENGTH_SHORT).show();
    }
}
