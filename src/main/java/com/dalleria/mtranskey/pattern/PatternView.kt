/*
 * Draws a 3x3 grid of dots and turns touches into an ordered list of cells. A down or move that
 * lands near a dot not yet chosen appends that dot, and a lift reports the whole list to the
 * listener. Hit testing and drawing both work out cell size as the content size, minus padding,
 * divided by patternSize(). The pattern list is the only touch state. A new down after a finished
 * pattern clears it through reset, which also tells the listener.
 */
package com.dalleria.mtranskey.pattern

import android.animation.Animator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot
import kotlin.math.min

/**
 * A 3x3 pattern grid: the user draws through the dots, the listener hears the start, each added cell,
 * the finished pattern and a clear.
 */
open class PatternView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    interface OnPatternListener {
        fun onPatternStart()
        fun onPatternCleared()
        fun onPatternCellAdded(pattern: List<Cell>?)
        fun onPatternDetected(pattern: List<Cell>?)
    }

    enum class DisplayMode { Correct, Animate, Wrong }

    class Cell(private val row: Int, private val column: Int) {
        internal var owner: View? = null
        private var lineAnimation: Animator? = null
        /**
         * The index is row-major: row 2, column 1 gives 2*3+1 = 7.
         */
        val index: Int get() = row * patternSize() + column
        fun rowIndex() = row
        fun columnIndex() = column
        fun setLineAnimation(animation: Animator?) { lineAnimation = animation }
        fun sendAccessibilityEvent(eventType: Int) { owner?.sendAccessibilityEvent(eventType) }
    }

    companion object {
        @JvmStatic
        fun patternSize() = 3
    }

    /**
     * Cell n sits at row n/3 and column n%3. Each cell's owner is this view, so
     * Cell.sendAccessibilityEvent reaches it.
     */
    private val cells = Array(patternSize() * patternSize()) { Cell(it / patternSize(), it % patternSize()).also { c -> c.owner = this } }
    private val pattern = ArrayList<Cell>()
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f; color = Color.BLUE }
    private var listener: OnPatternListener? = null
    private var gravity = Gravity.CENTER
    private var positionX = 0f
    private var positionY = 0f
    private var dotRadius = 0f
    private var textColor = Color.DKGRAY
    private var borderColor = Color.GRAY
    private var hintColor = Color.LTGRAY
    private var selectedColor = Color.BLUE
    private var highlightColor = Color.CYAN
    private var shadowColor = Color.RED

    /** Share of half a cell around each dot that counts as a hit. */
    var threshold = 0.6f
    /** Hides the drawn path and the selected dots. */
    var stealthMode = false
    var useAccessibility = true
    var displayMode = DisplayMode.Correct
        set(value) { field = value; invalidate() }
    val isCleared: Boolean get() = pattern.isEmpty()

    fun setListener(listener: OnPatternListener?) { this.listener = listener }
    fun setGravity(gravity: Int) { this.gravity = gravity }
    fun setPositionX(x: Float) { positionX = x }
    fun setPositionY(y: Float) { positionY = y }
    /**
     * The radius is half the smaller of the two set positions. If that leaves 0, onDraw falls back
     * to a sixth of the smaller cell side.
     */
    fun applyPosition() { dotRadius = min(positionX, positionY) / 2; invalidate() }
    fun setLineThickness(width: Int) { line.strokeWidth = width.toFloat() }
    fun linePaint(): Paint = line
    fun firstCell(): Cell? = cells.firstOrNull()
    fun setTextColor(color: Int) { textColor = color }
    fun setBorderColor(color: Int) { borderColor = color }
    fun setHintColor(color: Int) { hintColor = color }
    /**
     * The line paint is set here too, but onDraw picks the line colour again on every draw from
     * selectedColor or shadowColor.
     */
    fun setSelectedColor(color: Int) { selectedColor = color; line.color = color }
    fun setHighlightColor(color: Int) { highlightColor = color }
    fun setShadowColor(color: Int) { shadowColor = color }

    /**
     * Setting displayMode invalidates the view, so a reset also redraws.
     */
    fun reset() {
        pattern.clear()
        displayMode = DisplayMode.Correct
        listener?.onPatternCleared()
    }

    /** Adds [cell] to the pattern and tells the listener. */
    open fun onCellSelected(cell: Cell?) {
        // A null cell is ignored. The listener gets a copy of the list, so later additions don't
        // change what it holds.
        cell ?: return
        pattern.add(cell)
        listener?.onPatternCellAdded(ArrayList(pattern))
        invalidate()
    }

    private fun cellWidth() = (width - paddingLeft - paddingRight) / patternSize().toFloat()
    private fun cellHeight() = (height - paddingTop - paddingBottom) / patternSize().toFloat()
    private fun centerX(c: Cell) = paddingLeft + cellWidth() * (c.columnIndex() + 0.5f)
    private fun centerY(c: Cell) = paddingTop + cellHeight() * (c.rowIndex() + 0.5f)

    private fun hit(x: Float, y: Float): Cell? {
        // The hit radius is half the smaller cell side times threshold. For example, 300x300
        // content gives 100 px cells, so the reach is 50*0.6 = 30 px. Cells already in the pattern
        // are skipped, so each dot is added at most once.
        val reach = min(cellWidth(), cellHeight()) / 2 * threshold
        return cells.firstOrNull { hypot(x - centerX(it), y - centerY(it)) <= reach && it !in pattern }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A leftover pattern is cleared first. onPatternStart fires on a down only if that
                // down lands on a dot.
                if (pattern.isNotEmpty()) reset()
                hit(event.x, event.y)?.let { listener?.onPatternStart(); onCellSelected(it) }
            }
            MotionEvent.ACTION_MOVE -> hit(event.x, event.y)?.let {
                // If the down missed every dot, the first dot reached while dragging starts the
                // pattern.
                if (pattern.isEmpty()) listener?.onPatternStart()
                onCellSelected(it)
            }
            // The lift reports a copy but keeps the pattern, so it stays drawn until the next down
            // or a reset.
            MotionEvent.ACTION_UP -> if (pattern.isNotEmpty()) listener?.onPatternDetected(ArrayList(pattern))
        }
        // Every event is consumed while the view is enabled, so moves and the lift keep arriving
        // after the down.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = if (dotRadius > 0) dotRadius else min(cellWidth(), cellHeight()) / 6
        val shown = !stealthMode
        // A path needs at least two cells. In stealth mode neither the path nor the selected
        // colours are drawn, so every dot shows the hint colour.
        if (shown && pattern.size > 1) {
            line.color = if (displayMode == DisplayMode.Wrong) shadowColor else selectedColor
            val path = Path()
            pattern.forEachIndexed { i, c -> if (i == 0) path.moveTo(centerX(c), centerY(c)) else path.lineTo(centerX(c), centerY(c)) }
            canvas.drawPath(path, line)
        }
        for (c in cells) {
            dotPaint.color = when {
                shown && c in pattern && displayMode == DisplayMode.Wrong -> shadowColor
                shown && c in pattern -> selectedColor
                else -> hintColor
            }
            canvas.drawCircle(centerX(c), centerY(c), radius, dotPaint)
        }
    }
}
