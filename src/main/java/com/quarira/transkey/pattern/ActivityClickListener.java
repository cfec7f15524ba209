/*
 * Forwards every click on the view it is attached to into the given TransKeyPatternActivity by
 * calling its finishWithCancel method.
 */
package com.quarira.transkey.pattern;

import android.view.View;

class ActivityClickListener implements View.OnClickListener {
    final TransKeyPatternActivity activity;

    public ActivityClickListener(TransKeyPatternActivity transKeyPatternActivity) {
        this.activity = transKeyPatternActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.finishWithCancel();
    }
}
