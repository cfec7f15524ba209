/*
 * Clears the manager's pattern view when run, but does nothing while the manager reports a started
 * pattern, so a delayed clear cannot wipe a new gesture.
 */
package com.quarira.transkey.pattern;

class Manager2ClearPatternRunnable implements Runnable {
    final TransKeyPatternManager2 manager;

    public Manager2ClearPatternRunnable(TransKeyPatternManager2 transKeyPatternManager2) {
        this.manager = transKeyPatternManager2;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (TransKeyPatternManager2.isPatternStarted(this.manager)) {
            return;
        }
        TransKeyPatternManager2.getPatternView(this.manager).clearPattern();
    }
}
