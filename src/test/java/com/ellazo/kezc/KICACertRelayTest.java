/*
 * Copies a certificate between two KICACert instances that store under different organisation
 * folders, with a RelayServer in between. The sending side issues a certificate, asks the relay
 * for an auth code, and exports the certificate under that code with its PIN. The receiving side
 * imports by the same code and PIN. The relay is expected to drop the certificate once the copy is
 * confirmed. Failures are checked for an unknown code and for a stopped relay.
 */
package com.ellazo.kezc;

import static com.ellazo.kezc.KicaTestSupport.activity;
import static com.ellazo.kezc.KicaTestSupport.issue;
import static com.ellazo.kezc.KicaTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.util.Hex;

import java.io.File;
import java.util.HashMap;

import kicaserver.IssueServer;
import kicaserver.RelayServer;
import kicaserver.TestCA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: copy a certificate from one side to the other through the relay. */
@RunWith(RobolectricTestRunner.class)
public class KICACertRelayTest {

    private IssueServer issueServer;
    private RelayServer relay;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        issueServer = new IssueServer(new TestCA());
        relay = new RelayServer();
        activity = activity();
    }

    @After
    public void tearDown() {
        issueServer.stop();
        relay.stop();
    }

    /**
     * The org name becomes the storage folder, so "KICA" and "KICA_COPY" keep the two sides apart
     * within one app.
     */
    private KICACert side(String org) {
        KICACert cert = new KICACert(activity, org);
        cert.setIssueCertUrl(issueServer.url());
        cert.setRelayCertUrl(relay.url());
        return cert;
    }

    private JSONObject importWith(KICACert cert, String authCode, String pin) throws Exception {
        // Import has no certificate folder yet, so certPath is null and no auth password is set;
        // the PIN travels in KEY_CERT_ENC_DATA instead.
        HashMap<String, String> p = params(null, KicaDefine.TYPE_PIN, null);
        p.put(KicaDefine.KEY_IMPORTCODE, authCode);
        p.put(KicaDefine.KEY_CERT_ENC_DATA, pin);
        KicaTestSupport.Result r = new KicaTestSupport.Result();
        cert.importRelayCertExternalKeypadData(activity, p, r);
        return r.json();
    }

    @Test
    public void exportThroughTheRelayAndImport() throws Exception {
        KICACert from = side("KICA");
        String path = issue(from, issueServer, "Jung", "192837");

        KicaTestSupport.Result code = new KicaTestSupport.Result();
        from.getRelayAuthCode(code);
        JSONObject authCode = code.json();
        assertEquals(1, authCode.getInt("resultCode"));
        String relayCode = authCode.getString("authCode");
        // validTime is expected to equal the relay's VALID_SECONDS.
        assertEquals(RelayServer.VALID_SECONDS, authCode.getInt("validTime"));

        // Export takes the PIN in a different form from signing: the bytes of "192837" are
        // hex-encoded to "313932383337" and then Base64-encoded.
        HashMap<String, String> p = params(path, KicaDefine.TYPE_PIN, SGBase64.encode(Hex.encode("192837".getBytes()).getBytes()));
        p.put(KicaDefine.KEY_IMPORTCODE, relayCode);
        KicaTestSupport.Result exported = new KicaTestSupport.Result();
        from.exportRelayCert(activity, p, exported);
        assertEquals(1, exported.json().getInt("resultCode"));
        assertTrue(relay.holdsCertificate(relayCode));

        KICACert to = side("KICA_COPY");
        // A wrong PIN is refused without using up the code, since the next import with the same
        // code succeeds.
        assertEquals(KICAResult.CODE_IMPORT_PW_DISCORD, importWith(to, relayCode, "000000").getInt("resultCode"));
        JSONObject imported = importWith(to, relayCode, "192837");
        assertEquals(imported.toString(), 1, imported.getInt("resultCode"));
        String copy = imported.getString("certPath");
        assertTrue(copy.contains("/PRIV/KICA_COPY/"));
        assertTrue(new File(copy + "signCert").isFile());
        assertEquals(1, to.getCertificateCount());
        // Polls up to 100 times at 20 ms, about two seconds, because the relay may release the
        // copy some time after the import has returned.
        for (int i = 0; i < 100 && relay.holdsCertificate(relayCode); i++) Thread.sleep(20);
        assertFalse("confirmed copy leaves the relay", relay.holdsCertificate(relayCode));
    }

    @Test
    public void unknownCodeAndAbsentRelayAreReported() throws Exception {
        KICACert to = side("KICA");
        assertEquals(KICAResult.CODE_IMPORT_CERT_FAIL, importWith(to, "00000000", "192837").getInt("resultCode"));
        // With the relay stopped, the auth-code request cannot be served, and this is reported as
        // CODE_AUTH_COD_FAIL.
        relay.stop();
        KicaTestSupport.Result code = new KicaTestSupport.Result();
        to.getRelayAuthCode(code);
        assertEquals(KICAResult.CODE_AUTH_COD_FAIL, code.json().getInt("resultCode"));
    }
}
