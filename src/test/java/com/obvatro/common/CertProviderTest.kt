/*
 * Exercises CertProvider through ContentResolver.call, the interface a sibling app would use. The
 * tests cover the Possible handshake and a store, list and delete round trip of one certificate.
 * They also check that a name with parent-directory segments and an unknown method are both
 * refused. Each test registers the provider under its authority first, because the resolver
 * reaches only registered providers.
 */
package com.obvatro.common

import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CertProviderTest {
    private val uri = Uri.parse("content://com.obvatro.certprovider")

    private fun call(method: String, extras: Bundle? = null): Bundle? {
        val context = RuntimeEnvironment.getApplication()
        return context.contentResolver.call(uri, method, null, extras)
    }

    /**
     * Builds a request bundle in which every field is stored as bytes. The delete call passes only
     * the name and sort fields, with no DER bytes.
     */
    private fun cert(name: String, der: ByteArray? = null) = Bundle().apply {
        putByteArray("CERT_FILE_NAME", name.toByteArray())
        putByteArray("CERT_FILE_SORT", "yessign".toByteArray())
        der?.let { putByteArray("CERT_DER_BYTES", it) }
    }

    @Test
    fun sibling_app_stores_lists_and_deletes_a_certificate() {
        Robolectric.setupContentProvider(CertProvider::class.java, "com.obvatro.certprovider")
        assertEquals("OK", String(call("Possible")!!.getByteArray("POSSIBLE")!!))

        call("setCertProvider", cert("cn=tester", byteArrayOf(1, 2, 3)))
        val list = call("getCertProvider")!!.getParcelableArrayList<Bundle>("CERT_LIST")!!
        assertEquals(1, list.size)
        assertEquals("cn=tester", String(list[0].getByteArray("CERT_FILE_NAME")!!))
        assertArrayEquals(byteArrayOf(1, 2, 3), list[0].getByteArray("CERT_DER_BYTES"))

        call("deleteCertProvider", cert("cn=tester"))
        assertEquals(0, call("getCertProvider")!!.getParcelableArrayList<Bundle>("CERT_LIST")!!.size)
    }

    @Test
    fun names_leaving_the_certificate_folder_and_unknown_methods_are_refused() {
        Robolectric.setupContentProvider(CertProvider::class.java, "com.obvatro.certprovider")
        // A null result is the refusal: the ../../ segments would climb out of the certificate
        // folder.
        assertNull(call("setCertProvider", cert("../../shared_prefs", byteArrayOf(9))))
        assertNull(call("exportAll"))
    }
}
