/*
 * Checks that the fingerprint dialog fragment removes itself after a lockout error, even when its
 * host is paused and stopped before the delayed close runs. The dialog is shown on a bare
 * FragmentActivity and the lockout error is reported. The host is then stopped and 1.5 s of looper
 * time is advanced, after which the fragment must no longer be added.
 */
package com.obvatro.view

import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DFingerprintCertManagerDialogFragmentTest {

    @Test
    fun a_lockout_closes_the_dialog_when_the_app_went_to_the_background_meanwhile() {
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val dialog = DFingerprintCertManagerDialogFragment()
        dialog.show(screen.get().supportFragmentManager, DFingerprintCertManagerDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()

        dialog.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked out")
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

        assertFalse(dialog.isAdded)
    }
}
