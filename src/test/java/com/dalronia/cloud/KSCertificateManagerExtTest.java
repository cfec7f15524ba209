/*
 * Drives KSCertificateManagerExt end to end against two local servers: a cloud certificate store
 * and a CMP certificate authority. Both are created fresh for each test and closed after it. Every
 * manager call reports through success and failure callbacks, which the tests capture in
 * AtomicReferences and collect with await, because results are posted to the main looper. The
 * tests cover moving a locally issued certificate into the cloud, the local, cloud and combined
 * lists, signing with the cloud PIN, changing that PIN, the lock after five wrong PINs, and a
 * refused delegation. They also cover issue, renew and revoke through the CA, and the date check
 * that decides whether the cloud is offered.
 */
package com.dalronia.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.dalronia.securedata.SecureData;
import com.seltavel.cloud.AcquiredUserInfo;
import com.seltavel.cloud.CloudAPIException;
import com.seltavel.cloud.Config;
import com.seltavel.cloud.IncorrectPasscodeException;
import com.seltavel.cloud.models.AquireAcceptanceUserInfo;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSCmp;
import com.selvetra.ks.KSException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.security.Signature;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import certserver.CloudServer;
import certserver.CmpServer;

@RunWith(RobolectricTestRunner.class)
public class KSCertificateManagerExtTest {
    /**
     * The password the local certificate is issued with and then imported with; the refused-import
     * test passes a different one.
     */
    private static final String PASSWORD = "Passw0rd!23";
    /**
     * The cloud PIN set at import; signing, PIN change, renewal and revocation present it.
     */
    private static final String PIN = "135790";
    private Context context;
    private CloudServer cloud;
    private CmpServer ca;
    private KSCertificateManagerExt manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        cloud = new CloudServer();
        ca = new CmpServer();
        manager = new KSCertificateManagerExt().init(context);
        // The cloud client reads its port from the shared Config instance, so the port has to
        // follow each new server.
        Config.getInstance().port = cloud.getPort();
        // The delegate answers each identity request at once with fixed user details and never
        // calls onCancel.
        manager.setClientDelegate((onAcquired, onCancel) ->
                onAcquired.accept(new AcquiredUserInfo("홍길동", "01012345678", new Date(0), "82", true)));
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
        ca.close();
    }

    /** Waits for a callback, running the main looper the results are posted to. */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 600 rounds of 20 ms (about twelve seconds), draining the main looper each time
        // until the callback has stored something.
        for (int i = 0; i < 600 && ref.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more drain after the value arrives runs anything posted along with it before the
        // test goes on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no callback", ref.get());
        return ref.get();
    }

    private KSCertificate localCertificate() throws Exception {
        ca.addOrder("REF1", "AUTH1", "CN=Hong,OU=personal4IB,O=KICA,C=KR");
        // The reference and authorisation code must match the order registered just above; the CA
        // must answer with code CMP200.
        assertEquals("CMP200", new KSCmp().issue("REF1", "AUTH1", new SecureData(PASSWORD.getBytes()), "127.0.0.1", ca.getPort(), 30, 256, context).get("CODE"));
        // The local list then holds one certificate, as the first test checks.
        return KSCertificateLoader.getUserCertificateList(context).get(0);
    }

    private String importToCloud(KSCertificate cert) throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        // Success stores "ok" and a failure stores the error itself in the same reference, so the
        // equality check catches both outcomes.
        manager.importCertificate(cert.getCertByteArray(), KSCertificateManager.getPri(cert), null, null,
                new SecureData(PASSWORD.getBytes()), new SecureData(PIN.getBytes()), () -> done.set("ok"), done::set);
        assertEquals("ok", await(done));
        AtomicReference<List<KSCertificateExt>> cloudList = new AtomicReference<>();
        // The cloud list is read back to get the server-side id that later calls use in place of
        // the certificate.
        manager.getUserCertificateListCloud(cloudList::set, e -> { throw new AssertionError(e); });
        assertEquals(1, await(cloudList).size());
        return cloudList.get().get(0).getId();
    }

    @Test
    public void registerListInsertSignChangePinAndDelete() throws Exception {
        KSCertificate cert = localCertificate();
        AtomicReference<List<KSCertificateExt>> local = new AtomicReference<>();
        manager.getUserCertificateListLocal(local::set, e -> { });
        assertEquals(1, await(local).size());

        String id = importToCloud(cert);
        AtomicReference<List<KSCertificateExt>> all = new AtomicReference<>();
        manager.getUserCertificateListAll(all::set, e -> { throw new AssertionError(e); });
        // The combined list counts the local copy and the cloud copy separately, giving 2.
        assertEquals(2, await(all).size());

        // sign through the cloud: download with the PIN, sign on the device
        AtomicReference<List<KSCertificateExt>> cloudList = new AtomicReference<>();
        // The cloud list is fetched again before signing; its result is only awaited, not checked.
        manager.getUserCertificateListCloud(cloudList::set, e -> { });
        await(cloudList);
        Vector<byte[]> data = new Vector<>();
        data.add("pay 10,000 KRW".getBytes("UTF-8"));
        AtomicReference<Vector<byte[]>> signed = new AtomicReference<>();
        // The first signature belongs to the first data item and is verified against the local
        // certificate it came from.
        manager.CMSMultiSign(id, data, new SecureData(PIN.getBytes()), (org, sigs) -> signed.set(sigs), e -> { throw new AssertionError(e); });
        com.selvetra.ks.KSCertificateManagerTest.verifyCms(await(signed).get(0), data.get(0), cert);
        // The server's trail must hold an entry of the form id:SIGN:1 for this one-item signature.
        assertTrue(cloud.getBillTrail().contains(id + ":SIGN:1"));

        // change the PIN; the old one is then refused and counted
        AtomicReference<Object> changed = new AtomicReference<>();
        manager.changePwd(id, new SecureData(PIN.getBytes()), new SecureData("246801".getBytes()), () -> changed.set("ok"), changed::set);
        assertEquals("ok", await(changed));
        AtomicReference<Object> refused = new AtomicReference<>();
        manager.CMSMultiSign(id, data, new SecureData(PIN.getBytes()), (org, sigs) -> refused.set(sigs), refused::set);
        // The old PIN fails with IncorrectPasscodeException, and the fail count it reports for the
        // first certificate is 1.
        IncorrectPasscodeException wrong = (IncorrectPasscodeException) await(refused);
        assertEquals(1, wrong.getPinFailCounts()[0].getFailed());
        AtomicReference<Vector<byte[]>> again = new AtomicReference<>();
        manager.CMSMultiSign(id, data, new SecureData("246801".getBytes()), (org, sigs) -> again.set(sigs), e -> { throw new AssertionError(e); });
        // The new PIN works and returns one signature for the one data item.
        assertEquals(1, await(again).size());

        AtomicReference<Object> deleted = new AtomicReference<>();
        manager.deleteCert(id, () -> deleted.set("ok"), deleted::set);
        assertEquals("ok", await(deleted));
        AtomicReference<List<KSCertificateExt>> after = new AtomicReference<>();
        manager.getUserCertificateListCloud(after::set, e -> { });
        // After deletion the cloud list is empty, not missing.
        assertTrue(await(after).isEmpty());
    }

    @Test
    public void aWrongCertificatePasswordIsRefusedAndNothingImported() throws Exception {
        KSCertificate cert = localCertificate();
        AtomicReference<Object> r = new AtomicReference<>();
        manager.importCertificate(cert.getCertByteArray(), KSCertificateManager.getPri(cert), null, null,
                new SecureData("Wr0ngpass!!".getBytes()), new SecureData(PIN.getBytes()), () -> r.set("ok"), r::set);
        // A wrong certificate password fails the import with KSException code -1002, and the cloud
        // list stays empty afterwards.
        assertEquals(-1002, ((KSException) await(r)).errorCode);
        AtomicReference<List<KSCertificateExt>> cloudList = new AtomicReference<>();
        manager.getUserCertificateListCloud(cloudList::set, e -> { throw new AssertionError(e); });
        assertTrue(await(cloudList).isEmpty());
    }

    @Test
    public void fivePinFailuresLockTheCertificate() throws Exception {
        String id = importToCloud(localCertificate());
        Vector<byte[]> data = new Vector<>();
        data.add(new byte[] {1});
        Object last = null;
        // Five wrong PINs in a row; only the last error is kept, and it must report the lock.
        for (int i = 0; i < 5; i++) {
            AtomicReference<Object> r = new AtomicReference<>();
            manager.CMSMultiSign(id, data, new SecureData("000000".getBytes()), (o, s) -> r.set(s), r::set);
            last = await(r);
        }
        assertTrue(((IncorrectPasscodeException) last).getPinFailCounts()[0].isLock());
        AtomicReference<Object> r = new AtomicReference<>();
        // Once the certificate is locked, even the right PIN is refused with PinLock instead of a
        // passcode error.
        manager.CMSMultiSign(id, data, new SecureData(PIN.getBytes()), (o, s) -> r.set(s), r::set);
        assertEquals(CloudAPIException.PinLock, ((CloudAPIException) await(r)).getCode());
    }

    @Test
    public void delegationToSomeoneWhoIsNoMemberIsRefused() throws Exception {
        String id = importToCloud(localCertificate());
        AtomicReference<Object> r = new AtomicReference<>();
        AquireAcceptanceUserInfo to = AquireAcceptanceUserInfo.builder().userName("김철수").phoneNumber("01099998888")
                .birthday(new Date(0)).expireDate(new Date()).nationCode("82").agree(true).build();
        // Delegating to a person the cloud finds no member for must fail with NoSearchUser.
        manager.reqDelegationCert(new String[] {id}, null, to, () -> r.set("ok"), r::set);
        assertEquals(CloudAPIException.NoSearchUser, ((CloudAPIException) await(r)).getCode());
    }
    @Test
    public void issueRenewAndRevokeThroughTheCaIntoTheCloud() throws Exception {
        // KSCmpExt's host and port are static fields, set before issue so it reaches this test's
        // CA.
        KSCmpExt.testCaHost = "127.0.0.1";
        KSCmpExt.testCaPort = ca.getPort();
        ca.addOrder("REF2", "AUTH2", "CN=Choi,OU=personal4IB,O=KICA,C=KR");
        AtomicReference<java.util.Hashtable<String, Object>> issued = new AtomicReference<>();
        manager.issue("REF2", "AUTH2", 2048, true, issued::set);
        // issue reports through a single callback carrying the result table, whose CODE entry is
        // checked.
        assertEquals("CMP200", await(issued).get("CODE"));
        AtomicReference<Object> saved = new AtomicReference<>();
        manager.saveCloud(new SecureData(PIN.getBytes()), () -> saved.set("ok"), saved::set);
        assertEquals("ok", await(saved));
        AtomicReference<List<KSCertificateExt>> list = new AtomicReference<>();
        manager.getUserCertificateListCloud(list::set, e -> { });
        String id = await(list).get(0).getId();
        // The serial is kept to confirm later that renewal revoked the old certificate at the CA.
        String serial = list.get().get(0).getSerialNumberInt();

        AtomicReference<java.util.Hashtable<String, Object>> renewed = new AtomicReference<>();
        manager.update(id, new SecureData(PIN.getBytes()), true, renewed::set);
        // Renewal answers CMP201, revokes the old serial at the CA, and leaves one cloud entry
        // under a new id.
        assertEquals("CMP201", await(renewed).get("CODE"));
        assertTrue(ca.isRevoked(new java.math.BigInteger(serial)));
        AtomicReference<List<KSCertificateExt>> after = new AtomicReference<>();
        manager.getUserCertificateListCloud(after::set, e -> { });
        assertEquals(1, await(after).size());
        String newId = after.get().get(0).getId();

        AtomicReference<java.util.Hashtable<String, Object>> revoked = new AtomicReference<>();
        manager.revoke(newId, new SecureData(PIN.getBytes()), true, revoked::set);
        // Revocation answers CMP202 and removes the entry from the cloud.
        assertEquals("CMP202", await(revoked).get("CODE"));
        AtomicReference<List<KSCertificateExt>> gone = new AtomicReference<>();
        manager.getUserCertificateListCloud(gone::set, e -> { });
        assertTrue(await(gone).isEmpty());
    }
    @Test
    public void beforeTheDDayTheCloudIsNotOffered() throws Exception {
        // startDDay returns the URL of an HTTPS endpoint; the test trusts that endpoint's CA
        // certificate just below.
        manager.dDayServerURL = cloud.startDDay();
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        trust.load(null);
        trust.setCertificateEntry("ca", cloud.getDDayCA());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // The process-wide default socket factory and hostname verifier are saved here and
        // restored in finally, because later tests share them.
        javax.net.ssl.SSLSocketFactory oldFactory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HostnameVerifier oldVerifier = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Only the one local host name passes the hostname check.
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        try {
            assertTrue(manager.checkDDay);
            // The check passes for the server's starting date; after setDDay moves that date far
            // ahead, it must fail.
            assertTrue(manager.checkDDay());
            cloud.setDDay("2999-01-01 00:00:00");
            assertTrue(!manager.checkDDay());
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
            javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
        }
    }
}
