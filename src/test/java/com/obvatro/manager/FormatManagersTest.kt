/*
 * Checks that the format, AES encryption and calculation managers answer engine calls, including
 * encrypt-then-decrypt round trips and empty or wrong-key input.
 */
package com.obvatro.manager

import com.obvatro.EngineScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormatManagersTest {
    @Test
    fun format_encryption_and_calculation_calls_answer_the_engine() {
        EngineScreen.start("[]")
        // "3" gives three stars, and a non-numeric count gives an empty string.
        assertEquals("★★★", engineCall("DFormatManager", "displayStar", "s" to "3")!!.resultString)
        assertEquals("", engineCall("DFormatManager", "displayStar", "s" to "three")!!.resultString)

        val key = "0123456789abcdef0123456789abcdef"
        // A 32-character key; the ciphertext must differ from the text and decrypt back to it with
        // the same key.
        val enc = engineCall("DEncryptionManager", "getEncryptAES", "s" to key, "s" to "secret", "b" to false)!!.resultString
        assertNotEquals("secret", enc)
        assertEquals("secret", engineCall("DEncryptionManager", "getDecryptAES", "s" to key, "s" to enc)!!.resultString)
        // GCM gets the same round-trip check with the same key.
        val gcm = engineCall("DEncryptionManager", "getEncryptAESGCM", "s" to key, "s" to "secret", "b" to false)!!.resultString
        assertEquals("secret", engineCall("DEncryptionManager", "getDecryptAESGCM", "s" to key, "s" to gcm)!!.resultString)

        // 10 / 3 = 3.333…, rounded up by "ceil" to two places, gives "3.34"; the other arguments
        // are passed as given.
        assertEquals("3.34", engineCall("DCalculateManager", "calculation", "s" to "10 / 3", "s" to "4", "s" to "ceil", "s" to "2", "s" to "2", "s" to "false")!!.resultString)
    }

    @Test
    fun decrypting_nothing_or_with_a_wrong_key_gives_no_plain_text() {
        EngineScreen.start("[]")
        // Empty ciphertext decrypts to an empty string.
        assertEquals("", engineCall("DEncryptionManager", "getDecryptAES", "s" to "0123456789abcdef0123456789abcdef", "s" to "")!!.resultString)
        val enc = engineCall("DEncryptionManager", "getEncryptAES", "s" to "0123456789abcdef0123456789abcdef", "s" to "secret", "b" to false)!!.resultString
        // Using ?. means either a null result or any text other than "secret" passes with the
        // wrong key.
        assertNotEquals("secret", engineCall("DEncryptionManager", "getDecryptAES", "s" to "fedcba9876543210fedcba9876543210", "s" to enc)?.resultString)
    }
}
