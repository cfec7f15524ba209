/*
 * Clears the manager's pattern view when run, unless the manager reports a pattern in progress, so
 * a newly started gesture survives a delayed clear.
 */
package com.quarira.transkey.pattern;

class ClearPatternRunnable implements Runnable {
    final TransKeyPatternManager manager;

    public ClearPatternRunnable(TransKeyPatternManager transKeyPatternManager) {
        this.manager = transKeyPatternManager;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (TransKeyPatternManager.isPatternInProgress(this.manager)) {
            return;
        }
        TransKeyPatternManager.getPatternView(this.manager).clearPattern();
    }
}
