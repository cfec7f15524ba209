/*
 * Runs FingerProcessActivity against a shadowed fingerprint manager that reports detected hardware
 * and one enrolled fingerprint. Creating the activity with an opType extra shows the verification
 * dialog. A simulated successful match, delivered once the main looper runs, finishes the activity
 * with RESULT_OK. The dialog's back button instead finishes it with result code 1.
 */
package com.alnolia.dorvelix.authenticator.finger.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint verification through AuthWrapper's dialog: a matching finger gives RESULT_OK, the back button 1. */
@RunWith(RobolectricTestRunner.class)
public class FingerProcessActivityTest {
    /**
     * Shadow of the system fingerprint manager, kept so a test can trigger a successful
     * authentication.
     */
    private ShadowFingerprintManager fm;

    @Before
    public void enrolledSensor() {
        Context app = RuntimeEnvironment.getApplication();
        // The fingerprint feature, detected hardware and one enrolled fingerprint are all set
        // before any activity is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
    }

    private FingerProcessActivity start(int opType) {
        // Only create() runs, so the dialog is checked right after onCreate. opType is passed as
        // an int extra.
        return Robolectric.buildActivity(FingerProcessActivity.class, new Intent().putExtra("opType", opType)).create().get();
    }

    @Test
    public void aMatchingFingerGivesOk() {
        FingerProcessActivity act = start(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The match result is delivered through the main looper, which is idled before the finish
        // is checked.
        fm.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void theBackButtonCancels() {
        // Here opType is 0, against 1 in the success test.
        FingerProcessActivity act = start(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The back button belongs to the dialog's view, so it is found through the dialog rather
        // than the activity.
        dialog.findViewById(act.getResources().getIdentifier("btn_back_activity", "id", act.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        assertEquals(1, shadowOf(act).getResultCode());
    }
}
