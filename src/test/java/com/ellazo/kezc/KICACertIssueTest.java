/*
 * Drives certificate issuance end to end against in-process test servers and checks what lands on
 * disk. setUp builds one TestCA, an IssueServer over it and a KICACert pointed at that server.
 * Each test places an order on a server, calls an issue method with the matching reference number,
 * auth code and device id, and waits on a KicaTestSupport.Result for the JSON answer. The keypad
 * flow needs a strict order: the issue call starts CertReg, certReg picks up that started intent,
 * each typePin answers one keypad request, and only then is r.json() awaited. assertStored is the
 * shared success check on resultCode, the certificate and the PIN-encrypted key.
 */
package com.ellazo.kezc;

import static com.ellazo.kezc.KicaTestSupport.DEVICE;
import static com.ellazo.kezc.KicaTestSupport.activity;
import static com.ellazo.kezc.KicaTestSupport.certReg;
import static com.ellazo.kezc.KicaTestSupport.kicaCert;
import static com.ellazo.kezc.KicaTestSupport.pinPassword;
import static com.ellazo.kezc.KicaTestSupport.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ellazo.kezc.cert.util.HTTPSUtil;
import com.ellazo.kezc.sign.service.CertReg;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.sg.welleza.api.crypto.SGFile;

import java.io.File;
import java.util.HashMap;

import kicaserver.CmpServer;
import kicaserver.IssueServer;
import kicaserver.TestCA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: issue a certificate with a PIN, through the issue server and through the CA's CMP service. */
@RunWith(RobolectricTestRunner.class)
public class KICACertIssueTest {

    /**
     * Shared by the IssueServer and by any CmpServer a test starts, so both issue from the same
     * CA.
     */
    private TestCA ca;
    private IssueServer issueServer;
    private Activity activity;
    private KICACert cert;

    @Before
    public void setUp() throws Exception {
        ca = new TestCA();
        issueServer = new IssueServer(ca);
        activity = activity();
        cert = kicaCert(activity, issueServer);
    }

    @After
    public void tearDown() {
        // Only the issue server is stopped here; a CmpServer is stopped by its own test in a
        // finally block.
        issueServer.stop();
    }

    /**
     * Builds the base parameter map, to which tests add keypad, safe-mode or CA address entries as
     * their flow needs. The device id must equal the one the order was placed under.
     */
    private HashMap<String, String> order(String refNo, String authCd) {
        HashMap<String, String> p = new HashMap<>();
        p.put(KicaDefine.KEY_REFNUMBER, refNo);
        p.put(KicaDefine.KEY_AUTHCODE, authCd);
        p.put(KicaDefine.KEY_DEVICEID, DEVICE);
        p.put(KicaDefine.KEY_CERTTXID, "tx-1");
        return p;
    }

    /**
     * A resultCode of 1 means success. certPath is a folder prefix to which file names are
     * appended directly, so it ends with a separator. The PIN key must open with the password
     * derived from the same PIN and DEVICE.
     */
    private static void assertStored(JSONObject res, String pin) throws Exception {
        assertEquals(res.toString(), 1, res.getInt("resultCode"));
        String path = res.getString("certPath");
        assertTrue(new File(path + "signCert").isFile());
        assertNotNull("PIN key opens", new KICACertUtil().decryptKey(SGFile.readBytes(path + "signPriN"), pinPassword(pin)));
    }

    @Test
    public void issueWithPinOnTheKeypad() throws Exception {
        issueServer.addOrder("ref-1", "auth-1", DEVICE, "cn=Hong,ou=personal,o=KICA,c=KR");
        KicaTestSupport.Result r = new KicaTestSupport.Result();
        // Returns before the result is known; r is completed only after the PIN steps below.
        cert.issueCertWithPin(activity, order("ref-1", "auth-1"), r);
        CertReg reg = certReg(activity).get();
        // The first entry sets the PIN and the second confirms it; the last test shows that two
        // different entries end in CODE_ISSUE_PIN_CANCEL.
        typePin(reg, "246810");
        typePin(reg, "246810");
        JSONObject res = r.json();
        assertStored(res, "246810");
        // The folder sits under the organisation name "KICA" that kicaCert gave the KICACert.
        assertTrue(res.getString("certPath").contains("/PRIV/KICA/"));
    }

    @Test
    public void issueThroughTheCAsCmpService() throws Exception {
        CmpServer cmp = new CmpServer(ca);
        try {
            cmp.addSubscriber("ref-2", "auth-2", "cn=Kim,ou=personal,o=KICA,c=KR");
            HashMap<String, String> p = order("ref-2", "auth-2");
            // With safe mode none, the PIN is passed as plain digits in the parameters, so no
            // keypad screen opens and no typePin step follows.
            p.put(KicaDefine.KEY_CERT_ENC_DATA, "135790");
            p.put(KicaDefine.KEY_SAFEMODE, KicaDefine.KEYPAD_SAFE_MODE_NONE);
            // CA_IP and CA_PORT send this request to the local CmpServer rather than to the issue
            // server.
            p.put(KicaDefine.CA_IP, "127.0.0.1");
            p.put(KicaDefine.CA_PORT, String.valueOf(cmp.port()));
            KicaTestSupport.Result r = new KicaTestSupport.Result();
            cert.issueKCertWithPinExternalKeypadData(activity, p, r);
            JSONObject res = r.json();
            assertStored(res, "135790");
            assertTrue(res.getString("certPath").contains("Kim"));
        } finally {
            cmp.stop();
        }
    }

    @Test
    public void authAndRefBodyWithAnEmptyFieldIsAFailure() throws Exception {
        File body = new File(activity.getFilesDir(), "authref.txt");
        // The body holds an auth code followed by an empty part after the separator. The test
        // expects "false" in slot 0 and the raw body in slot 1.
        SGFile.writeBytes("auth-4|".getBytes("EUC-KR"), body.getPath());
        String[] got = new HTTPSUtil().getAuthAndRef(body.toURI().toString());
        assertEquals("false", got[0]);
        assertEquals("auth-4|", got[1]);
    }

    @Test
    public void unknownOrderAndMismatchedPinAreRefused() throws Exception {
        KicaTestSupport.Result unknown = new KicaTestSupport.Result();
        HashMap<String, String> p = order("ref-x", "auth-x");
        p.put(KicaDefine.KEY_CERT_ENC_DATA, "111111");
        p.put(KicaDefine.KEY_SAFEMODE, KicaDefine.KEYPAD_SAFE_MODE_NONE);
        // No order was placed for ref-x, so the issue server has nothing to match and issuance
        // fails.
        cert.issueCertWithPinExternalKeypadData(activity, p, unknown);
        assertEquals(KICAResult.CODE_ISSUE_CERTIFICATE_FAIL, unknown.json().getInt("resultCode"));

        issueServer.addOrder("ref-3", "auth-3", DEVICE, "cn=Park,ou=personal,o=KICA,c=KR");
        KicaTestSupport.Result mismatch = new KicaTestSupport.Result();
        cert.issueCertWithPin(activity, order("ref-3", "auth-3"), mismatch);
        CertReg reg = certReg(activity).get();
        typePin(reg, "111111");
        typePin(reg, "222222");
        assertEquals(KICAResult.CODE_ISSUE_PIN_CANCEL, mismatch.json().getInt("resultCode"));
    }
}
