/*
 * A process-wide scrolling flag, kept in a static field that is read through the singleton or
 * directly; startScrolling raises it at once, and finishScrolling lowers it after a delay on the
 * main handler.
 */
package com.obvatro.component.scrollview;

import com.obvatro.App;

public final class DScrollState {
	public static final DScrollState INSTANCE = new DScrollState();
	public static boolean isScrolling = false;
	private static final Runnable CLEAR_SCROLLING = () -> {
		isScrolling = false;
	};

	private DScrollState() {
	}

	public final void finishScrolling() {
		// Clears the flag 150 ms later; a startScrolling made in between cancels the pending
		// clear.
		App.AppState.getMainHandler().postDelayed(CLEAR_SCROLLING, 150L);
	}

	public final boolean isScrolling() {
		return isScrolling;
	}

	/**
	 * Leaves any pending delayed clear in place, so that clear can still reset a true written
	 * here.
	 */
	public final void setScrolling(boolean scrolling) {
		isScrolling = scrolling;
	}

	public final void startScrolling() {
		App.AppState.getMainHandler().removeCallbacks(CLEAR_SCROLLING);
		isScrolling = true;
	}
}
