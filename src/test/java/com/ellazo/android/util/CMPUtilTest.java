/*
 * Runs CMPUtil's certificate lifecycle against a local CmpServer backed by TestCA, which knows one
 * subscriber by reference number and authorization code. Each CMP call writes into the app's KICA
 * user folder, and CertinfoList locates that folder afterwards. The test reads signCert.der
 * between steps and compares serial numbers to prove a new certificate replaced the old one, and
 * it asks TestCA directly for revocation and hold. Order matters: later steps need the files and
 * keys written by doInitialize.
 */
package com.ellazo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyPairGenerator;

import java.io.File;
import java.math.BigInteger;

import kicaserver.CmpServer;
import kicaserver.TestCA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: issue, update, recover, revoke and hold through CMPUtil against the CA, found again by CertinfoList. */
@RunWith(RobolectricTestRunner.class)
public class CMPUtilTest {

    /**
     * The same password protects the private keys written at issue and unlocks them in holder;
     * changing it on one side alone breaks the key load.
     */
    private static final String PASSWORD = "kica!2345";

    private TestCA ca;
    private CmpServer cmp;
    private Context context;
    private CMPUtil util;

    @Before
    public void setUp() throws Exception {
        ca = new TestCA();
        cmp = new CmpServer(ca);
        // This is the only reference number and authorization code pair the server knows;
        // subscriber calls must match it, as the refused-code test shows.
        cmp.addSubscriber("ref-7", "auth-7", "cn=Song,ou=personal,o=KICA,c=KR");
        context = RuntimeEnvironment.getApplication();
        // The connection targets loopback on the port the CmpServer reports.
        util = new CMPUtil(new CMPConnection("127.0.0.1", cmp.port()), context);
    }

    @After
    public void tearDown() throws Exception {
        cmp.stop();
    }

    /** A subscriber with new signing and key-management pairs, as the app makes one. */
    private static UserInfo subscriber(String refNo, String authCode) {
        UserInfo info = new UserInfo();
        info.setReferNumber(refNo);
        info.setAuthCode(authCode);
        info.setIdn("");
        // initialize is called with 0 for the signing pair and 1 for the key-management pair, both
        // 2048 bits, each freshly generated per subscriber.
        info.setSignKeyPair(SGKeyPairGenerator.getInstance(0).initialize(0, 2048, null).generateKeyPair());
        info.setKmKeyPair(SGKeyPairGenerator.getInstance(0).initialize(1, 2048, null).generateKeyPair());
        info.setPassword(PASSWORD);
        return info;
    }

    /** The holder of the certificate in the folder, with its key. */
    private static UserInfo holder(byte[] cert, byte[] key) throws Exception {
        UserInfo info = new UserInfo();
        info.setIdn("");
        info.setPassword(PASSWORD);
        info.setSignCert(cert);
        // The stored encrypted key is handed over together with the password that opens it.
        info.setSignPriKey(key, PASSWORD);
        return info;
    }

    private static BigInteger serial(byte[] cert) throws Exception {
        return SGCertificateFactory.getInstance().generateCertificate(cert).getX509Certificate().getSerialNumber();
    }

    @Test
    public void issueUpdateRecoverRevokeAndHold() throws Exception {
        util.doInitialize(subscriber("ref-7", "auth-7"));
        CertinfoList list = new CertinfoList();
        // The wildcard pattern lets the issued certificate be listed whatever its policy OID.
        list.setAllowOidPattern("*");
        list.loadInternalKICADir(context);
        assertEquals(1, list.getCertSetList().size());
        String path = list.getCertSetList().get(0).getCertPath();
        assertTrue(path.contains("/NPKI/KICA/USER/"));
        // All five files, CaPubs included, must exist in the certificate's folder after issue.
        for (String f : new String[] { "signCert.der", "signPri.key", "kmCert.der", "kmPri.key", "CaPubs" }) {
            assertTrue(f, new File(path + f).isFile());
        }
        byte[] cert1 = SGFile.readBytes(path + "signCert.der");
        byte[] key1 = SGFile.readBytes(path + "signPri.key");

        UserInfo update = holder(cert1, key1);
        update.setSignKeyPair(SGKeyPairGenerator.getInstance(0).initialize(0, 2048, null).generateKeyPair());
        // Update rewrites signCert.der in the same folder, so reading the same path again yields
        // the new certificate.
        util.doUpdate(update);
        byte[] cert2 = SGFile.readBytes(path + "signCert.der");
        assertNotEquals(serial(cert1), serial(cert2));

        // Recovery authenticates with reference number and authorization code again, not with a
        // certificate, and again rewrites signCert.der in place.
        util.doRecovery(subscriber("ref-7", "auth-7"));
        byte[] cert3 = SGFile.readBytes(path + "signCert.der");
        assertNotEquals(serial(cert2), serial(cert3));

        // Revocation is requested with the first certificate and its original key, after two
        // replacements, and the CA must still mark that first serial revoked.
        util.doRevocation(holder(cert1, key1));
        assertTrue(ca.isRevoked(serial(cert1)));
        // Hold uses the current certificate with the key read again from the folder rather than
        // key1.
        util.doCertificateHold(holder(cert3, SGFile.readBytes(path + "signPri.key")));
        assertTrue(ca.isHeld(serial(cert3)));
    }

    @Test
    public void listBuiltWithContextLoadsEveryCertificate() throws Exception {
        // A certificate is written under a custom tree outside the KICA folder, to show that load
        // scans whatever base path it is given.
        File dir = new File(context.getFilesDir(), "ctxlist/USER/cn=Lee");
        SGFile.writeBytes(new TestPki().cert.getEncoded(), dir + "/signCert.der");
        CertinfoList list = new CertinfoList(context);
        list.load(context.getFilesDir() + "/ctxlist/");
        assertEquals(1, list.getCertSetList().size());
        // The reported path is the certificate's folder with a trailing slash, the form that file
        // names get appended to elsewhere.
        assertEquals(dir + "/", list.getCertSetList().get(0).getCertPath());
    }

    @Test
    public void wrongAuthCodeAndRevokedCertificateAreRefused() throws Exception {
        // A wrong authorization code must make doInitialize throw CMPException; fail() catches the
        // case where it returns normally.
        try {
            util.doInitialize(subscriber("ref-7", "wrong"));
            fail();
        } catch (CMPException expected) {
        }
        util.doInitialize(subscriber("ref-7", "auth-7"));
        CertinfoList list = new CertinfoList();
        list.setAllowOidPattern("*");
        list.loadInternalKICADir(context);
        String path = list.getCertSetList().get(0).getCertPath();
        UserInfo owner = holder(SGFile.readBytes(path + "signCert.der"), SGFile.readBytes(path + "signPri.key"));
        util.doRevocation(owner);
        try {
            // Revoking the same certificate a second time must be refused with CMPException.
            util.doRevocation(owner);
            fail();
        } catch (CMPException expected) {
        }
    }
}
