/*
 * Adapts a BackWork_Type to WorkerBase: doWork delegates to the held work and then posts message 0
 * through the inherited handler, and updateGUI forwards to the same object.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;
import android.os.Message;

public class CMVPWork extends WorkerBase {

    BackWork_Type work;
    public Boolean finished;

    public CMVPWork(Context context){
        super(context);
        work = null;
        finished = false;
    }

    public CMVPWork(Context context, BackWork_Type work) {
        super(context);
        finished = false;
        this.work = work;
    }

    @Override
    public void doHandleMsg(Message msg) {

        switch (msg.what) {

            default:
                break;
        }
    }

    @Override
    public void updateGUI() {
        // Requires a work object from the two-argument constructor or setWork; with none, this
        // dereferences null.
        work.updateGUI();
    }

    public void setWork( BackWork_Type work )
    {
        this.work = work;
    }

    @Override
    public void doWork() {


        finished = false;
        this.work.doWork();
        // Posts what 0 only after the work returns; this class's doHandleMsg has no case for it.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void StartWork(boolean forceWait) {
        super.StartWork(forceWait);

    }
}
