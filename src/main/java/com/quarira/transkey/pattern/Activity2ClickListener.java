/*
 * Forwards every click on the view it is attached to into the given TransKeyPatternActivity2 by
 * calling its cancelWithResult method.
 */
package com.quarira.transkey.pattern;

import android.view.View;

class Activity2ClickListener implements View.OnClickListener {
    final TransKeyPatternActivity2 activity;

    public Activity2ClickListener(TransKeyPatternActivity2 transKeyPatternActivity2) {
        this.activity = transKeyPatternActivity2;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.activity.cancelWithResult();
    }
}
