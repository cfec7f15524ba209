/*
 * Abstract unit of background work: doWork runs the task, updateGUI shows its result.
 */
package com.quarira.transkey.cmvp;

public abstract class BackWork_Type implements WorkContract {

    public abstract void updateGUI();

    public abstract void doWork();
}
