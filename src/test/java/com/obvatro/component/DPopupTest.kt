/*
 * Robolectric tests that build a DPopup from engine screen scripts made with Scr, start them with
 * EngineScreen.start, then step the main looper in 20 ms frames until a condition holds. They
 * check the activity's popupFrame visibility, the popup's show flag, and the engine messages
 * recorded in MpCommonCore.sent: show, outside tap, hide and animation end. They also cover a
 * timed popup shown twice, background style kept through a style change, and cleanup on destroy.
 * Each test reads the shared App.globalState.mainActivity and MpCommonCore.sent after its own
 * start.
 */
package com.obvatro.component

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.obvatro.App
import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DPopupTest {
    /**
     * Depth-first list of a view and every descendant, with the view itself first; a view that is
     * not a ViewGroup gives a one-element list.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Advances the main looper clock by 20 ms and runs the tasks that come due, so idleUntil lets
     * posted and animated work move forward one frame at a time.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun popupShowsItsContentAndATapOutsideClosesIt() {
        // The popup is added to the page, the label is not (false), and the label then joins the
        // popup through its addComponent before showPopup runs with empty params.
        EngineScreen.start(Scr()
            .comp("DPopup", "pop", """{"id":"pop","autoClose":"true","useAnimation":"false","style":{"width":"200pt","height":"100pt"}}""", true)
            .comp("DLabel", "msg", """{"id":"msg","text":"Order sent","style":{"width":"150pt","height":"20pt"}}""", false)
            .on("pop", "addComponent", "msg")
            .call("pop", "showPopup", "[]")
            .build())
        val pop = EngineScreen.component<DPopup>("pop")
        val popupFrame = App.globalState.mainActivity.popupFrame
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onPopupShow") } }
        assertTrue(pop.isShowPopupD)
        assertEquals(View.VISIBLE, popupFrame.visibility)
        val label = EngineScreen.component<DLabel>("msg")
        // Being among the frame's descendants shows the label was placed inside the popup frame
        // rather than on the page.
        assertTrue(views(popupFrame).contains(label))
        assertEquals("Order sent", label.getTextD())
        // A 150pt width comes out as 150 pixels under the test display.
        assertTrue(label.isShown && label.width == 150)

        // a tap on the dim area around the content tells the engine and closes the popup
        pop.mPopupRoot.performClick()
        // The whole sent list is the failure message, so a missing event shows what was sent
        // instead.
        assertTrue(MpCommonCore.sent.toString(), MpCommonCore.sent.any { it.contains("onClickOutside") })
        assertTrue(MpCommonCore.sent.toString(), MpCommonCore.sent.any { it.contains("onPopupHide") })
        assertEquals(View.GONE, popupFrame.visibility)
        // The label stops being shown because its popup frame is gone, although the label itself
        // was never hidden.
        assertTrue(!pop.isShowPopupD && !label.isShown)
    }

    @Test
    fun aSlidingPopupShowsAfterItsAnimationAndTheEngineHidesIt() {
        // The sheet slides in from the bottom over 100 ms, and with width 100% it spans the page.
        EngineScreen.start(Scr()
            .comp("DPopup", "sheet", """{"id":"sheet","useAnimation":"true","animationDirection":"bottom","animationDuration":"100","style":{"width":"100%","height":"150pt"}}""", true)
            .comp("DLabel", "msg", """{"id":"msg","text":"Menu","style":{"width":"150pt","height":"20pt"}}""", false)
            .on("sheet", "addComponent", "msg")
            .call("sheet", "showPopup", "[]")
            .build())
        val sheet = EngineScreen.component<DPopup>("sheet")
        val popupFrame = App.globalState.mainActivity.popupFrame
        // it slides up from the bottom; once there the engine hears the animation end
        EngineScreen.idleUntil { frame(); sheet.isShowPopupD }
        // The event must already be in the list when the show flag first reads true.
        assertTrue(MpCommonCore.sent.toString(), MpCommonCore.sent.any { it.contains("onAnimationPopupFinished") })
        assertTrue(EngineScreen.component<DLabel>("msg").isShown)

        // the engine hides it: it slides away, then leaves the frame and tells the engine
        com.obvatro.interfaces.DNativeInterface().callNativeMethod(sheet, "hidePopup", """{"params":[]}""".toByteArray())
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onPopupHide") } }
        assertTrue(!sheet.isShowPopupD)
        assertEquals(View.GONE, popupFrame.visibility)
    }

    @Test
    fun aTimedPopupShownAgainStaysForItsFullDuration() {
        // With popupDuration 1000 and no animation, the popup closes itself 1000 ms after it is
        // shown.
        EngineScreen.start(Scr()
            .comp("DPopup", "toast", """{"id":"toast","useAnimation":"false","popupDuration":"1000","style":{"width":"200pt","height":"50pt"}}""", true)
            .call("toast", "showPopup", "[]")
            .build())
        val toast = EngineScreen.component<DPopup>("toast")
        EngineScreen.idleUntil { frame(); toast.isShowPopupD }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // hidden and shown again 600 ms in: the new show gets its own 1000 ms
        toast.hidePopupD()
        toast.showPopupD()
        // At this point 1200 ms have passed since the first show, so a timer left over from it
        // would already have hidden the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(toast.isShowPopupD)
        // This brings the second show to 1100 ms, past its own 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(!toast.isShowPopupD)
    }

    @Test
    fun aBackgroundPositionKeepsTheContentsBackgroundSize() {
        EngineScreen.start(Scr()
            .comp("DPopup", "pop", """{"id":"pop","useAnimation":"false","style":{"width":"200pt","height":"100pt"}}""", true)
            .build())
        val pop = EngineScreen.component<DPopup>("pop")
        // Size and position are set as two-part arrays and read back later as "|"-joined strings.
        pop.setBackgroundSizeD(arrayOf("50%", "50%"))
        pop.setBackgroundPositionD(arrayOf("center", "top"))
        // a later style change redraws the content box from its stored style
        pop.setStyleD("""{"backgroundColor":"#ffffff"}""")
        // The content box is the first DDiv under the popup root whose parent is also a DDiv.
        val content = views(pop.mPopupRoot).filterIsInstance<DDiv>().first { it.parent is DDiv }
        assertEquals("50%|50%", content.getBackgroundSizeD())
        assertEquals("center|top", content.getBackgroundPositionD())
    }

    @Test
    fun destroyingTheOnlyShownPopupHidesTheFrameAndFreesTheBackKey() {
        EngineScreen.start(Scr()
            .comp("DPopup", "pop", """{"id":"pop","useAnimation":"false","backPressedReturn":"true","style":{"width":"200pt","height":"100pt"}}""", true)
            .call("pop", "showPopup", "[]")
            .build())
        val pop = EngineScreen.component<DPopup>("pop")
        val activity = App.globalState.mainActivity
        EngineScreen.idleUntil { frame(); pop.isShowPopupD }
        assertTrue(activity.backPressedReturn)
        // Destroyed while still shown, with no hide first, so the destroy alone must clear the
        // frame and the flag.
        pop.destroyComponent()
        assertEquals(View.GONE, activity.popupFrame.visibility)
        assertFalse(activity.backPressedReturn)
    }

    @Test
    fun aDestroyedPopupNoLongerHearsTheActivitysLayouts() {
        EngineScreen.start(Scr()
            .comp("DPopup", "pop", """{"id":"pop","useAnimation":"false","style":{"width":"200pt","height":"100pt"}}""", true)
            .call("pop", "showPopup", "[]")
            .build())
        val pop = EngineScreen.component<DPopup>("pop")
        val popupFrame = App.globalState.mainActivity.popupFrame
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onPopupShow") } }
        // Hiding before destroying means the popup is not shown when it is destroyed.
        pop.hidePopupD()
        pop.destroyComponent()
        // a layout of the activity after the destroy reaches no listener of the popup, which would
        // clear the flag
        pop.mPopupRoot.needSendShowEvent = true
        popupFrame.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(pop.mPopupRoot.needSendShowEvent)
    }
}
