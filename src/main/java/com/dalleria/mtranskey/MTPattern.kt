package com.dalleria.mtranskey

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Constraints
import com.dalleria.mtranskey.crypto.PayloadEncryptor
import com.dalleria.mtranskey.config2.KeypadSettings
import com.dalleria.mtranskey.pattern.AccessiblePatternView
import com.dalleria.mtranskey.pattern.PatternView
import com.dalleria.mtranskey.util.CheckMode
import com.dalleria.mtranskey.util.LicenseGuard
import com.dalleria.mtranskey.util.isTablet

/**
 * Pattern keyboard implementation of [MTranskey]. Renders the pattern input using [AccessiblePatternView],
 * listens to gesture callbacks, and integrates minimum length enforcement, haptics, accessibility, and stealth mode.
 *
 * @property hitFactor Hit factor passed to new pattern views; accepted in (0, 1], otherwise 0.6 is used.
 * @property clearDelayMillis Delay before automatically clearing the pattern once a gesture completes.
 */
class MTPattern(context: Context) : MTranskey(context), PatternView.OnPatternListener {
    /** Minimum cell count required for a valid pattern, capped at 9. */
    override var minLength: Int
        get() {
            return if (minLengthValue > 9) 9 else minLengthValue
        }
        set(value) {
            minLengthValue = value
        }
    private var minLengthValue: Int = 0

    /** Stealth mode flag passed to pattern views when they are drawn. */
    private var stealthMode: Boolean = false

    /** Runnable fired after [clearPattern] delay to reset the active pattern view unless it is already cleared. */
    private val clearRunnable = Runnable {
        if(getActiveView()?.isCleared == false) {
            getActiveView()?.reset()
        }
    }

    var hitFactor: Float = 0.6f
        set(value) {
            field = value.takeIf { value <= 1f && value > 0f } ?: 0.6f
        }

    var clearDelayMillis: Long = 700

    override fun onPatternStart() {
    }

    override fun onPatternCleared() {
        clear()
    }

    /**
     * Receives each dot added by the user and forwards the index of the last cell as input.
     * The first cell of a new gesture clears the previous input.
     *
     * @param pattern Partial pattern sequence.
     */
    override fun onPatternCellAdded(pattern: List<PatternView.Cell>?) {
        if(pattern?.size == 1) {
            clear()
        }

        val value = pattern?.last()?.index.toString()

        inputCharacter(value)

        if (isUseAccessibility) {
            getActiveView()?.announceForAccessibility(KeypadSettings.xorDecode("") + value + PayloadEncryptor.xorDecode(""))
        }

        playHapticVibrate()
        playHapticSound()
    }

    /**
     * Called once the user finishes the gesture; validates minimum length and finishes the input if valid.
     *
     * @param pattern Final pattern sequence.
     */
    override fun onPatternDetected(pattern: List<PatternView.Cell>?) {
        if ((pattern?.size ?: 0) < minLength) {
            getActiveView()?.displayMode = PatternView.DisplayMode.Wrong
            cancel()
            onInputListener?.onMinLengthUnder(this)
        } else {
            getActiveView()?.displayMode = PatternView.DisplayMode.Correct
            done()
        }

        clearPattern(clearDelayMillis)
    }

    /**
     * Shows the base keyboard and swaps to or creates the pattern view for the current shoot.
     *
     * @return True when the base view is displayed.
     */
    override fun show(shoot: String, isFromBase: Boolean): Boolean {
        if(!super.show(shoot, isFromBase)) {
            return false
        }

        if(views[this.shoot] == null) {
            this.drawPattern(this.shoot)
        } else {
            swapKeyboard()
        }

        return true
    }

    /**
     * Builds the [AccessiblePatternView] for [shoot] after the license check and applies style, hit factor,
     * stealth mode and listener wiring.
     *
     * @param shoot Identifier of the pattern group to render.
     */
    fun drawPattern(shoot: String) {
        val status = LicenseGuard(context  , license).verify(CheckMode.SCHEMA)
        if(status < 0) {
            Log.e(PayloadEncryptor.xorDecode("") + MTPattern::class.java.simpleName, KeypadSettings.xorDecode("") + status)
            return
        }

        val labels = input.labelMap[shoot]

        if(labels == null) {
            Log.e(PayloadEncryptor.xorDecode("") + MTPattern::class.java.simpleName, KeypadSettings.xorDecode(""))
            return
        }

        val ratio = when (displaySize.width * 100 / displaySize.height) {
            in 0..<45 -> 0.35f
            in 45..<51 -> 0.4f
            in 51..<71 -> 0.45f
            else -> 0.5f
        }

        val padding = if(displaySize.isTablet(context)) displaySize.height * 0.05f else 0f
        val height = (displaySize.height * ratio - padding).toInt()
        val lp: ViewGroup.LayoutParams? = inputContainer?.layoutParams

        val exactHeight = if(inputContainer == null || lp == null || lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            height
        }

        val patternView = AccessiblePatternView(context  , labels, this)
        patternView.id = View.generateViewId()
        patternView.layoutParams = Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, exactHeight)
        views[shoot] = patternView

        inputContainer?.apply {
            addView(patternView)

            ConstraintSet().also { constraintSet ->
                constraintSet.clone(this)
                constraintSet.connect(patternView.id, ConstraintSet.TOP, id, ConstraintSet.TOP)
                constraintSet.connect(patternView.id, ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM)
                constraintSet.connect(patternView.id, ConstraintSet.LEFT, id, ConstraintSet.LEFT)
                constraintSet.connect(patternView.id, ConstraintSet.RIGHT, id, ConstraintSet.RIGHT)
            }.applyTo(this)
        }

        labels.style.apply {
            patternView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            patternView.setBackgroundColor(patternView.listener.style.backgroundColor)
            patternView.setLineWidth(this.backgroundColor.toFloat())
            patternView.setTextColor(this.textColor3)
            patternView.setBorderColor(borderColor3)
            patternView.setHintColor(hintColor)
            patternView.setSelectedColor(selectedColor)
            patternView.setHighlightColor(highlightColor)
            patternView.setShadowColor(shadowColor3)
            patternView.setPosition(this.keyWidth, this.keyHeight)
            patternView.setLineWidth(this.textSize.toFloat())
            patternView.threshold = hitFactor
            patternView.stealthMode = stealthMode
            patternView.useAccessibility = this@MTPattern.isUseAccessibility
            patternView.setListener(this@MTPattern)

            patternView.post {
                swapKeyboard()
            }

            mtkContainer?.invalidate()
        }
    }

    /**
     * Whether stealth mode is enabled for pattern views.
     */
    fun isStealthMode(): Boolean {
        return stealthMode
    }

    /** Enables or disables stealth mode for pattern views drawn afterwards. */
    fun setStealthMode(stealthMode: Boolean) {
        this.stealthMode = stealthMode
    }

    /** Returns the input container's tag when it is an [AccessiblePatternView]. */
    fun getActiveView(): AccessiblePatternView? {
        val activeView = inputContainer?.tag

        if(activeView is AccessiblePatternView) {
            return activeView
        }

        return null
    }

    /**
     * Clears the pattern after [delayMillis] milliseconds.
     *
     * @param delayMillis Delay in milliseconds before clearing.
     */
    fun clearPattern(delayMillis: Long) {
        getActiveView()?.postDelayed(clearRunnable, delayMillis)
    }

    /**
     * Swaps keyboards and resets the pattern view of the current shoot.
     */
    override fun swapKeyboard() {
        super.swapKeyboard()

        val patternView = views[shoot] as PatternView?
        patternView?.reset()
    }
}
