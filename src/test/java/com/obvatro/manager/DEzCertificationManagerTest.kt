/*
 * Drives a simple-certificate issuance from an engine script against a local CMP server, then
 * checks the result event and the state the manager keeps. The subscriber must be registered
 * before the engine starts, with the same reference and authorization code that the script passes.
 */
package com.obvatro.manager

import com.obvatro.EngineScreen
import kicaserver.CmpServer
import kicaserver.TestCA
import mp_common.MpCommonCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DEzCertificationManagerTest {
    /**
     * A new CA server for each test, stopped in close().
     */
    private val cmp = CmpServer(TestCA())

    @After
    fun close() = cmp.stop()

    @Test
    fun engine_issues_a_simple_certificate_through_the_ca() {
        cmp.addSubscriber("REF-E", "AUTH-E", "cn=Lee,ou=personal,o=KICA,c=KR")
        // encData/randomKey stand for what the engine's keypad handed it
        EngineScreen.start("""[ {"call":"callNativeMethodWithClassName","args":[1,"DEzCertificationManager","issueKCertWithPin",
            {"params":[["s","REF-E"],["s","AUTH-E"],["s","TX-E"],["s","CN=Lee,OU=personal,O=KICA,C=KR"],
            ["s","00112233445566778899AABBCCDDEEFF"],["s","0123456789"],["s","127.0.0.1"],["s","${cmp.port()}"]]}]} ]""")
        // Issuance goes over the network, so the wait is raised to 30000 ms.
        EngineScreen.idleUntil(30000) { MpCommonCore.sent.any { it.contains("onEzcertResult") } }
        val event = MpCommonCore.sent.single { it.contains("onEzcertResult") }
        // The JSON starts at the first '{' of the event line, and its "1" field is itself a JSON
        // string, so it is parsed a second time.
        val result = JSONObject(JSONObject(event.substring(event.indexOf('{'))).getString("1"))
        assertEquals(1, result.getInt("resultCode"))
        // The password sent in the event must equal the one the manager kept in resAuthPass.
        assertEquals(result.getString("authPassword"), DEzCertificationManager.resAuthPass)
        assertEquals(1, DEzCertificationManager.getEzcertCertificateCount())
        assertTrue(DEzCertificationManager.getEzcertInfoListD().contains("Lee"))
        // the certificate stands where the app's path, built from the subject, names it
        assertTrue(java.io.File(DEzCertificationManager.resCertPath + "signCert").isFile)
    }
}
