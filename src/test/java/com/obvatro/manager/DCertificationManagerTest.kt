/*
 * Issues certificates through the scripted engine against local CA test servers and checks what
 * reaches the engine and the certificate store. Two issue paths are covered: requestCertCreation
 * against certserver's CmpServer and requestCertCreationKica against kicaserver's. A further test
 * covers the renewal call requestCertReCreationKica. Results are read from MpCommonCore.sent, from
 * engineCall return values and from KSCertificateLoader's list, and issued certificates sign text
 * that verifyCms then checks.
 */
package com.obvatro.manager

import certserver.CmpServer
import com.obvatro.EngineScreen
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSCertificateManagerTest
import kicaserver.TestCA
import mp_common.MpCommonCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DCertificationManagerTest {
    /**
     * Each test gets its own CmpServer, which close() shuts after the test.
     */
    private val ca = CmpServer()

    @After
    fun close() = ca.close()

    /**
     * Starts a one-call script and returns the single issue notification; single throws if more
     * than one matches.
     */
    private fun issue(ref: String, auth: String): String {
        EngineScreen.start("""[ {"call":"callNativeMethodWithClassName","args":[1,"DCertificationManager","requestCertCreation",
            {"params":[["s","$ref"],["s","$auth"],["s","Passw0rd!23"],["s","${ca.host}"],["i","${ca.port}"],["i","300"]]}]} ]""")
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("NOTI_CERT_ISSUE") } }
        return MpCommonCore.sent.single { it.contains("NOTI_CERT_ISSUE") }
    }

    @Test
    fun a_wrong_authorisation_code_reaches_the_engine_with_the_cas_code() {
        ca.addOrder("REF-2", "AUTH-2", "CN=Kim,OU=personal4IB,O=KICA,C=KR")
        val event = issue("REF-2", "WRONG")
        // A wrong authorisation code fails with the CA's code CMP301 in the message, and nothing
        // is stored.
        assertTrue(event, event.contains("NOTI_CERT_ISSUE_FAIL") && event.contains("CMP301"))
        assertEquals(0, KSCertificateLoader.getUserCertificateList(RuntimeEnvironment.getApplication()).size)
    }

    @Test
    fun the_start_scripts_engine_issues_a_certificate_from_the_ca_and_lists_it_from_the_store() {
        ca.addOrder("1000001", "AUTH1234", "CN=Hong Gildong,OU=personal4IB,O=KICA,C=KR")
        // The port is passed as a system property, because the script comes from
        // stubs/mp_common/cert.json rather than being built here.
        System.setProperty("certserver.ca.port", "${ca.port}")
        EngineScreen.start(JSONObject(File("stubs/mp_common/cert.json").readText()).getJSONArray("steps").toString())
        // The exact getCertCount result line, with count 1, must be among the sent messages.
        assertTrue(MpCommonCore.sent.toString(), MpCommonCore.sent.contains("mp_common result DCertificationManager.getCertCount 1"))
        assertTrue(MpCommonCore.sent.any { it.startsWith("mp_common result DCertificationManager.getCertSubjectDN ") && it.contains("CN=Hong Gildong") })
    }

    @Test
    fun the_engine_signs_with_the_issued_certificate_by_the_password_it_chose() {
        ca.addOrder("REF-3", "AUTH-3", "CN=Lee,OU=personal4IB,O=KICA,C=KR")
        assertTrue(issue("REF-3", "AUTH-3").contains("NOTI_CERT_ISSUE_NEW_SUCCESS"))
        // engineCall returns the result object directly; the count must be 1 after the single
        // issue.
        assertEquals(1, engineCall("DCertificationManager", "getCertCount")!!._resultInt)
        val cert = DCertificationManager.userCerts[0]
        // Selects the certificate at index 0 with the password used at issue; the signing call
        // below relies on this.
        engineCall("DCertificationManager", "setCertInfo", "i" to 0, "s" to cert.subjectDn, "s" to "Passw0rd!23")
        val signed = engineCall("DCertificationManager", "getCertSignString", "s" to cert.subjectDn, "s" to "pay 1000", "i" to 1)!!._resultString
        // The signature comes back as Base64 text and must verify over the exact bytes "pay 1000".
        KSCertificateManagerTest.verifyCms(Base64.getDecoder().decode(signed), "pay 1000".toByteArray(), cert)
    }

    /** The engine's KICA issue (requestCertCreationKica) against the KICA CA's CMP service. */
    private fun issueKica(auth: String): String {
        // A separate server type with its own TestCA; the finally block stops it even when the
        // wait or an assertion fails.
        val kica = kicaserver.CmpServer(TestCA())
        try {
            kica.addSubscriber("REF-K", "AUTH-K", "cn=Song,ou=personal,o=KICA,c=KR")
            EngineScreen.start("""[ {"call":"callNativeMethodWithClassName","args":[1,"DCertificationManager","requestCertCreationKica",
                {"params":[["s","REF-K"],["s","$auth"],["s","kica!2345"],["s","127.0.0.1"],["i","${kica.port()}"],["s","NEW"]]}]} ]""")
            // This wait passes an explicit limit of 30000, unlike the other issue waits.
            EngineScreen.idleUntil(30000) { MpCommonCore.sent.any { it.contains("NOTI_CERT_ISSUE") } }
            return MpCommonCore.sent.single { it.contains("NOTI_CERT_ISSUE") }
        } finally {
            kica.stop()
        }
    }

    @Test
    fun a_kica_certificate_is_listed_where_the_app_signs_from() {
        assertTrue(issueKica("AUTH-K").contains("NOTI_CERT_ISSUE_NEW_SUCCESS"))
        val certs = KSCertificateLoader.getUserCertificateList(RuntimeEnvironment.getApplication())
        assertEquals(1, certs.size)
        // The stored DN is expected to start with uppercase "CN=", although the subscriber was
        // added with lowercase attribute names.
        assertTrue(certs[0].subjectDn, certs[0].subjectDn.startsWith("CN=Song,"))
    }

    @Test
    fun a_wrong_kica_authorisation_code_reaches_the_engine_with_the_cas_text() {
        val event = issueKica("WRONG")
        // Here the failure carries the server's text rather than a code.
        assertTrue(event, event.contains("NOTI_CERT_ISSUE_FAIL") && event.contains("wrong authorization code"))
    }

    @Test
    fun the_kica_renewal_token_is_given_for_a_token_and_certificate_number_the_server_issued() {
        // An empty script starts the engine with no steps, so engineCall can be used directly.
        EngineScreen.start("[]")
        val issue = kicaserver.IssueServer(TestCA())
        try {
            // Points the renewal call at the local issue server.
            DEzCertificationManager.kicaCert.setIssueCertUrl(issue.url())
            val renew = { token: String, number: Int -> JSONObject(engineCall("DCertificationManager", "requestCertReCreationKica",
                "s" to token, "i" to number, "s" to "kica!2345", "i" to 365)!!._resultString) }
            // The token is bound to certificate number 7; a wrong number and an unknown token are
            // both refused with E401.
            val token = issue.issueToken(7)
            assertEquals("E401", renew(token, 8).getString("resultCode"))
            assertEquals("E401", renew("made-up", 7).getString("resultCode"))
            val answer = renew(token, 7)
            assertEquals("0000", answer.getString("resultCode"))
            // A successful renewal returns a new token, which is itself accepted for the same
            // number.
            assertEquals("0000", renew(answer.getString("token"), 7).getString("resultCode"))
        } finally {
            issue.stop()
        }
    }
}
