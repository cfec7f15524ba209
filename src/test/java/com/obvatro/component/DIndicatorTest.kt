/*
 * Checks the popups the engine opens through DPopupManager: a Lottie loading indicator, a progress
 * dialog and a short message text, each shown and then, for the dialogs, hidden in turn. The
 * indicator type is set before the screen starts, so the engine's showIndicator call in the script
 * already uses Lottie. Each later step waits, in 20 ms looper steps, for the dialog or the text it
 * expects.
 */
package com.obvatro.component

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieDrawable
import com.obvatro.EngineScreen
import com.obvatro.manager.DPopupManager
import org.junit.Assert.assertTrue
import org.junit.Test
import android.os.Looper
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DIndicatorTest {
    /**
     * Lists v and every view under it, parent before children, so a search reaches views at any
     * depth of a dialog's window.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Builds one engine call to a DPopupManager method on view 1; params is the raw parameter
     * list, and the default gives an empty one.
     */
    private fun manager(method: String, params: String = "") =
        """{"call":"callNativeMethodWithClassName","args":[1,"DPopupManager","$method",{"params":[$params]}]}"""

    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun lottieIndicatorProgressAndSnackbarFromTheEngine() {
        // easy mode picks the Lottie indicator (assets/loading.json)
        DPopupManager.setIndicatorType("lottie")
        val activity = EngineScreen.start("[${manager("showIndicator", """["s","Loading"]""")}]").get()
        EngineScreen.idleUntil { frame(); ShadowDialog.getLatestDialog()?.isShowing == true }
        // The indicator is kept so the later progress wait can tell the new dialog from it.
        val indicator: Dialog = ShadowDialog.getLatestDialog()
        EngineScreen.idleUntil { frame(); views(indicator.window!!.decorView).any { it.background is LottieDrawable } }
        val lottie = views(indicator.window!!.decorView).first { it.background is LottieDrawable }.background as LottieDrawable
        // A frame count above zero shows the animation file was loaded and parsed, not only that a
        // LottieDrawable was set.
        assertTrue(lottie.composition!!.durationFrames > 0)

        DPopupManager.hideIndicatorD()
        EngineScreen.idleUntil { frame(); !indicator.isShowing }

        DPopupManager.showProgressD()
        // getLatestDialog keeps returning the hidden indicator until a newer dialog is shown, so
        // the identity check waits for the progress dialog itself.
        EngineScreen.idleUntil { frame(); ShadowDialog.getLatestDialog() !== indicator && ShadowDialog.getLatestDialog()?.isShowing == true }
        val progress = ShadowDialog.getLatestDialog()
        DPopupManager.hideProgressD()
        EngineScreen.idleUntil { frame(); !progress.isShowing }

        DPopupManager.showToastPopupD("Ordered", 0)
        val content = activity.findViewById<View>(android.R.id.content)
        // The text is searched from the root of the activity's content view, so it is found
        // wherever in that window it is attached.
        EngineScreen.idleUntil { frame(); views(content.rootView).any { it is TextView && it.text.toString() == "Ordered" } }
    }
}
