/*
 * A constraint layout that stacks one row view per configured group item and sends touches to the
 * key under the finger. layoutRows builds the rows and chains them top to bottom. It then calls
 * arrangeKeys, which rebuilds the key order lists for the input mode and has each row lay out its
 * keys. refreshKeys repeats the arrangement once the rows exist. Touch handling finds the key from
 * the row and key bounds, shows and removes the keyboard's bubble, and reports a click. It shares
 * currentKey, longPressHandled and keyHandler with the delayed bubble task.
 */
package com.dalleria.mtranskey.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import com.dalleria.mtranskey.MTKeyboard
import com.dalleria.mtranskey.callback.InputCallback
import com.dalleria.mtranskey.config.ElementConfig
import com.dalleria.mtranskey.config.GroupConfig
import com.dalleria.mtranskey.enums.InputMode
import com.dalleria.mtranskey.enums.LayoutType
import com.dalleria.mtranskey.util.addView

@SuppressLint("ViewConstructor")
class KeyboardView : ConstraintLayout, InputCallback {
    init {
        // The generated id lets the ConstraintSet in layoutRows tie the first and last rows to
        // this view.
        id = View.generateViewId()
        visibility = View.INVISIBLE
    }

    @JvmField val keyHandler = Handler(Looper.getMainLooper())
    /**
     * This task is posted 700 ms after a down or a change of key, and removed on lift or cancel.
     */
    private val hideBubbleTask = KeyRepeatRunnable(this)
    var currentKey: KeyView? = null
    /**
     * This class only ever clears the flag. While it is true, the next lift or cancel is swallowed
     * instead of clicking, and sliding onto another key resets it.
     */
    var longPressHandled = false

    lateinit var layout: GroupConfig
    lateinit var keyboard: MTKeyboard
    lateinit var rows: Array<KeyRowLayout>

    /**
     * Holds the content width over height when that ratio is at least 2, and 0 otherwise. Only the
     * RATIO padding reads it.
     */
    var aspectRatio: Float = 0f

    val paddingRatio = 0.11f

    var layoutReady: Boolean = false

    private val allKeysList = mutableListOf<ElementConfig>()
    private val extraKeysList = mutableListOf<ElementConfig>()

    val allKeys: List<ElementConfig>
        get() = allKeysList

    val extraKeys: List<ElementConfig>
        get() = extraKeysList

    fun getRow(row: Int): KeyRowLayout? {
        // Rows are added as children in order, so child n is row n. An index out of range gives
        // null.
        return getChildAt(row) as KeyRowLayout?
    }

    @JvmOverloads
    constructor(context: Context) : super(context)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("ClickableViewAccessibility")
    constructor(context: Context, layout: GroupConfig, keyboard: MTKeyboard) : super(context) {
        this.layout = layout
        this.keyboard = keyboard


        // The background is the first value of the style's image pair. The paddings come from the
        // group style until layoutRows sets them again.
        this.setBackgroundColor(layout.style.image.first)
        this.setPadding(
            layout.style.paddingLeft,
            layout.style.paddingTop,
            layout.style.paddingRight,
            layout.style.paddingBottom
        )
        this.isClickable = true
    }

    private fun arrangeKeys(initShuffle: Boolean) {
        // Both lists are rebuilt from scratch on each call, so repeated refreshes don't pile up
        // keys.
        allKeysList.clear()
        extraKeysList.clear()

        for (row in rows) {
            // index marks where this row's keys start in allKeys, and maxKeys grows as keys are
            // counted. For example, a row starting at 5 with two added normal keys has index 5 and
            // maxKeys 7.
            row.index = allKeysList.size
            row.maxKeys = row.index
            for (key in row.model.normalKeys) {
                if (!key.visible) {
                    allKeysList.add(key)
                    row.maxKeys++
                }
            }
            for (key in row.model.specialKeys) {
                when (layout.type) {
                    InputMode.RANDOM_EXTRA -> extraKeysList.add(key)
                    // The range includes maxKeys, which in this mode equals the list size at that
                    // moment. So a special key may land at any spot in its row, including the end.
                    InputMode.RANDOM_IN_ROW -> allKeysList.add((row.index..row.maxKeys).random(), key)
                    InputMode.SHUFFLE -> allKeysList.add(key)
                    else -> {}
                }
                // maxKeys counts special keys in every mode, even in modes that don't add them to
                // allKeys.
                row.maxKeys++
            }
        }

        when (layout.type) {
            InputMode.RANDOM_EXTRA -> for (key in extraKeysList) {
                // Extra keys are spread over the finished list. The upper bound is exclusive: with
                // 3 keys listed, an extra key goes at index 0, 1 or 2.
                allKeysList.add((0 until allKeysList.size).random(), key)
            }
            InputMode.SHUFFLE -> allKeysList.shuffle()
            else -> {}
        }

        for ((i, row) in rows.withIndex()) {
            // Each row lays out its keys. Every key view then gets a layout listener that carries
            // its row, its position and whether this is a reshuffle.
            row.layoutKeys()
            for (j in 0 until row.childCount) {
                val view = row.getKeyAt(j) ?: continue
                view.viewTreeObserver.addOnGlobalLayoutListener(
                    KeyboardLayoutListener(
                        view,
                        i,
                        this,
                        j,
                        row,
                        initShuffle
                    )
                )
            }
        }
    }


    fun layoutRows() {
        // For example, 1000 px of content width at 400 px high gives 2.5 and is kept, while 700
        // over 400 gives 1.75 and becomes 0.
        val ratio = (measuredWidth - paddingLeft - paddingRight).toFloat() / measuredHeight
        aspectRatio = if (ratio >= 2) ratio else 0f

        if (layout.mode == LayoutType.RATIO) {
            // Wide layouts get symmetric side padding proportional to the aspect ratio
            val padding = ((measuredWidth * aspectRatio * paddingRatio).toInt() / 2)
            // For example, a width of 1000 at ratio 2.5 gives 1000*2.5*0.11 = 275, halved to 137
            // px per side. With a ratio of 0 the sides get no padding.
            setPadding(padding, layout.style.paddingTop, padding, layout.style.paddingBottom)
        } else {
            setPadding(
                layout.style.paddingLeft,
                layout.style.paddingTop,
                layout.style.paddingRight,
                layout.style.paddingBottom
            )
        }

        // There is one row view per group item, at full width, with its height left to the
        // constraints. It is added with the margins of the row's key style.
        rows = Array(layout.items.size) { index ->
            KeyRowLayout(context, layout.items[index], this).also {
                it.layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_CONSTRAINT
                )
                addView(
                    it,
                    it.model.keyStyle.marginLeft,
                    it.model.keyStyle.marginTop,
                    it.model.keyStyle.marginRight,
                    it.model.keyStyle.marginBottom,
                )
            }
        }
        // The clone is taken after the rows are added, so it includes their ids. Each row's top is
        // tied to the previous row's bottom and its bottom to the next row's top, with the two
        // ends tied to this view.
        val set = ConstraintSet()
        set.clone(this)
        for ((i, row) in rows.withIndex()) {
            // With a single row, this branch ties the row's bottom to this view's bottom, since
            // there is no next row.
            if (i == 0) {
                set.connect(row.id, ConstraintSet.TOP, this.id, ConstraintSet.TOP)
                set.connect(row.id, ConstraintSet.BOTTOM, if (rows.size > 1) rows[i + 1].id else this.id, if (rows.size > 1) ConstraintSet.TOP else ConstraintSet.BOTTOM)
            } else if (i == rows.size - 1) {
                set.connect(row.id, ConstraintSet.TOP, rows[i - 1].id, ConstraintSet.BOTTOM)
                set.connect(row.id, ConstraintSet.BOTTOM, this.id, ConstraintSet.BOTTOM)
            } else {
                set.connect(row.id, ConstraintSet.TOP, rows[i - 1].id, ConstraintSet.BOTTOM)
                set.connect(row.id, ConstraintSet.BOTTOM, rows[i + 1].id, ConstraintSet.TOP)
            }
        }
        set.applyTo(this)

        // Keys are arranged only once the constraints are applied. The flag is false here and true
        // when the call comes from refreshKeys.
        arrangeKeys(false)
    }

    override fun onStart() {
        if (keyboard.autoFocusAccessibility) {
            findAccessibilityKey()?.also {
                // This runs on a separate main-thread handler, not keyHandler, so removing
                // keyHandler's callbacks doesn't cancel the delayed focus.
                Handler(Looper.getMainLooper()).postDelayed({
                    it.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                }, 700)
            }
        }
    }

    override fun onStop() {
        if (keyboard.autoFocusAccessibility && !keyboard.isShowing()) {
            // The group title is announced only when the keyboard is no longer showing.
            announceForAccessibility(layout.title)
        }
    }

    fun refreshKeys() {
        // 모든 키의 화면 재배치가 필요한 경우 호출
        if (::rows.isInitialized) {
            arrangeKeys(true)
        }
    }

    fun findAccessibilityKey(): KeyView? {
        // Only the top row is searched. If there is no row or no matching key, the result is null.
        return getRow(0)?.children?.firstOrNull {
            it is KeyView && it.isAccessibilityDelegated()
        } as? KeyView
    }

    private fun findKeyAt(event: MotionEvent?): KeyView? {
        if (event == null) {
            return null
        }
        // Keys are compared in row coordinates, hence the subtraction of row.x and row.y. The
        // first row that spans the touch height ends the search even without a key hit, so a touch
        // in a gap between keys gives null.
        for (row in this.children) {
            if (row.y <= event.y && event.y <= row.y + row.height) {
                for (key in (row as ViewGroup).children) {
                    if (key.x <= event.x - row.x && event.x - row.x <= key.x + key.width) {
                        if (key.y <= event.y - row.y && event.y - row.y <= key.y + key.height) {
                            return key as KeyView
                        }
                    }
                }
                break
            }
        }
        return null
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (!keyboard.isEnable) {
            return false
        }
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                // Haptic feedback plays on every down, in both drag modes.
                keyboard.playHapticVibrate()
                keyboard.playHapticSound()
                // When not draggable, the down alone clicks the key under it and shows its bubble
                // for 100 ms. Returning true intercepts the rest of the gesture.
                if (!keyboard.isDraggable) {
                    var touchedKey = findKeyAt(event)
                    touchedKey?.also {
                        keyboard.onKeyClick(touchedKey)
                        keyboard.showBubble(it)
                        postDelayed({
                            keyboard.removeBubble(it)
                            touchedKey = null
                        }, 100.toLong())
                    }
                    return true
                }
                // In draggable mode the key is tracked through the gesture and clicked on lift,
                // and the hide task is armed 700 ms out.
                currentKey = findKeyAt(event)
                keyboard.showBubble(currentKey)
                keyHandler.postDelayed(hideBubbleTask, 700)
            }
            MotionEvent.ACTION_MOVE -> {
                val nearestKey = findKeyAt(event)
                // Sliding onto another key, or into a gap where the key is null, resets the
                // long-press flag and restarts the 700 ms timer before the bubble moves.
                if (currentKey != nearestKey) {
                    longPressHandled = false
                    keyHandler.removeCallbacks(hideBubbleTask)
                    keyHandler.postDelayed(hideBubbleTask, 700)
                    keyboard.removeBubble(currentKey)
                    keyboard.showBubble(nearestKey)
                    currentKey = nearestKey
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                keyHandler.removeCallbacks(hideBubbleTask)
                // A handled long press swallows one lift. A cancel never clicks.
                if (longPressHandled) {
                    longPressHandled = false
                } else if (event.action == MotionEvent.ACTION_UP) {
                    keyboard.onKeyClick(currentKey)
                }
                keyboard.removeBubble(currentKey)
                currentKey = null
            }
            else -> {}
        }
        // The other paths fall through to the default ViewGroup result.
        return super.onInterceptTouchEvent(event)
    }
}
