/*
 * Runs the certificate copy protocol end to end against a local relay server and a local CMP
 * server, both opened for each test and closed after it. setUp first issues one certificate into
 * the app's storage. An importer then gets a 12-character number from the relay. An exporter sends
 * the certificate and private key under that number, and the importer's second call receives them.
 * Every result is checked through the CODE entry of the returned Hashtable.
 */
package com.selvetra.icrp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dalronia.securedata.SecureData;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSCmp;
import com.selvetra.ks.KSKoscom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

import certserver.CmpServer;
import certserver.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class KSICRProtocolTest {
    private Context context;
    private RelayServer relay;
    private CmpServer ca;

    /**
     * The order registered with the server must match the reference and authorisation code passed
     * to issue. 256 is the same size argument that gives a 1024-bit key when set to 128 in the
     * certificate manager tests.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        relay = new RelayServer();
        ca = new CmpServer();
        ca.addOrder("R1", "A1", "CN=Park,OU=personal4IB,O=KICA,C=KR");
        assertEquals("CMP200", new KSCmp().issue("R1", "A1", new SecureData("Passw0rd!23".getBytes()), "127.0.0.1", ca.getPort(), 30, 256, context).get("CODE"));
    }

    @After
    public void tearDown() throws Exception {
        relay.close();
        ca.close();
    }

    @Test
    public void exportedCertificateArrivesAtTheImportingDevice() throws Exception {
        KSCertificate cert = KSCertificateLoader.getUserCertificateList(context).get(0);
        // Importer and exporter are separate instances that share only the relay address and the
        // same third argument; they meet on the relay only through the number.
        KSICRProtocol importer = new KSICRProtocol("127.0.0.1", relay.getPort(), "COMPANY".getBytes());
        Hashtable in1 = importer.import1();
        assertEquals("SC200", in1.get("CODE"));
        String number = (String) in1.get("RANDOMNUMBER");
        assertEquals(12, number.length());

        KSICRProtocol exporter = new KSICRProtocol("127.0.0.1", relay.getPort(), "COMPANY".getBytes());
        Hashtable out = exporter.export1(cert.getCertByteArray(), KSCertificateManager.getPri(cert), number);
        assertEquals("SC202", out.get("CODE"));

        // The importer's second call picks up what the exporter sent under its number; the
        // certificate and key bytes must arrive unchanged.
        Hashtable in2 = importer.import2();
        assertEquals("SC201", in2.get("CODE"));
        assertArrayEquals(cert.getCertByteArray(), (byte[]) in2.get("CERT"));
        assertArrayEquals(KSCertificateManager.getPri(cert), (byte[]) in2.get("KEY"));

        // Deleting the original first means saveCertAndKey writes into an empty store, so the
        // list's first entry is the imported copy. That copy must still open with the original
        // password.
        KSCertificateManager.deleteCert(cert);
        assertTrue(importer.saveCertAndKey((byte[]) in2.get("CERT"), (byte[]) in2.get("KEY"), context));
        KSCertificate imported = KSCertificateLoader.getUserCertificateList(context).get(0);
        assertTrue(KSKoscom.koscomBriefSign(new byte[4096], new byte[2], imported.getPath(), "Passw0rd!23") > 0);
    }

    /**
     * export2 takes a KSCertificate instead of raw bytes. The wrong number changes only the first
     * digit, so 482... becomes 082... and 082... becomes 182..., and it can never match. That
     * attempt and the importer's poll must each fail with their own code. The correct number must
     * then still go through on the same importer instance.
     */
    @Test
    public void export2SendsTheDnAndAWrongNumberFindsNoImport() throws Exception {
        KSCertificate cert = KSCertificateLoader.getUserCertificateList(context).get(0);
        KSICRProtocol importer = new KSICRProtocol("127.0.0.1", relay.getPort(), "COMPANY".getBytes());
        String number = (String) importer.import1().get("RANDOMNUMBER");
        KSICRProtocol exporter = new KSICRProtocol("127.0.0.1", relay.getPort(), "COMPANY".getBytes());
        String wrong = number.charAt(0) == '0' ? "1" + number.substring(1) : "0" + number.substring(1);
        assertEquals("PT117", exporter.export2(cert, wrong).get("CODE"));
        assertEquals("PT118", importer.import2().get("CODE"));
        assertEquals("SC202", exporter.export2(cert, number).get("CODE"));
        Hashtable in2 = importer.import2();
        assertEquals("SC201", in2.get("CODE"));
        assertArrayEquals(cert.getCertByteArray(), (byte[]) in2.get("CERT"));
    }

    /**
     * No relay is opened on port 1, so import1 must return a failure code in its Hashtable instead
     * of throwing.
     */
    @Test
    public void unreachableRelayIsReported() {
        KSICRProtocol importer = new KSICRProtocol("127.0.0.1", 1, null);
        assertEquals("NT110", importer.import1().get("CODE"));
    }
}
