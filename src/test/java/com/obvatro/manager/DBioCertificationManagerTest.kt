/*
 * Drives the fingerprint-backed certificate flow through the scripted engine under Robolectric.
 * Setup issues one certificate from a local CMP test server, reloads the manager's list so it
 * holds just that certificate, and opens a fingerprint registration. Each test then makes the
 * shadow sensor succeed or fail and reads the outcome from the messages in MpCommonCore.sent and
 * from the certificates DBioCertificationManager.fcm keeps. Setup's order matters: issue, reset,
 * load, then addUserFingerprint.
 */
package com.obvatro.manager

import android.hardware.fingerprint.FingerprintManager
import certserver.CmpServer
import com.dalronia.certmanager.AndroidKeyStoreStandIn
import com.obvatro.EngineScreen
import com.selvetra.ks.KSCertificateManagerTest
import mp_common.MpCommonCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class DBioCertificationManagerTest {
    /**
     * One server per test instance, closed in close() after each test.
     */
    private val ca = CmpServer()
    private lateinit var finger: ShadowFingerprintManager

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        finger = Shadow.extract(app.getSystemService(FingerprintManager::class.java))
        // Hardware present and one enrolled fingerprint, so the manager can open a prompt.
        finger.setIsHardwareDetected(true)
        finger.setDefaultFingerprints(1)
        // The reference and authorisation code must match the params in the script below, or the
        // issue fails.
        ca.addOrder("REF-B", "AUTH-B", "CN=Park,OU=personal4IB,O=KICA,C=KR")
        EngineScreen.start("""[ {"call":"callNativeMethodWithClassName","args":[1,"DCertificationManager","requestCertCreation",
            {"params":[["s","REF-B"],["s","AUTH-B"],["s","Passw0rd!23"],["s","${ca.host}"],["i","${ca.port}"],["i","300"]]}]} ]""")
        // Blocks until the engine reports a newly issued certificate.
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("NOTI_CERT_ISSUE_NEW_SUCCESS") } }
        // the manager's list and chosen DN outlive a test (singleton): start from none, as the app does
        DCertificationManager.strCertDN = ""
        DCertificationManager.userCerts = java.util.Vector()
        engineCall("DCertificationManager", "loadUserCertificateList")
        // The load finishes on the engine's side, so the test waits until the list holds the one
        // certificate.
        EngineScreen.idleUntil { DCertificationManager.userCerts?.size == 1 }
        engineCall("DBioCertificationManager", "addUserFingerprint", "s" to "Passw0rd!23")
        // By now a registration prompt is open and waits for the shadow sensor's answer.
        assertTrue(MpCommonCore.sent.any { it.contains("onFingerprintOpen") })
    }

    @After
    fun close() = ca.close()

    @Test
    fun engine_registers_the_certificate_behind_the_fingerprint() {
        finger.authenticationSucceeds()
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("onFingerprintResult") } }
        // Exactly one result message is expected, and it must report success.
        assertTrue(MpCommonCore.sent.single { it.contains("onFingerprintResult") }.contains("SUCCESS"))
        val stored = DBioCertificationManager.fcm!!.certifcateList
        assertEquals(1, stored.size)
        assertTrue(stored[0].subjectDn.contains("CN=Park"))
    }

    @Test
    fun engine_checks_the_fingerprint_of_the_registered_certificate() {
        finger.authenticationSucceeds()
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("onFingerprintResult") } }
        val dn = DBioCertificationManager.fcm!!.certifcateList[0].subjectDn
        // The check takes the DN of the registered certificate and opens a second prompt, which
        // the next success answers.
        engineCall("DBioCertificationManager", "checkUserFingerprint", "s" to dn)
        finger.authenticationSucceeds()
        EngineScreen.idleUntil { MpCommonCore.sent.count { it.contains("onFingerprintResult") } == 2 }
        assertTrue(MpCommonCore.sent.last { it.contains("onFingerprintResult") }.contains("SUCCESS"))
    }

    @Test
    fun a_failed_fingerprint_stores_nothing() {
        // A failed read sends onFingerprintFailed; no result message and no stored certificate
        // follow.
        finger.authenticationFails()
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("onFingerprintFailed") } }
        assertFalse(MpCommonCore.sent.any { it.contains("onFingerprintResult") })
        assertEquals(0, DBioCertificationManager.fcm!!.certifcateList.size)
    }

    @Test
    fun engine_gets_the_mydata_signature_as_base64_text() {
        finger.authenticationSucceeds()
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("onFingerprintResult") } }
        val cert = DBioCertificationManager.fcm!!.certifcateList[0]
        engineCall("DBioCertificationManager", "getMyDataUserFingerprint", "s" to cert.subjectDn, "s" to "consent")
        finger.authenticationSucceeds()
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("onFingerprintMyDataResult") } }
        val event = MpCommonCore.sent.single { it.contains("onFingerprintMyDataResult") }
        // The JSON payload starts at the message's first brace; its data field is Base64 text of a
        // CMS signature.
        val signed = java.util.Base64.getDecoder().decode(JSONObject(event.substring(event.indexOf('{'))).getString("data"))
        // The signature must cover the consent text and be made with the registered certificate.
        KSCertificateManagerTest.verifyCms(signed, "consent".toByteArray(), cert)
    }
}
