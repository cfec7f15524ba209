/*
 * Walks checkStatusFingerPrint through its three states by changing Robolectric's package manager
 * and fingerprint shadows step by step on one activity. Each assertion therefore sees only the
 * change made just before it.
 */
package com.alnolia.dorvelix.fidoclient.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The fingerprint state through AuthWrapper: enrolled 201, none enrolled 202, no sensor 203. */
@RunWith(RobolectricTestRunner.class)
public class MiraeFingerPrintTest {

    @Test
    public void statusFollowsTheSensorAndEnrolment() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh activity reports no fingerprint feature, which gives 203.
        assertEquals(203, MiraeFingerPrint.checkStatusFingerPrint(act));

        // The feature flag plus detected hardware, with nothing enrolled, gives 202; enrolling one
        // default fingerprint then gives 201.
        shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fm = Shadow.extract(act.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(true);
        assertEquals(202, MiraeFingerPrint.checkStatusFingerPrint(act));
        fm.setDefaultFingerprints(1);
        assertEquals(201, MiraeFingerPrint.checkStatusFingerPrint(act));
    }
}
