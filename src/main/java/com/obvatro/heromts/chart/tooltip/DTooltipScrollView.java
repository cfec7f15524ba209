/*
 * A ScrollView whose touch handling can be switched off; the flag starts true, and while it is
 * false every touch event returns false without reaching ScrollView's own handling.
 */
package com.obvatro.heromts.chart.tooltip;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public final class DTooltipScrollView extends ScrollView {
    private boolean isScrollable = true;

    public DTooltipScrollView(Context context) {
        super(context);
    }

    public final boolean isScrollable() {
        return this.isScrollable;
    }

    public final void setScrollable(boolean scrollable) {
        this.isScrollable = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false tells the framework that this view did not consume the event.
        return !this.isScrollable ? false : super.onTouchEvent(ev);
    }
}
