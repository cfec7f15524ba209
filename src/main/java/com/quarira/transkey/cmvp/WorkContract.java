package com.quarira.transkey.cmvp;

/** A piece of background work and its screen update. */
public interface WorkContract {
    void updateGUI();

    void doWork();
}
