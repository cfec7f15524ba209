/*
 * Adds the on-screen keyboard on top of MTranskey: it builds one KeyboardView per requested name,
 * sizes it from the display's aspect ratio, and shows or swaps it on demand. Key touches come in
 * through onKeyClick and onKeyPressed and go to dispatchKey. Input keys feed their text into the
 * field up to maxLength. Function keys carry command strings that execFunction splits and runs,
 * one command each. Keyboards that are already built are cached in views, so later show calls swap
 * instead of rebuilding, and the bubble methods add or remove the touch effects named by each
 * key's style flags.
 */
package com.dalleria.mtranskey

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.constraintlayout.widget.Constraints
import com.dalleria.mtranskey.enums.Effect
import com.dalleria.mtranskey.enums.KeyState
import com.dalleria.mtranskey.util.LicenseGuard
import com.dalleria.mtranskey.util.MaskXorDecoder
import com.dalleria.mtranskey.util.PairXorDecoder
import com.dalleria.mtranskey.util.isTablet
import com.dalleria.mtranskey.view.KeyView
import com.dalleria.mtranskey.view.KeyboardView

class MTKeyboard(context: Context): MTranskey(context) {
    private var locked = false

    /**
     * Only 1 through 63 are kept as given; anything else becomes 64, so 0 or 100 both store 64
     * while 30 stays 30.
     */
    var maxLength = 64
        set(value) {
            field = if (1 <= value && value < 64) {
                value
            } else {
                64
            }
        }
    var isDraggable = true

    /**
     * The effect field is a bit mask and each flag is tested on its own, so one key can tint,
     * bubble, ripple and preview together; disabled and hidden keys show nothing.
     */
    fun showBubble(keyView: KeyView?) {
        keyView?.run {
            if (theme.type != KeyState.DISABLED && theme.type != KeyState.HIDDEN) {
                if ((theme.style.effect and Effect.TINT) == Effect.TINT) {
                    applyTint()
                }
                if ((theme.style.effect and Effect.BUBBLE) == Effect.BUBBLE) {
                    effectContainer?.showBubble(keyView)
                }
                if ((theme.style.effect and Effect.WATER) == Effect.WATER) {
                    effectContainer?.showWater(keyView)
                }
                if ((theme.style.effect and Effect.PREVIEW) == Effect.PREVIEW) {
                    initView()
                }
            }
        }
    }

    /**
     * The first token picks the command and the rest are its arguments; a token that matches no
     * branch is silently ignored.
     */
    fun execFunction(function: String) {
        val temp:List<String> = Regex(PairXorDecoder.decode(""))
            .split(function, 0)
        when(temp[0]) {
            PairXorDecoder.decode("") -> {
                cancel()
            }
            MaskXorDecoder.decode("") -> {
                rearrange()
            }
            MaskXorDecoder.decode("") -> {
                done()
            }
            MaskXorDecoder.decode("") -> {
                hide()
            }
            MaskXorDecoder.decode("") -> {
                // This command needs a keyboard name as its second token and only logs an error
                // when it is missing.
                if (temp.size > 1) {
                    show(temp[1])
                } else {
                    Log.e("${MaskXorDecoder.decode("")}${MTKeyboard::class.java.simpleName}", PairXorDecoder.decode(""))
                }
            }
            PairXorDecoder.decode("") -> {
                clear()
            }
            PairXorDecoder.decode("") -> {
                backspace()
            }
        }
    }

    /**
     * A CLICK reads the key's url and every other action reads its label, so onKeyClick and
     * onKeyPressed can run different function strings for the same key.
     */
    private fun dispatchKey(keyView: KeyView?, type: KeyAction) {
        keyView?.run {
            if (theme.type != KeyState.DISABLED && theme.type != KeyState.HIDDEN) {
                val value: String? = when(type) {
                    KeyAction.CLICK -> theme.url
                    KeyAction.RELEASE -> theme.label
                    else -> theme.label
                }
                when (theme.type) {
                    KeyState.INPUT -> {
                        // Once inputLength has reached maxLength, further input is dropped, and
                        // the listener hears about it only when the two are exactly equal.
                        if ((maxLength in 1..inputLength)) {
                            if (maxLength == inputLength) {
                                onInputListener?.onMaxLengthOver(this@MTKeyboard)
                            }
                        } else {
                            theme.text.chunked(1).forEach {
                                inputCharacter(it)
                            }
                        }
                            // The flag stays true for 350 ms after an input key; presses inside
                            // that window do not schedule another release.
                            if (!locked) {
                                locked = true
                                postDelayed({
                                    locked = false
                                }, 350)
                            }
                        }
                        KeyState.FUNCTION -> {
                            value?.let {
                                // One value may hold several commands joined by a separator, and
                                // they run in order.
                                it.split(PairXorDecoder.decode("")).forEach { value ->
                                    execFunction(value)
                                }
                            }
                        }
                        else -> {}
                    }
            }
        }
    }

    /**
     * Builds, caches and attaches the keyboard for name; it does nothing beyond logging when the
     * license check returns a negative code or the name has no layout.
     */
    private fun addKeyView(name: String) {
        // The license has to be valid before any keyboard is built
        val hashRet = LicenseGuard(context, license).decode()
        if (hashRet < 0) {
            Log.e("${MaskXorDecoder.decode("")}${MTKeyboard::class.java.simpleName}", "${PairXorDecoder.decode("")}${hashRet}")
            return
        }

        input.viewMap[name]?.let {
            // Display aspect ratio in percent
            var rate = displaySize.width * 100 / displaySize.height
            val keyHeightRate = when {
                0 <= rate && rate < 45 -> {
                    0.35F
                }
                45 <= rate && rate < 51 -> {
                    0.4F
                }
                51 <= rate && rate < 71 -> {
                    0.45F
                }
                else -> {
                    0.5F
                }
            }
            val keyMargin = if (displaySize.isTablet(context)) {
                (displaySize.height * 0.05F)
            } else {
                0F
            }

            // Each row gets a fifth of the usable height. For example, a height of 2340 at 0.4
            // with no margin gives 936 / 5 = 187 per row, and 4 rows give 748.
            val keyHeight = (((displaySize.height * keyHeightRate) - keyMargin).toInt() / 5) * it.items.size
            val layoutParams = inputContainer?.layoutParams
            //Check input Container Option
            val height = when {
                // The computed height is only used when the container wraps its content; otherwise
                // -1, which is MATCH_PARENT, leaves sizing to the container's own layout.
                inputContainer == null -> {
                    -1
                }
                layoutParams?.height != ViewGroup.LayoutParams.WRAP_CONTENT -> {
                    //Programmable way
                    -1
                }
                else -> {
                    keyHeight
                }
            }

            val keyboardView =
                KeyboardView(
                    context, it, this
                ).apply {
                    this.layoutParams = Constraints.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height
                    )
                }

            views[name] = keyboardView
            inputContainer?.addView(keyboardView)
            // Rows are laid out after the view is attached, so the new keyboard has its size
            // before the rows are placed.
            keyboardView.post {
                keyboardView.layoutRows()
            }
            mtkContainer?.invalidate()
        } ?: run {
            Log.e("${MaskXorDecoder.decode("")}${MTKeyboard::class.java.simpleName}", PairXorDecoder.decode(""))
        }
    }

    /**
     * Returns false without touching views when the base class refuses; otherwise it builds the
     * keyboard on first use or swaps to the cached one, then focuses the edit text.
     */
    override fun show(name: String, force: Boolean): Boolean {

    if (!super.show(name, force)) {
        return false
    }

        // The cache lookup uses shoot, not the name argument.
        if (views[shoot] == null) {
        addKeyView(shoot)
    } else {
        swapKeyboard()
    }
        mtEditText?.requestFocus()

    return true
}

    override fun hide() {
        super.hide()
    }

    fun replaceBubble(prev: KeyView?, next: KeyView?) {
        removeBubble(prev)
        showBubble(next)
    }

    /**
     * Clears the shared bubble no matter which key it belongs to, then resets only the given key's
     * tint and alpha.
     */
    fun removeBubble(keyView: KeyView?) {
        effectContainer?.removeBubble()
        keyView?.clearTint()
        keyView?.resetAlpha()
    }

/**
 * Only has an effect once the current keyboard has been built and cached.
 */
fun rearrange() {
    (views[shoot] as KeyboardView?)?.also {
            it.refreshKeys()
    }

}

fun onKeyClick(keyView: KeyView?) {
    dispatchKey(keyView, KeyAction.CLICK)
}

fun onKeyPressed(keyView: KeyView?) {
    dispatchKey(keyView, KeyAction.PRESS)
}
}
