/*
 * Tests MTKeyboard, MTPattern and KeyboardView under Robolectric on one activity. Most tests feed
 * a fixed three-cell pattern through MTPattern's own callbacks and then read the input in several
 * forms. These are the Kyber output without a licence, an RSA-OAEP ciphertext opened with the
 * test's private key, a password-sealed blob opened again, and the codec's byte and string forms.
 * Others check the minimum-length path, the row layout of a shuffled key block, and that calling
 * init twice leaves one configuration watcher.
 */
package com.dalleria.mtranskey

import android.app.Activity
import android.util.Base64
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalleria.mtranskey.config.ElementConfig
import com.dalleria.mtranskey.config.GroupConfig
import com.dalleria.mtranskey.config.KeyBlock
import com.dalleria.mtranskey.enums.InputMode
import com.dalleria.mtranskey.listener.OnInputListener
import com.dalleria.mtranskey.pattern.PatternCodec
import com.dalleria.mtranskey.pattern.PatternView
import com.dalleria.mtranskey.style.KeyStyleLite
import com.dalleria.mtranskey.style.TableKeyStyle
import com.dalleria.mtranskey.util.LicenseGuard
import com.dalleria.mtranskey.view.KeyboardView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class MTranskeyTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Draws cells 0, 4 and 8 through the pattern keypad's own listener: the input is "048". */
    private fun drawDiagonal(pattern: MTPattern): List<PatternView.Cell> {
        // Cells are (row, column); numbered row by row in a grid three wide, (1,1) is 1×3+1 = 4
        // and (2,2) is 2×3+2 = 8.
        val cells = listOf(PatternView.Cell(0, 0), PatternView.Cell(1, 1), PatternView.Cell(2, 2))
        // Feeds the growing prefixes [0], [0,4], [0,4,8], the way a drag reports cells one at a
        // time.
        for (i in 1..cells.size) pattern.onPatternCellAdded(cells.subList(0, i))
        return cells
    }

    @Test
    fun keypadsShowNothingWithoutALicence() {
        // No licence data is passed, and a negative decode result is the state the rest of this
        // test runs in.
        assertTrue(LicenseGuard(activity, null).decode() < 0)
        for (keypad in listOf(MTKeyboard(activity), MTPattern(activity))) {
            val container = ConstraintLayout(activity)
            // Each keypad gets an empty container; show must leave it with no children.
            keypad.inputContainer = container
            keypad.show("qwerty")
            assertEquals(0, container.childCount)
        }
        val pattern = MTPattern(activity)
        drawDiagonal(pattern)
        // Even with a pattern drawn, the Kyber output is an empty string in this state.
        assertEquals("", pattern.getKyberCipher("key"))
    }

    @Test
    fun rsaCipherOpensWithThePrivateKey() {
        // A fresh 2048-bit pair per run; only the public half, as Base64 without line breaks, goes
        // to getRSACipher.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val pattern = MTPattern(activity)
        drawDiagonal(pattern)
        val hex = pattern.getRSACipher(Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, pair.private) }
        // The hex text is read two characters per byte, e.g. "0a" gives 10, so its length must be
        // even.
        val sealed = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // Decrypting with the same OAEP SHA-256 transformation yields the drawn cells as plain
        // digits.
        assertEquals("048", String(cipher.doFinal(sealed)))
    }

    @Test
    fun pbes2RoundTripNeedsThePassword() {
        val pattern = MTPattern(activity)
        drawDiagonal(pattern)
        // Only the sealing password opens the blob; any other must fail the AEAD tag check instead
        // of returning wrong bytes.
        val sealed = pattern.getPBES2Cipher("pw".toByteArray())
        assertEquals("048", String(pattern.decryptPBES2Cipher(sealed, "pw".toByteArray())!!))
        try {
            pattern.decryptPBES2Cipher(sealed, "other".toByteArray())
            throw AssertionError("opened with the wrong password")
        } catch (expected: AEADBadTagException) {
        }
        // After clear there is no input, so sealing yields an empty string instead of a blob.
        pattern.clear()
        assertEquals("", pattern.getPBES2Cipher("pw".toByteArray()))
    }

    @Test
    fun patternCodecNumbersCellsRowByRow() {
        val cells = drawDiagonal(MTPattern(activity))
        // One byte per cell, in the order drawn.
        assertArrayEquals(byteArrayOf(0, 4, 8), PatternCodec.patternToBytes(cells))
        // The string form takes an ArrayList copy of the same cells and is compared with a fixed
        // value.
        assertEquals("AAQI", PatternCodec.patternToSha1String2(ArrayList(cells)))
    }

    @Test
    fun shortPatternIsCancelled() {
        val events = ArrayList<String>()
        // A minimum of 4 against a three-cell pattern forces the under-length path.
        val pattern = MTPattern(activity).apply { minLength = 4 }
        pattern.onInputListener = object : OnInputListener {
            override fun onDone(m: MTranskey) { events += "done" }
            override fun onCancel(m: MTranskey) { events += "cancel" }
            override fun onLengthChanged(m: MTranskey, current: Int, max: Int) {}
            override fun onMaxLengthOver(m: MTranskey) {}
            override fun onMinLengthUnder(m: MTranskey) { events += "under" }
        }
        pattern.onPatternDetected(drawDiagonal(pattern))
        // Order matters: cancel is reported before under, and the input is emptied afterwards.
        assertEquals(listOf("cancel", "under"), events)
        assertEquals(0, pattern.inputLength)
    }

    @Test
    fun rowWithAllKeysShownStillTakesItsShuffledKeys() {
        // TableKeyStyle() parses colours this build cannot read, so the keys take a bare style with zero margins.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        // allocateInstance builds the style without running any constructor, so none of its
        // parsing runs.
        fun key(shown: Boolean) = ElementConfig().apply { visible = shown; style = unsafe.allocateInstance(TableKeyStyle::class.java) as TableKeyStyle }
        // One block holding a visible normal key and a hidden special key.
        val block = KeyBlock().apply { keyStyle = KeyStyleLite(); normalKeys.add(key(true)); specialKeys.add(key(false)) }
        val group = GroupConfig().apply { type = InputMode.SHUFFLE; items.add(block) }
        val keypad = KeyboardView(activity, group, MTKeyboard(activity))
        keypad.layoutRows()
        // The first row is expected to hold two children although only one key is marked visible.
        assertEquals(2, keypad.rows[0].childCount)
    }

    @Test
    fun initAgainKeepsOneConfigurationWatcher() {
        var redraws = 0
        val keypad = object : MTranskey(activity) {
            // Counting calls instead of drawing shows how many watchers fired.
            override fun reDraw() { redraws++ }
        }.apply { localizeJSON = "{}"; styleJSON = "{}"; inputJSON = "{}" }
        keypad.init()
        // A second init must not add another watcher; with two of them the count below would be 2.
        keypad.init()
        // Each registered watcher redraws once on the first layout after a configuration change.
        activity.onConfigurationChanged(activity.resources.configuration)
        val content = activity.findViewById<View>(android.R.id.content)
        // Growing the content view by one pixel in each direction forces a new layout pass, which
        // is when a watcher redraws.
        content.layout(0, 0, content.width + 1, content.height + 1)
        assertEquals(1, redraws)
    }
}
