package com.quarira.transkey.cmvp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Runs {@link #doWork} on a thread (or in place when forceWait) and {@link #updateGUI} on the main thread after. */
public abstract class WorkerBase {

    protected final Context context;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            doHandleMsg(msg);
            updateGUI();
        }
    };

    protected WorkerBase(Context context) {
        this.context = context;
    }

    public abstract void doHandleMsg(Message msg);

    public abstract void updateGUI();

    public abstract void doWork();

    public void StartWork(boolean forceWait) {
        if (forceWait) {
            doWork();
        } else {
            new Thread(this::doWork).start();
        }
    }
}
