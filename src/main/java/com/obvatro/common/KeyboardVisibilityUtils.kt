/*
 * Detects the soft keyboard through an invisible popup one pixel wide and full height, which the
 * system resizes or pans when the keyboard opens. initKeyboard shows the popup and registers a
 * layout listener. On each layout pass the listener compares the visible height with the previous
 * one and fires the show or hide callback on a jump of more than KEYPAD_EDIT_MARGIN.
 * setKeyboardEventObject records the touched field beforehand so the show callback can report an
 * offset, and detachKeyboardListeners undoes initKeyboard.
 */
package com.obvatro.common

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.obvatro.manager.DLog

/**
 * 키패드가 출력될 때 윈도우를 밀어주기 위해, soft window 로 PopupWindow 를 열어 키패드 표시 여부와 높이를 감지한다.
 */
object KeyboardVisibilityUtils {
    private var softWindow: Window? = null
    private var softPopupWindow: PopupWindow? = null
    private var onShowKeyboard: ((dp: Int) -> Unit)? = null
    private var onHideKeyboard: (() -> Unit)? = null

    /**
     * 키보드 드러나기 전, 사용자가 터치한 텍스트 필드의 위치. 키보드가 사라지거나, 사라지고 나타났을 때는 이 위치를 사용하면 안된다.
     */
    private var controlYPos = 0f
    /**
     * Keyboard height in pixels, recomputed on every layout pass and clamped to zero; e.g. decor
     * height 2400, visible bottom 1400 and a 100 px nav bar give 900.
     */
    var keyboardHeight = 0
        private set
    var detectionEnabled = false
        private set
    var keypadShown = false

    /**
     * Visible popup height from the previous layout pass, where zero means no baseline yet;
     * detachKeyboardListeners does not clear it, so a later initKeyboard compares against the last
     * height seen.
     */
    private var lastVisibleDecorViewHeight = 0
    /**
     * Pixels: both the minimum height jump counted as a show or hide, and the cap on the offset
     * passed to onShowKeyboard.
     */
    private val KEYPAD_EDIT_MARGIN = 150

    fun initKeyboard(
        activity: Activity,
        onShowKeyboard: ((dp: Int) -> Unit)?,
        onHideKeyboard: (() -> Unit)?
    ) {
        // Removes any earlier popup and listener so repeated calls never leave two popups
        // reporting.
        detachKeyboardListeners()
        softWindow = activity.window
        val popWindow = PopupWindow(activity).apply {
            contentView = View(activity)
            width = 1
            height = WindowManager.LayoutParams.MATCH_PARENT
            setBackgroundDrawable(ColorDrawable(0))
            softInputMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            } else {
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        }
        popWindow.contentView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        detectionEnabled = false
        // detectionEnabled becomes true only if showAtLocation returns without throwing.
        if (!popWindow.isShowing && !activity.isFinishing) {
            runCatching {
                popWindow.showAtLocation(activity.findViewById<View>(android.R.id.content), Gravity.NO_GRAVITY, 0, 0)
                detectionEnabled = true
            }.onFailure {
                DLog.e(popWindow, it.stackTraceToString())
                detectionEnabled = false
            }
        }
        softPopupWindow = popWindow
        this.onShowKeyboard = onShowKeyboard
        this.onHideKeyboard = onHideKeyboard
    }

    /**
     * @param cycleData 키보드 이벤트에 등록된 tag 값이다.
     * View 인스턴스가 아닌 경우도 있으며, 그때는 위치를 변경하지 않는다.
     */
    fun setKeyboardEventObject(cycleData: Any?) {
        if (cycleData is View) {
            controlYPos = IntArray(2).let { xyPosition ->
                cycleData.getLocationOnScreen(xyPosition)
                // Bottom edge of the view in screen coordinates, e.g. top at 800 with height 100
                // gives 900.
                xyPosition[1].toFloat() + cycleData.height
            }
        }
    }

    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val window = softWindow ?: return@OnGlobalLayoutListener
        val popWindow = softPopupWindow ?: return@OnGlobalLayoutListener
        val decorViewHeight = window.decorView.height
        // 하단 nav 바 높이 구하기
        val rootWindowInsets = ViewCompat.getRootWindowInsets(window.decorView)
        val navProps = rootWindowInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())
        val bottomNavBarHeight = navProps?.bottom ?: 0

        // 전 프레임에서의 KeyboardVisibility 높이 비교
        val popupRect = Rect()
        popWindow.contentView.getWindowVisibleDisplayFrame(popupRect)
        val visiblePopupHeight = popupRect.height()

        keyboardHeight = decorViewHeight - popupRect.bottom - bottomNavBarHeight
        if(keyboardHeight < 0) keyboardHeight = 0

        // A shrink of more than 150 px means the keyboard opened, growth of more than 150 px means
        // it closed, and smaller changes fire nothing. With controlYPos 1500 and visible bottom
        // 1400, dy is 1500 - 1250 = 250, which is capped to 150. A field well above the keyboard
        // gives a negative dy, which is passed as is.
        if(lastVisibleDecorViewHeight == 0) {
            // initialize with one time
        } else if(lastVisibleDecorViewHeight > visiblePopupHeight + KEYPAD_EDIT_MARGIN) {
            // show keyboard
            if(controlYPos > 0) {
                val dy = controlYPos - (popupRect.bottom - KEYPAD_EDIT_MARGIN)
                onShowKeyboard?.invoke((dy.takeIf { it <= KEYPAD_EDIT_MARGIN } ?: KEYPAD_EDIT_MARGIN.toFloat()).toInt())
                // The field position is used once, so a later show without a new
                // setKeyboardEventObject call reports 0 and leaves keypadShown unchanged.
                controlYPos = 0f
                keypadShown = true
            } else {
                onShowKeyboard?.invoke(0)
            }
        } else if(lastVisibleDecorViewHeight + KEYPAD_EDIT_MARGIN < visiblePopupHeight) {
            // hide keyboard
            onHideKeyboard?.invoke()
            controlYPos = 0f
            keypadShown = false
        }
        lastVisibleDecorViewHeight = visiblePopupHeight
    }

    fun detachKeyboardListeners() {
        softPopupWindow?.contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        softPopupWindow?.dismiss()
        softPopupWindow = null
        softWindow = null
    }
}
