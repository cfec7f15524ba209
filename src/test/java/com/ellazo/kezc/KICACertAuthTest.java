/*
 * Exercises KICACert's user-authentication flows on a certificate issued through IssueServer in
 * setUp, with KicaTestSupport driving the CertReg screen each call opens. PIN unlock returns an
 * authPassword derived from the PIN, and that password authorizes registering a pattern. The
 * pattern alone later unlocks the key for doBriefSign and is then deregistered. A second test
 * tracks the PIN failure count through doAuthExternalKeypadData, which takes the PIN as data
 * instead of through a screen.
 */
package com.ellazo.kezc;

import static com.ellazo.kezc.KicaTestSupport.activity;
import static com.ellazo.kezc.KicaTestSupport.certReg;
import static com.ellazo.kezc.KicaTestSupport.drawPattern;
import static com.ellazo.kezc.KicaTestSupport.issue;
import static com.ellazo.kezc.KicaTestSupport.kicaCert;
import static com.ellazo.kezc.KicaTestSupport.params;
import static com.ellazo.kezc.KicaTestSupport.pinPassword;
import static com.ellazo.kezc.KicaTestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.ellazo.kezc.sign.service.CertReg;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;

import java.util.HashMap;

import kicaserver.IssueServer;
import kicaserver.TestCA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: unlock by PIN, register, use and drop a pattern, and the PIN failure count. */
@RunWith(RobolectricTestRunner.class)
public class KICACertAuthTest {

    private IssueServer issueServer;
    private Activity activity;
    private KICACert cert;
    private String path;

    @Before
    public void setUp() throws Exception {
        issueServer = new IssueServer(new TestCA());
        activity = activity();
        cert = kicaCert(activity, issueServer);
        // path is the issued certificate's folder; each params call names it so KICACert acts on
        // this certificate.
        path = issue(cert, issueServer, "Choi", "314159");
    }

    @After
    public void tearDown() {
        issueServer.stop();
    }

    private JSONObject authWithKeypadData(String pin) throws Exception {
        HashMap<String, String> p = params(path, KicaDefine.TYPE_PIN, null);
        // The PIN goes in directly as KEY_CERT_ENC_DATA, so no keypad screen is involved and the
        // outcome arrives through r.
        p.put(KicaDefine.KEY_CERT_ENC_DATA, pin);
        KicaTestSupport.Result r = new KicaTestSupport.Result();
        cert.doAuthExternalKeypadData(activity, p, r);
        return r.json();
    }

    @Test
    public void pinUnlockAndPatternRegisterUseDeregister() throws Exception {
        KicaTestSupport.Result pin = new KicaTestSupport.Result();
        cert.doAuth(activity, params(path, KicaDefine.TYPE_PIN, null), pin);
        typePin(certReg(activity).get(), "314159");
        JSONObject unlocked = pin.json();
        assertEquals(1, unlocked.getInt("resultCode"));
        // The returned authPassword equals what pinPassword computes from the same PIN, so later
        // calls can pass that value instead of reopening the screen.
        assertEquals(pinPassword("314159"), unlocked.getString("authPassword"));

        KicaTestSupport.Result reg = new KicaTestSupport.Result();
        // Registering a pattern needs the PIN-derived password, and the same pattern over cells 0,
        // 1, 2, 5, 8 is drawn twice on one screen before success is reported.
        cert.registerPattern(activity, params(path, KicaDefine.TYPE_PATTERN, pinPassword("314159")), reg);
        CertReg screen = certReg(activity).get();
        drawPattern(screen, 0, 1, 2, 5, 8);
        drawPattern(screen, 0, 1, 2, 5, 8);
        assertEquals(1, reg.json().getInt("resultCode"));
        // Once the pattern is registered, checkRegisteredAuthType echoes "1" back and typePTN
        // reads "t"; after deregistration the same check returns null.
        assertEquals("1", cert.checkRegisteredAuthType(path, "1"));
        assertEquals("t", new JSONObject(cert.checkRegisterAuthAllType(path)).getString("typePTN"));

        KicaTestSupport.Result byPattern = new KicaTestSupport.Result();
        cert.doAuth(activity, params(path, KicaDefine.TYPE_PATTERN, null), byPattern);
        drawPattern(certReg(activity).get(), 0, 1, 2, 5, 8);
        JSONObject opened = byPattern.json();
        assertEquals(1, opened.getInt("resultCode"));
        // The authPassword released by the pattern unlock is the one given to doBriefSign.
        cert.doBriefSign(params(path, KicaDefine.TYPE_PATTERN, opened.getString("authPassword")), new byte[] { 7 });

        KicaTestSupport.Result dereg = new KicaTestSupport.Result();
        cert.deregisterAuth(activity, params(path, KicaDefine.TYPE_PATTERN, null), dereg);
        assertEquals(1, dereg.json().getInt("resultCode"));
        assertNull(cert.checkRegisteredAuthType(path, "1"));
    }

    @Test
    public void wrongPinCountsFailuresUntilTheLimit() throws Exception {
        // with no count stored yet, the first failure counts as one
        assertEquals(KICAResult.CODE_AUTH_PIN_FAIL, authWithKeypadData("000000").getInt("resultCode"));
        assertEquals(1, cert.getAuthFailCount(KicaDefine.AUTH_TYPE_PIN));
        assertEquals(1, authWithKeypadData("314159").getInt("resultCode"));
        // A correct PIN resets the count to zero.
        assertEquals(0, cert.getAuthFailCount(KicaDefine.AUTH_TYPE_PIN));
        // After the reset, four failures count 1 to 4; the fifth in a row returns
        // CODE_AUTH_PIN_COUNT_FAIL and the count reads 0 again, so the limit is five consecutive
        // failures.
        for (int i = 1; i <= 4; i++) {
            assertEquals(KICAResult.CODE_AUTH_PIN_FAIL, authWithKeypadData("000000").getInt("resultCode"));
            assertEquals(i, cert.getAuthFailCount(KicaDefine.AUTH_TYPE_PIN));
        }
        assertEquals(KICAResult.CODE_AUTH_PIN_COUNT_FAIL, authWithKeypadData("000000").getInt("resultCode"));
        assertEquals(0, cert.getAuthFailCount(KicaDefine.AUTH_TYPE_PIN));

        KicaTestSupport.Result none = new KicaTestSupport.Result();
        // No biometric was ever registered here, so deregistering TYPE_BIO reports
        // CODE_CHECK_AUTH_FAIL.
        cert.deregisterAuth(activity, params(path, KicaDefine.TYPE_BIO, null), none);
        assertEquals(KICAResult.CODE_CHECK_AUTH_FAIL, none.json().getInt("resultCode"));
    }
}
