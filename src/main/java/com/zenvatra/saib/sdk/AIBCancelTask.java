/*
 * Runs a core cancel on a background thread: it returns at once if a shutdown is already flagged,
 * and otherwise, while any SDK reference is held, sets the shutdown flag before calling cancel.
 */
package com.zenvatra.saib.sdk;

import android.os.AsyncTask;

import com.zenvatra.saib.api.SmartAIBSDK;
import com.zenvatra.saib.core.KWJSSmartAIBCore;

/* Class : AIBCancelTask */
public class AIBCancelTask extends AsyncTask <Void, Void, Void> {

    @Override
    public Void doInBackground( Void... params ) {
        if ( CoreShutDownInProgress.isCoreShutDownInProgress() ) {
            return null;
        }

        if ( SmartAIBSDK.getRefCount() > 0 ) {
            CoreShutDownInProgress.setCoreShutDownFlag( true );
            KWJSSmartAIBCore.cancel();
        }

        return null;
    }

}
