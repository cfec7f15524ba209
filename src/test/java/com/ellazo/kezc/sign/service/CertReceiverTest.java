/*
 * Checks that CertReg.registerCallback passes issue broadcasts sent through LocalBroadcastManager
 * to the given callback, and that the registration ends after a success broadcast.
 */
package com.ellazo.kezc.sign.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.ellazo.kezc.sign.ACTION;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertReceiverTest {

    /** The issue broadcasts reach the caller's callback; the receiver stays only past START. */
    @Test
    public void issueBroadcastsReachTheCallbackUntilTheEnd() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        CertReg.registerCallback(context, intent -> received.add(intent.getAction()));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);

        broadcasts.sendBroadcast(new Intent(ACTION.ACTION_CAS_CERT_ISSUE_START.name()));
        broadcasts.sendBroadcast(new Intent(ACTION.ACTION_CAS_CERT_ISSUE_SUCCEED.name()));
        // LocalBroadcastManager queues broadcasts until the main looper runs. Idling here delivers
        // START and SUCCEED in send order, and the receiver is removed while SUCCEED is handled.
        shadowOf(Looper.getMainLooper()).idle();
        // after SUCCEED the receiver is gone, so a later FAILED reaches nobody
        broadcasts.sendBroadcast(new Intent(ACTION.ACTION_CAS_CERT_ISSUE_FAILED.name()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(ACTION.ACTION_CAS_CERT_ISSUE_START.name(), ACTION.ACTION_CAS_CERT_ISSUE_SUCCEED.name()), received);
    }
}
