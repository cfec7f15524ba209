/*
 * Tests FingerprintCertManager with a local CMP certificate server and Robolectric's fingerprint
 * shadow. Each fingerprint prompt is answered by calling authenticationSucceeds or
 * authenticationFails on that shadow. Each test gets its manager from manager(), which requires
 * init to return 0 and turns on auto-sign with an interval of 60. Results arrive through the
 * callback into the results list and the failures counter, which the assertions read in order. The
 * tests cover storing a certificate behind a fingerprint, signing first with a prompt and then
 * inside the auto-sign window without one, a failed fingerprint, and init with nothing enrolled.
 */
package com.dalronia.certmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import com.dalronia.securedata.SecureData;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

import certserver.CmpServer;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCertManagerTest {
    private Context context;
    private CmpServer ca;
    private ShadowFingerprintManager finger;
    /**
     * Each success appends {operation, code, value}, so results.get(0) is the first prompt
     * answered and results.get(1) the second.
     */
    private final List<Object[]> results = new ArrayList<>();
    private int failures;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        // A fresh CA for each test, closed again in tearDown.
        ca = new CmpServer();
        finger = org.robolectric.shadow.api.Shadow.extract(context.getSystemService(FingerprintManager.class));
        // Hardware present and one enrolled fingerprint is the state in which init must return 0;
        // the last test removes the enrolment to get -1.
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
    }

    @After
    public void tearDown() throws Exception {
        ca.close();
    }

    private FingerprintCertManager manager() {
        FingerprintCertManager fcm = new FingerprintCertManager(context);
        assertEquals(0, fcm.init());
        fcm.setAutoSign(true);
        fcm.setAutoSignInterval(60);
        fcm.setFingerprintCertManagerCallback(new FingerprintCertManager.Callback() {
            public void onAuthenticationError(int id, CharSequence s) { }
            public void onAuthenticationFailed() { failures++; }
            public void onAuthenticationHelp(int id, CharSequence s) { }
            public void onAuthenticationSucceeded(FingerprintCertManager.OPERATION op, int code, byte[] value) {
                results.add(new Object[] {op, code, value});
            }
        });
        return fcm;
    }

    @Test
    public void storeBehindFingerprintThenSignWithinTheAutoWindowAndDelete() throws Exception {
        KSCertificate cert = KSCertificateManagerTest.issue(context, ca, "Jung");
        FingerprintCertManager fcm = manager();
        // addFingerprint returns 0 at once; the registration result comes through the callback
        // when the prompt below succeeds.
        assertEquals(0, fcm.addFingerprint(cert, new SecureData(KSCertificateManagerTest.PASSWORD.getBytes()), true));
        finger.authenticationSucceeds();
        assertEquals(FingerprintCertManager.OPERATION.REGIST_CERT, results.get(0)[0]);
        assertEquals(FingerprintCertManager.RESULT_READY_TO_SAVE, results.get(0)[1]);
        assertEquals(1, fcm.getCertifcateList().size());
        KSCertificate stored = fcm.getCertifcateList().get(0);

        byte[] data = "order 10 shares".getBytes("UTF-8");
        // With no fingerprint given yet, the automatic sign returns an empty array and the
        // remaining window is negative; the signature arrives through the callback after the
        // prompt.
        assertEquals(0, fcm.CMSSign_Auto(stored, data).length);
        assertTrue(fcm.getRemainTimeOfAutoSign() < 0);
        finger.authenticationSucceeds();
        Object[] signed = results.get(1);
        assertEquals(FingerprintCertManager.OPERATION.CMS_SIGN, signed[0]);
        assertEquals(FingerprintCertManager.RESULT_SIGNED, signed[1]);
        // The signature is the third element of the callback's entry and is checked against the
        // same data and the stored certificate.
        KSCertificateManagerTest.verifyCms((byte[]) signed[2], data, stored);

        // inside the window no fingerprint is asked for
        assertTrue(fcm.getRemainTimeOfAutoSign() > 0);
        // This time the signature is the return value itself, so it is verified without touching
        // the results list.
        KSCertificateManagerTest.verifyCms(fcm.CMSSign_Auto(stored, data), data, stored);

        fcm.deleteCertAndKey(stored);
        assertTrue(fcm.getCertifcateList().isEmpty());
    }

    @Test
    public void unknownFingerprintSignsNothing() throws Exception {
        KSCertificate cert = KSCertificateManagerTest.issue(context, ca, "Yoon");
        FingerprintCertManager fcm = manager();
        assertEquals(0, fcm.saveCertAndKey(cert, new SecureData(KSCertificateManagerTest.PASSWORD.getBytes())));
        // This sign call waits for a fingerprint; the failing answer must reach
        // onAuthenticationFailed and add no success entry.
        fcm.koscomBriefSign(fcm.getCertifcateList().get(0), new byte[] {1});
        finger.authenticationFails();
        assertEquals(1, failures);
        assertTrue(results.isEmpty());
    }

    @Test
    public void noEnrolledFingerprintFailsInit() {
        // With no enrolled fingerprint, init returns -1 before any callback is set.
        finger.setDefaultFingerprints(0);
        FingerprintCertManager fcm = new FingerprintCertManager(context);
        assertEquals(-1, fcm.init());
    }
}
