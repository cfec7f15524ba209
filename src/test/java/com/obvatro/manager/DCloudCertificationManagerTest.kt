/*
 * Exercises the cloud certificate manager end to end under Robolectric, against a local CMP CA and
 * a local cloud service. A helper issues a certificate through CMP, imports it into the cloud
 * behind a PIN, and signs once so the session holds it. Each test then drives login signing,
 * holder ID checks, or fingerprint-guarded PIN use. The CA belongs to each test instance and is
 * closed after each test, while the cloud server is shared by the class. Every test starts the
 * engine screen before calling the helper, because the helper needs the manager instance and waits
 * on the engine's idle loop.
 */
package com.obvatro.manager

import certserver.CloudServer
import certserver.CmpServer
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.dalronia.certmanager.AndroidKeyStoreStandIn
import com.dalronia.cloud.Bio
import com.dalronia.cloud.KSCertificateExt
import com.dalronia.securedata.ProtectedData
import com.dalronia.securedata.SecureData
import com.obvatro.EngineScreen
import com.obvatro.interfaces.DNativeInterface
import com.seltavel.cloud.AcquiredUserInfo
import com.seltavel.cloud.Config
import com.selvetra.ks.KSCertificateLoader
import com.selvetra.ks.KSCertificateManager
import com.selvetra.ks.KSCmp
import com.selvetra.ks.KSException
import mp_common.MpCommonCore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DCloudCertificationManagerTest {
    /**
     * The Robolectric application, used as the context for issuance and for reading the local
     * certificate list.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for each test, so every test gets its own CA, which
     * close() shuts after the test.
     */
    private val ca = CmpServer()

    /**
     * AndroidKeyStoreStandIn is installed before each test, ahead of any key generation that
     * issuance does.
     */
    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    @After
    fun close() = ca.close()

    companion object {
        // one cloud service for the class, as the manager (an object) stays joined to it from test to test
        private val cloud = CloudServer()

        // JUnit requires @AfterClass methods to be static, which @JvmStatic provides for this
        // companion member.
        @JvmStatic
        @AfterClass
        fun closeCloud() = cloud.close()
    }

    /**
     * A certificate of [cn] issued by the CA to the holder of ID number 8001011234567, put into the cloud with PIN
     * 135790 and signed in with; returns its cloud id.
     */
    private fun cloudCertificate(cn: String): String {
        // Registers an order under REF1/AUTH1, the same pair passed to issue on the next line;
        // each test instance calls this helper only once.
        ca.addOrder("REF1", "AUTH1", "CN=$cn,OU=personal4IB,O=KICA,C=KR", "8001011234567")
        // issue returns a map whose "CODE" must be CMP200 for the issuance to count; the same
        // password is reused below when importing the private key.
        assertEquals("CMP200", KSCmp().issue("REF1", "AUTH1", SecureData("Passw0rd!23".toByteArray()), "127.0.0.1", ca.port, 30, 256, app)["CODE"])
        // Index 0 is taken, so the helper relies on the newly issued certificate being first in
        // the local list.
        val cert = KSCertificateLoader.getUserCertificateList(app)[0]
        // The !! fails the test if the engine has not created the manager yet, which is why every
        // test calls EngineScreen.start first.
        val manager = DCloudCertificationManager.certificationManager!!
        // Points the cloud client at this class's server before any cloud call.
        Config.getInstance().port = cloud.port
        // the user's consent screen of the cloud service
        manager.setClientDelegate { onAcquired, _ -> onAcquired.accept(AcquiredUserInfo("홍길동", "01012345678", Date(0), "82", true)) }
        // done becomes "ok" on success or holds the error object, so null means the import is
        // still running.
        var done: Any? = null
        // The first SecureData is the key password used at issuance, and the second is the cloud
        // PIN that later calls must repeat.
        manager.importCertificate(cert.certByteArray, KSCertificateManager.getPri(cert), null, null,
            SecureData("Passw0rd!23".toByteArray()), SecureData("135790".toByteArray()), { done = "ok" }, { done = it })
        // Pumps the engine until one of the two callbacks has fired.
        EngineScreen.idleUntil { done != null }
        assertEquals("ok", done)
        var list: List<KSCertificateExt>? = null
        // A listing error is turned into an AssertionError instead of being stored.
        manager.getUserCertificateListCloud({ list = it }, { throw AssertionError(it) })
        EngineScreen.idleUntil { list != null }
        // single() fails on zero or several matches; the cloud server is shared by the class, so
        // each test uses its own CN (Hong, Lee, Kim).
        val id = list!!.single { it.subject.contains("CN=$cn") }.id
        // the cloud sign-in signs once with the PIN: the certificate is downloaded into the session
        var signed: Any? = null
        // Signs one block with the PIN; the manager takes its blocks as a java.util.Vector.
        manager.CMSMultiSign(id, java.util.Vector(listOf("sign-in".toByteArray())), SecureData("135790".toByteArray()),
            { _, sigs -> signed = sigs }, { signed = it })
        // Only completion is awaited here; the signatures themselves are not checked.
        EngineScreen.idleUntil { signed != null }
        return id
    }

    /**
     * Writes a one-step engine script calling setCloudLogin with true, the cloud id and the PIN,
     * then reloads the screen from it, so the call goes through the engine's own dispatch. Each
     * param is a [type, value] pair, "b" boolean and "s" string.
     */
    private fun loginWith(id: String, pin: String) {
        val script = File.createTempFile("cloud", ".json")
        script.writeText("""{"steps":[ {"call":"callNativeMethodWithClassName","args":[1,"DCloudCertificationManager","setCloudLogin",
            {"params":[["b","true"],["s","$id"],["s","$pin"]]}]} ]}""")
        MpCommonCore.reloadScreen(false, script.path)
    }

    @Test
    fun login_signs_with_the_cloud_certificate_the_engine_chose_and_a_wrong_pin_signs_nothing() {
        EngineScreen.start("[]")
        val id = cloudCertificate("Hong")
        loginWith(id, "135790")
        // After a login with the right PIN, the manager reports the cloud login as on.
        assertTrue(DCloudCertificationManager.getCloudLoginD())

        val data = "login 2026-12-17".toByteArray()
        // getCertSign returns CMS bytes; below they are paired with the data as external content,
        // so the signature is checked against these exact bytes.
        val cms = DNativeInterface().getCertSign(data, false)
        val signed = CMSSignedData(CMSProcessableByteArray(data), cms)
        // This is the local copy of the certificate that was uploaded, so a successful verify
        // shows the cloud signed with that same key.
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(
            KSCertificateLoader.getUserCertificateList(app)[0].certByteArray.inputStream()) as X509Certificate
        // single() also asserts that there is exactly one signer.
        assertTrue(signed.signerInfos.signers.single().verify(JcaSimpleSignerInfoVerifierBuilder().build(cert)))

        // With a wrong PIN the login is re-run, and getCertSign yields an empty array rather than
        // throwing.
        loginWith(id, "000000")
        assertEquals(0, DNativeInterface().getCertSign(data, false).size)
    }

    @Test
    fun the_cloud_certificate_confirms_its_holders_id_number_and_refuses_another() {
        EngineScreen.start("[]")
        val id = cloudCertificate("Lee")
        // Returns "ok" or the error object that the manager handed to its failure callback.
        fun verify(idn: String): Any? {
            var r: Any? = null
            DCloudCertificationManager.certificationManager!!.selfUserVerify(id, SecureData(idn.toByteArray()),
                SecureData("135790".toByteArray()), { r = "ok" }, { r = it })
            EngineScreen.idleUntil { r != null }
            return r
        }
        assertEquals("ok", verify("8001011234567"))
        // A different ID number is refused with a KSException whose errorCode is -1.
        assertEquals(-1, (verify("8001012345678") as KSException).errorCode)
    }

    /** The fingerprint the prompt asks for is given: the framework hands back the CryptoObject the prompt was shown with. */
    private fun touchSensor(activity: FragmentActivity) {
        // Waits until ShadowBiometricPrompt has recorded an authenticate session, that is, until
        // the prompt is showing.
        EngineScreen.idleUntil { ReflectionHelpers.getStaticField<Any?>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession") != null }
        // getCryptoObject is read by reflection from the androidx view model, to get the cipher
        // the prompt was shown with.
        val shown = ReflectionHelpers.callInstanceMethod<BiometricPrompt.CryptoObject>(
            ViewModelProvider(activity)[BiometricViewModel::class.java], "getCryptoObject")
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        // The static session is cleared before answering, so the next touchSensor call waits for a
        // new prompt instead of seeing this one.
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt::class.java, "currentAuthenticateSession", null)
        // The framework AuthenticationResult is built through its constructor by reflection,
        // wrapping the same cipher with the biometric result type.
        val result = ReflectionHelpers.callConstructor(android.hardware.biometrics.BiometricPrompt.AuthenticationResult::class.java,
            ClassParameter.from(android.hardware.biometrics.BiometricPrompt.CryptoObject::class.java,
                android.hardware.biometrics.BiometricPrompt.CryptoObject(shown.cipher!!)),
            ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        // Delivers success to the framework callback, as a real fingerprint match would.
        ReflectionHelpers.getField<android.hardware.biometrics.BiometricPrompt.AuthenticationCallback>(session, "callback")
            .onAuthenticationSucceeded(result)
    }

    @Test
    fun the_cloud_pin_registered_behind_the_fingerprint_is_unlocked_by_it_and_signs_until_the_pin_changes() {
        // get() gives the started activity, which Bio needs to show its prompt.
        val activity = EngineScreen.start("[]").get()
        val id = cloudCertificate("Kim")
        // Makes BiometricManager report that authentication is possible.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(true)
        val manager = DCloudCertificationManager.certificationManager!!
        val bio = Bio(activity, manager)
        // Holds the operation and the unlocked ProtectedData from the last success.
        var unlocked: Pair<Bio.OPERATION, ProtectedData?>? = null
        var error: Int? = null
        bio.setCallback(object : Bio.Callback {
            override fun onAuthenticationSucceeded(operation: Bio.OPERATION, resultCode: Int, data: ProtectedData?) {
                unlocked = operation to data
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                error = errorCode
            }
            // Any failed match fails the test at once.
            override fun onAuthenticationFailed() = throw AssertionError("failed")
        })
        // Registers the cloud PIN behind the fingerprint; the prompt this raises is answered by
        // touchSensor.
        bio.addBioCloud(id, SecureData("135790".toByteArray()))
        touchSensor(activity)
        EngineScreen.idleUntil { unlocked != null }
        // The registration prompt reports the REGIST operation.
        assertEquals(Bio.OPERATION.REGIST, unlocked!!.first)
        assertTrue(bio.isBio(id))

        unlocked = null
        // Asks the fingerprint for the stored PIN ahead of a CMS signature; on success the PIN
        // arrives as the ProtectedData in unlocked.second.
        bio.getBioCloud(id, Bio.OPERATION.CMSSIGN)
        touchSensor(activity)
        EngineScreen.idleUntil { unlocked != null }
        var signed: Any? = null
        // The ProtectedData from the fingerprint is passed where the PIN goes.
        manager.CMSMultiSign(id, java.util.Vector(listOf("pay".toByteArray())), unlocked!!.second, { _, sigs -> signed = sigs }, { signed = it })
        EngineScreen.idleUntil { signed != null }
        // One block signed gives exactly one signature.
        assertEquals(1, (signed as java.util.Vector<*>).size)

        // the PIN changed since: the fingerprint no longer unlocks it and its registration is dropped
        var changed: Any? = null
        // Changes the cloud PIN from 135790 to 246801; the fingerprint still holds the old PIN.
        manager.changePwd(id, SecureData("135790".toByteArray()), SecureData("246801".toByteArray()), { changed = "ok" }, { changed = it })
        EngineScreen.idleUntil { changed != null }
        assertEquals("ok", changed)
        bio.getBioCloud(id, Bio.OPERATION.CMSSIGN)
        touchSensor(activity)
        EngineScreen.idleUntil { error != null }
        // The stale PIN is reported as error code -5001.
        assertEquals(-5001, error)
        assertFalse(bio.isBio(id))
    }
}
