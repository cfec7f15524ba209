/*
 * Tests fingerprint registration and unlock for an issued certificate: CertReg starts the
 * FingerPrint activity and the test plays that activity by hand. The fingerprint helper builds the
 * started screen and runs the main looper. It then makes Robolectric's fingerprint shadow succeed
 * or fail and passes the screen's result back into CertReg. One test keeps the default shadows and
 * expects CODE_NOT_SUPPORT_BIO. The other installs AndroidKeyStoreStandIn and reports hardware,
 * one enrolled fingerprint and a secure keyguard, then registers and unlocks.
 */
package com.ellazo.kezc;

import static com.ellazo.kezc.KicaTestSupport.activity;
import static com.ellazo.kezc.KicaTestSupport.certReg;
import static com.ellazo.kezc.KicaTestSupport.issue;
import static com.ellazo.kezc.KicaTestSupport.kicaCert;
import static com.ellazo.kezc.KicaTestSupport.params;
import static com.ellazo.kezc.KicaTestSupport.pinPassword;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.dalronia.certmanager.AndroidKeyStoreStandIn;
import com.ellazo.kezc.sign.fingerprint.FingerPrint;
import com.ellazo.kezc.sign.service.CertReg;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;

import java.security.Security;

import kicaserver.IssueServer;
import kicaserver.TestCA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Job 2, biometric: register a fingerprint key and unlock with it, through the FingerPrint screen. */
@RunWith(RobolectricTestRunner.class)
public class KICACertBioTest {

    private IssueServer issueServer;
    private Activity activity;
    private KICACert cert;
    private String path;

    @Before
    public void setUp() throws Exception {
        issueServer = new IssueServer(new TestCA());
        activity = activity();
        cert = kicaCert(activity, issueServer);
        path = issue(cert, issueServer, "Yoon", "271828");
    }

    @After
    public void tearDown() {
        issueServer.stop();
        // Removing the AndroidKeyStore provider keeps it from reaching tests that run later in the
        // same JVM.
        Security.removeProvider("AndroidKeyStore");
    }

    private static ShadowFingerprintManager fp(Activity a) {
        return Shadow.extract(a.getSystemService(FingerprintManager.class));
    }

    /** Opens the fingerprint screen CertReg started, touches (or not) and hands the answer back. */
    private static void fingerprint(CertReg reg, boolean recognized) {
        ShadowActivity.IntentForResult step = shadowOf(reg).getNextStartedActivityForResult();
        FingerPrint screen = Robolectric.buildActivity(FingerPrint.class, step.intent).setup().get();
        // Idling the main looper lets the screen run its startup checks; if it is already
        // finishing, no touch is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        if (screen.isFinishing()) {
            // no usable fingerprint: the screen answered at once
        } else if (recognized) {
            fp(screen).authenticationSucceeds();
        } else {
            fp(screen).authenticationFails();
        }
        // Two more seconds of looper time let delayed work after the touch run before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The screen's result code and intent go to CertReg as if FingerPrint had returned, which
        // completes the call the test started.
        shadowOf(reg).receiveResult(step.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void withoutFingerprintHardwareTheDeviceIsReported() throws Exception {
        KicaTestSupport.Result r = new KicaTestSupport.Result();
        cert.registerBiometric(activity, params(path, KicaDefine.TYPE_BIO, pinPassword("271828")), r);
        // Without hardware the screen answers at once, so the recognized flag has no effect here.
        fingerprint(certReg(activity).get(), false);
        JSONObject res = r.json();
        assertEquals(res.toString(), KICAResult.CODE_NOT_SUPPORT_BIO, res.getInt("resultCode"));
    }

    @Test
    public void registerAndUnlockWithFingerprint() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Hardware, one enrolled fingerprint and a secure keyguard are all reported before
        // registering.
        fp(activity).setIsHardwareDetected(true);
        fp(activity).setDefaultFingerprints(1);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        KicaTestSupport.Result reg = new KicaTestSupport.Result();
        cert.registerBiometric(activity, params(path, KicaDefine.TYPE_BIO, pinPassword("271828")), reg);
        fingerprint(certReg(activity).get(), true);
        JSONObject registered = reg.json();
        assertEquals(registered.toString(), 1, registered.getInt("resultCode"));
        // checkRegisteredAuthType echoes "2" once the fingerprint key is registered.
        assertEquals("2", cert.checkRegisteredAuthType(path, "2"));

        KicaTestSupport.Result unlock = new KicaTestSupport.Result();
        cert.doAuth(activity, params(path, KicaDefine.TYPE_BIO, null), unlock);
        fingerprint(certReg(activity).get(), true);
        JSONObject opened = unlock.json();
        assertEquals(opened.toString(), 1, opened.getInt("resultCode"));
        // The authPassword released by the fingerprint unlock is the one given to doBriefSign.
        cert.doBriefSign(params(path, KicaDefine.TYPE_BIO, opened.getString("authPassword")), new byte[] { 9 });
    }
}
