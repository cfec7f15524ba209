/*
 * A process-wide shutdown gate: a static flag guarded by one lock and condition. AIBTask blocks in
 * waitCoreShutDownInProgress while the flag is set, and setCoreShutDownFlag(false) wakes every
 * waiter.
 */
package com.zenvatra.saib.sdk;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/* Class : CoreShutDownInProgress */
public final class CoreShutDownInProgress {

    /**
     * The flag is volatile, so isCoreShutDownInProgress can read it without taking the lock.
     */
    private static volatile boolean isCoreShutDownInProgress = false;

    private final static ReentrantLock conditionMutex = new ReentrantLock();
    private final static Condition waitCond = conditionMutex.newCondition();

    public static boolean isCoreShutDownInProgress() {
        return isCoreShutDownInProgress;
    }

    /**
     * Clearing the flag wakes the threads blocked in waitCoreShutDownInProgress.
     */
    public static void setCoreShutDownFlag( boolean flag ) {
        try {
            conditionMutex.lock();
            isCoreShutDownInProgress = flag;
            if ( !isCoreShutDownInProgress ) {
                waitCond.signalAll();
            }
        } finally {
            conditionMutex.unlock();
        }
    }

    public static void waitCoreShutDownInProgress() {
        try {
            conditionMutex.lock();
            // The loop re-checks the flag after each wakeup, and interrupts are swallowed, so the
            // wait ends only when the flag is clear.
            while ( isCoreShutDownInProgress ) {
                try {
                    waitCond.await();
                } catch ( InterruptedException ignored ) {
                }
            }
        } finally {
            conditionMutex.unlock();
        }
    }



}
