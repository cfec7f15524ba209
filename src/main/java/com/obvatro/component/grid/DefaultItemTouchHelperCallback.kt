/*
 * Handles long-press drag reordering and horizontal swipes for RecyclerView items. An optional
 * clamp mode stops a swipe at a fixed offset to show up to two tappable action buttons, where an
 * ordinary swipe would remove the item. Each holder's phase (None, LeftClamped, RightClamped,
 * Drag) is stored in its itemView tag, and every callback reads it to pick movement flags,
 * translations and cleanup. During a swipe, onChildDraw builds the action and background views
 * inside the "bg" child on first use and moves the "item" child, while getSwipeThreshold sets the
 * clamp state from the last offset kept in currentDx. clearView ends each gesture and remembers
 * the holder in previousViewHolder, and resetState later returns that holder to None.
 */
package com.obvatro.component.grid

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_DRAG
import androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_SWIPE
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.dpToPx
import com.obvatro.common.utils.performHapticFeedbackSafely
import com.obvatro.common.utils.setVisibleIf
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.ItemHelperState.Drag
import com.obvatro.component.grid.ItemHelperState.LeftClamped
import com.obvatro.component.grid.ItemHelperState.None
import com.obvatro.component.grid.ItemHelperState.RightClamped
import com.obvatro.manager.DLog
import kotlin.math.abs

/**
 * Every constructor parameter is a lambda that is called again on each use, so callers can change
 * flags, sizes, colours or icons per position without rebuilding the callback; only swipeThreshold
 * has no default.
 */
class DefaultItemTouchHelperCallback(
    private val swipeClampedWidth: (Int) -> DWidthHeight? = { null },
    private val usingSwipeClamped: () -> Boolean = { false },

    private val targetDragFlags: (Int) -> Boolean = { false },
    private val dragFlags: (Int) -> Int = { 0 },
    private val swipeFlags: (Int) -> Int = { 0 },

    private val swipeLeftBackgroundColor: (Int) -> Int = { 0 },
    private val swipeRightBackgroundColor: (Int) -> Int = { 0 },
    private val swipeLeftIcon: () -> SwipeIconInfo? = { null },
    private val swipeLeft2Icon: () -> SwipeIconInfo? = { null },

    private val swipeOverlayBackgroundColor: (Int) -> Int? = { null },
    private val swipeOverlayImage: () -> Triple<Drawable?, DWidthHeight?, DWidthHeight?>? = { null },

    private val dragOverlayBackgroundColor: (Int) -> Int? = { null },
    private val dragOverlayImage: () -> Triple<Drawable?, DWidthHeight?, DWidthHeight?>? = { null },

    private val onClickSwipeLeftItem: (Int) -> Unit = {},
    private val onClickSwipeLeft2Item: (Int) -> Unit = {},

    private val onItemMove: (fromPosition: Int, toPosition: Int) -> Unit = { _, _ -> },
    private val onItemMoveCompleted: (fromPosition: Int, toPosition: Int) -> Unit = { _, _ -> },
    private val onSwipedRemoveItem: (Int) -> Unit = {},

    private val radius: (Int) -> Float = { 0f },

    private val startEvent: () -> Unit = {},
    private val endEvent: () -> Unit = {},

    private val swipeClampRatio: () -> Float = { 0f },
    private val swipeThreshold: () -> Float
) : ItemTouchHelper.Callback() {

    // Drag starts from a long press on any item; whether the item can actually move is decided by
    // dragFlags in getMovementFlags.
    override fun isLongPressDragEnabled(): Boolean = true
    override fun isItemViewSwipeEnabled(): Boolean = true
    // The getter returns true on every read, so getMovementFlags always goes on to compute real
    // flags.
    val enable: Boolean
        get() = true

    // Holds the holder most recently finished in clearView; resetState closes it, and onSwiped
    // clears it because that item is being removed.
    private var previousViewHolder: RecyclerView.ViewHolder? = null
    // Holds the last clamped translation computed by onChildDraw; getSwipeThreshold turns it into
    // a clamp state and clearView sets it back to 0.
    private var currentDx = 0f

    // When true, dragging past a clamp bound keeps moving at one fifth speed instead of stopping
    // dead, and getMovementFlags lets a clamped item be swiped both ways.
    var isSwipeElasticEffect = true

    // True only while the last cleared holder still sits open at a clamped offset.
    fun isSwiped(): Boolean {
        return previousViewHolder?.let {
            getState(it) is LeftClamped || getState(it) is RightClamped
        } ?: false
    }

    // Set by onMove once a drag actually changes position, so clearView reports
    // onItemMoveCompleted only for real moves and then clears it.
    private var isMoved = false

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        if (enable.not()) {
            return makeMovementFlags(0, 0)
        }

        // State lives in the item's tag, so a recycled holder carries whatever state its view last
        // had.
        val state = getState(viewHolder)

        // A clamped item may always be swiped back toward closed, and with the elastic effect it
        // may also be pulled further open. Example: LeftClamped with the elastic effect off yields
        // RIGHT only.
        val swipeFlags = when (state) {
            is LeftClamped -> {
                if (isSwipeElasticEffect.not()) ItemTouchHelper.RIGHT else ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            }
            is RightClamped -> {
                if (isSwipeElasticEffect.not()) ItemTouchHelper.LEFT else ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
            }
            is None -> {
                // Only an idle item uses the caller's per-position swipe flags.
                swipeFlags(viewHolder.absoluteAdapterPosition)
            }
            is Drag -> 0 // Drag 중일 때는 스와이프 비활성화
        }

        // Drag flags come from the caller in every state, while an item in Drag state gets no
        // swipe flags, so the two gestures never mix.
        val dragFlag = dragFlags(viewHolder.absoluteAdapterPosition)

        DLog.i(this, "getMovementFlags($viewHolder) : dragFlags($dragFlag) swipeFlags($swipeFlags)")

        return makeMovementFlags(dragFlag, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {

        DLog.i(this, "onMove ${viewHolder.absoluteAdapterPosition} -> ${target.absoluteAdapterPosition}")

        // The target decides whether it accepts the dragged item; returning false means
        // ItemTouchHelper performs no move onto this target.
        if (targetDragFlags(target.absoluteAdapterPosition)) {
            val view = viewHolder.itemView
            view.performHapticFeedbackSafely()

            val state = getState(viewHolder)

            // Drag.from stays at the position where the drag began while Drag.to follows the
            // latest target, so clearView can report the whole move once. Example: dragging from 2
            // over 3 and then 4 leaves Drag(2, 4).
            state.let {
                if (it is Drag) {
                    isMoved = true

                    val newDrag = Drag(it.from, target.absoluteAdapterPosition)
                    updateState(viewHolder, newDrag)

                    // onItemMove receives each single step, from the holder's current position to
                    // the target.
                    onItemMove(viewHolder.absoluteAdapterPosition, target.absoluteAdapterPosition)
                    Unit
                } else {
                    null
                }
            } ?: run {
                // The let above yields null when the state is not Drag, which leads to this log;
                // true is still returned below.
                DLog.e(this, "start state is not drag : ${getState(viewHolder)}")
            }

            // Returning true tells ItemTouchHelper the move was performed.
            return true
        }

        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        DLog.i(this, "onSwiped $viewHolder , direction:$direction")
        // Reached once ItemTouchHelper counts a swipe as complete; in clamp mode a threshold of 2f
        // and a 20-times escape velocity make this much harder to reach.
        onSwipedRemoveItem(viewHolder.absoluteAdapterPosition)
        // A removed holder must not be closed again later by resetState.
        previousViewHolder = null
    }

    // Paints an optional overlay colour and a centred image over the item while it is swiped or
    // dragged; nothing is drawn for a lambda that returns null.
    override fun onChildDrawOver(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val item = viewHolder.itemView
        val position = viewHolder.absoluteAdapterPosition

        val radii = radius(position)

        val flag = swipeFlags(position)
        val state = getState(viewHolder)
        val maxSwipeMoveX = getClampDistance(viewHolder)

        // ItemTouchHelper reports dX from the start of the current gesture, so a clamped item's
        // resting offset is added back. Example: LeftClamped with a clamp distance of 300 and dX
        // 100 gives dx -200.
        val dx = when (state) {
            is LeftClamped -> dX - maxSwipeMoveX
            is RightClamped -> dX + maxSwipeMoveX
            else -> dX
        }

        if (actionState == ACTION_STATE_SWIPE && dX != 0f) {
            // This dX shadows the parameter: in clamp mode the overlay follows the clamped
            // translation rather than the raw finger offset.
            val dX = if (usingSwipeClamped()) {
                calculateClampedDx(dx, maxSwipeMoveX, state, flag, isSwipeElasticEffect, isCurrentlyActive)
            } else {
                dX
            }

            // Horizontal edges are floored at 0, so the overlay never reaches left of the
            // RecyclerView's origin.
            val backgroundRect = RectF(
                (item.left + dX).coerceAtLeast(0f),
                item.top + dY,
                (item.right + dX).coerceAtLeast(0f),
                item.bottom + dY
            )

            swipeOverlayBackgroundColor(viewHolder.absoluteAdapterPosition)?.let {
                val paint = Paint().apply {
                    color = it
                    style = Paint.Style.FILL
                }

                c.drawRoundRect(backgroundRect, radii, radii, paint)
            }

            swipeOverlayImage()?.let {
                val (drawable, width, height) = it

                // The requested image size is converted against the item's size and capped at it.
                val pixelWidth = DGridUtil.toNativePx(width, item.width).coerceAtMost(item.width)
                val pixelHeight = DGridUtil.toNativePx(height, item.height).coerceAtMost(item.height)

                val iconBounds = calculateIconBounds(
                    gravity = "center",
                    backgroundRect = backgroundRect,
                    iconWidth = pixelWidth,
                    iconHeight = pixelHeight,
                    margin = item.context.dpToPx(16)
                )

                // A null drawable skips drawing, while the overlay colour above still applies.
                drawable?.bounds = iconBounds
                drawable?.draw(c)
            }
        } else if (actionState == ACTION_STATE_DRAG) {
            // The drag overlay uses the raw offsets without flooring, so it follows the item
            // wherever it is dragged.
            val backgroundRect = RectF(
                item.left + dX,
                item.top + dY,
                item.right + dX,
                item.bottom + dY
            )

            dragOverlayBackgroundColor(viewHolder.absoluteAdapterPosition)?.let {
                val paint = Paint().apply {
                    color = it
                    style = Paint.Style.FILL
                }
                c.drawRoundRect(backgroundRect, radii, radii, paint)
            }

            dragOverlayImage()?.let {
                val (drawable, width, height) = it

                val pixelWidth = DGridUtil.toNativePx(width, item.width).coerceAtMost(item.width)
                val pixelHeight = DGridUtil.toNativePx(height, item.height).coerceAtMost(item.height)

                val iconBounds = calculateIconBounds(
                    gravity = "center",
                    backgroundRect = backgroundRect,
                    iconWidth = pixelWidth,
                    iconHeight = pixelHeight,
                    margin = item.context.dpToPx(16)
                )

                drawable?.bounds = iconBounds
                drawable?.draw(c)
            }
        }

        // Super receives the original dX parameter, not the clamped value.
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)

        DLog.i(this, "onSelectedChanged $viewHolder, actionState:$actionState")

        // A null holder means the selection ended; that cleanup happens in clearView instead.
        viewHolder?.let {
            if (actionState == ACTION_STATE_SWIPE ||
                actionState == ACTION_STATE_DRAG) {
                // The flag and startEvent mark the start of a gesture; clearView clears the flag
                // and calls endEvent.
                isStartEventState = true
                startEvent()
            }

            if (actionState == ACTION_STATE_DRAG) {
                // Starting a drag closes any item left open by an earlier swipe, without
                // animation, then records Drag(position, position) so that onMove can extend it.
                it.itemView.elevation = 8f
                resetState(false)

                val position = it.absoluteAdapterPosition
                updateState(it, Drag(position, position))

                it.itemView.performHapticFeedbackSafely()
            }
        }
    }

    var isStartEventState = false
        private set

    // Runs when a gesture's view is released; it drops the drag elevation, reports any completed
    // move and decides which states survive.
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        val state = getState(viewHolder)

        DLog.i(this, "clearView() viewHolder:$viewHolder, state:$state")

        state.let {
            if (it is Drag) {
                viewHolder.itemView.elevation = 0f

                // The completion callback gets the Drag state's original from and last to, so the
                // steps in between are not reported again.
                if (isMoved) {
                    onItemMoveCompleted(it.from, it.to)
                    isMoved = false
                }
                Unit
            } else {
                null
            }
        }

        // Drag always returns to None, while a clamped state is kept only when it belongs to this
        // holder's current position, so a rebound holder does not inherit another row's open
        // state.
        if (isNeedResetStateOnClearView(state, viewHolder)) {
            updateState(
                viewHolder,
                None
            )
        }

        // Releasing a different item closes the one remembered from before.
        if (previousViewHolder != viewHolder) {
            resetState(false)
        }

        // The swipe content's translation is cleared on every release.
        getSwipeView(viewHolder)?.translationX = 0f

        // This holder becomes the one that resetState will close next.
        previousViewHolder = viewHolder
        currentDx = 0f
        endEvent()
        isStartEventState = false
    }

    // For swipes, moves only the "item" child and leaves the "bg" child underneath to show the
    // action buttons; drags fall through to the default translation.
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ACTION_STATE_SWIPE) {
            val position = viewHolder.absoluteAdapterPosition
            val flag = swipeFlags(position)
            val state = getState(viewHolder)
            val maxSwipeMoveX = getClampDistance(viewHolder)

            // Applies the same resting-offset correction as onChildDrawOver.
            val dx = when (state) {
                is LeftClamped -> dX - maxSwipeMoveX
                is RightClamped -> dX + maxSwipeMoveX
                else -> dX
            }

            // The background is shown only while the effective offset is non-zero; the nested
            // block runs only when setVisibleIf yields a view.
            getSwipeBackgroundView(viewHolder)?.let {
                it.setVisibleIf { dx != 0f }?.let { bg ->
                    val backgroundView = bg as ConstraintLayout

                    // Each action view is created once and then found by its tag, so its width,
                    // colour, icon and click handler are fixed by the first swipe that builds it.
                    // When both icons exist, each view gets half the clamp distance; for example,
                    // a distance of 300 gives two 150-pixel buttons.
                    val leftView = swipeLeftIcon()?.let { info ->
                        backgroundView.findViewWithTag<FrameLayout>("swipeView")
                            ?: run {
                                val fl = FrameLayout(backgroundView.context)
                                val width = if (swipeLeft2Icon() != null) {
                                    maxSwipeMoveX / 2
                                } else {
                                    maxSwipeMoveX
                                }.toInt()

                                fl.tag = "swipeView"
                                fl.id = View.generateViewId()
                                val shape = GradientDrawable().apply {
                                    setColor(info.color)
                                    // GradientDrawable takes x/y radius pairs in the order
                                    // top-left, top-right, bottom-right, bottom-left; a missing
                                    // radius becomes 0.
                                    cornerRadii = floatArrayOf(
                                        info.leftTopRadius ?: 0f, info.leftTopRadius ?: 0f,
                                        info.rightTopRadius ?: 0f, info.rightTopRadius ?: 0f,
                                        info.rightBottomRadius ?: 0f, info.rightBottomRadius ?: 0f,
                                        info.leftBottomRadius ?: 0f, info.leftBottomRadius ?: 0f
                                    )
                                }
                                fl.background = shape
                                fl.clipToOutline = true
                                // A height of 0 with top and bottom bound to the parent fills the
                                // row height; this first button is pinned to the right edge.
                                fl.layoutParams = ConstraintLayout.LayoutParams(
                                    width, 0
                                ).apply {
                                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                                }

                                info.icon?.let {
                                    val iv = ImageView(backgroundView.context)
                                    iv.id = View.generateViewId()

                                    iv.layoutParams = FrameLayout.LayoutParams(
                                        DGridUtil.toNativePx(info.width, width),
                                        DGridUtil.toNativePx(info.height, viewHolder.itemView.height)
                                    ).apply {
                                        gravity = Gravity.CENTER
                                    }

                                    iv.setImageDrawable(it)
                                    fl.addView(iv)
                                }

                                // The position is read at tap time, not at build time, so it stays
                                // current if the row has moved.
                                fl.setOnClickListener {
                                    onClickSwipeLeftItem(viewHolder.absoluteAdapterPosition)
                                }

                                backgroundView.addView(fl)

                                fl
                            }
                    }

                    val leftView2 = swipeLeft2Icon()?.let { info ->
                        backgroundView.findViewWithTag<FrameLayout>("swipe2View")
                            ?: run {
                                val fl = FrameLayout(backgroundView.context)

                                val width = if (swipeLeftIcon() != null) {
                                    maxSwipeMoveX / 2
                                } else {
                                    maxSwipeMoveX
                                }.toInt()

                                fl.tag = "swipe2View"
                                fl.id = View.generateViewId()
                                val shape = GradientDrawable().apply {
                                    setColor(info.color)
                                    cornerRadii = floatArrayOf(
                                        info.leftTopRadius ?: 0f, info.leftTopRadius ?: 0f,
                                        info.rightTopRadius ?: 0f, info.rightTopRadius ?: 0f,
                                        info.rightBottomRadius ?: 0f, info.rightBottomRadius ?: 0f,
                                        info.leftBottomRadius ?: 0f, info.leftBottomRadius ?: 0f
                                    )
                                }
                                fl.background = shape
                                fl.clipToOutline = true
                                fl.layoutParams = ConstraintLayout.LayoutParams(
                                    width, 0
                                ).apply {
                                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

                                    // The second button sits just left of the first, or at the
                                    // right edge when there is no first button.
                                    if (leftView != null) {
                                        endToStart = leftView.id
                                    } else {
                                        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                                    }
                                }

                                info.icon?.let {
                                    val iv = ImageView(backgroundView.context)
                                    iv.id = View.generateViewId()

                                    iv.layoutParams = FrameLayout.LayoutParams(
                                        DGridUtil.toNativePx(info.width, width),
                                        DGridUtil.toNativePx(info.height, viewHolder.itemView.height)
                                    ).apply {
                                        gravity = Gravity.CENTER
                                    }

                                    iv.setImageDrawable(it)
                                    fl.addView(iv)
                                }

                                fl.setOnClickListener {
                                    onClickSwipeLeft2Item(viewHolder.absoluteAdapterPosition)
                                }

                                backgroundView.addView(fl)

                                fl
                            }
                    }

                    // The filler behind the moving content stretches from the parent's start to
                    // the leftmost button. Its colour is picked once, when it is created, from the
                    // swipe direction at that moment: the left colour for negative dx, otherwise
                    // the right colour.
                    backgroundView.findViewWithTag<FrameLayout>("swipeBgView")
                        ?: run {
                            val view = FrameLayout(backgroundView.context)
                                .apply {
                                    tag = "swipeBgView"
                                    id = View.generateViewId()
                                }

                            view.setBackgroundColor(
                                if (dx < 0) {
                                    swipeLeftBackgroundColor(position)
                                } else {
                                    swipeRightBackgroundColor(position)
                                }
                            )

                            view.layoutParams = ConstraintLayout.LayoutParams(
                                0, 0
                            ).apply {
                                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID

                                if (leftView2 != null) {
                                    endToStart = leftView2.id
                                } else if (leftView == null) {
                                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                                } else {
                                    endToStart = leftView.id
                                }
                            }

                            backgroundView.addView(view)
                        }
                }
            }

            // Moving to a new item closes the previously open one before this item's offset is
            // computed.
            if (usingSwipeClamped()) {
                if (previousViewHolder != viewHolder) {
                    resetState(false)
                }

                // Stored so that getSwipeThreshold judges the clamp state by where the content
                // actually sits.
                currentDx = calculateClampedDx(dx, maxSwipeMoveX, state, flag, isSwipeElasticEffect, isCurrentlyActive)

                getSwipeView(viewHolder)?.translationX = currentDx
            } else {
                // Without clamping, the content follows the raw finger offset.
                getSwipeView(viewHolder)?.translationX = dX
            }
        } else if (actionState == ACTION_STATE_DRAG &&
            isCurrentlyActive) {

            // Raises the dragged item above its neighbours; onSelectedChanged sets the same value
            // and clearView lowers it.
            viewHolder.itemView.elevation = 8f
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    // Clamp mode needs 20 times the default fling speed before a fling counts as a swipe, so quick
    // flicks do not remove items.
    override fun getSwipeEscapeVelocity(defaultValue: Float): Float {
        return if (usingSwipeClamped()) {
            defaultValue * 20
        } else {
            super.getSwipeEscapeVelocity(defaultValue)
        }
    }

    // In clamp mode this call also settles the item's state: LeftClamped or RightClamped once
    // currentDx reaches swipeThreshold times the clamp distance, otherwise None. Example: a
    // distance of 300, a ratio of 0.5 and currentDx -170 give a threshold of 150 and
    // LeftClamped(position).
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        return if (usingSwipeClamped()) {
            val maxSwipeMoveX = getClampDistance(viewHolder)
            val threshold = maxSwipeMoveX * swipeThreshold()

            val state = getState(viewHolder)

            var newState = asItemHelperClampedState(currentDx, threshold, viewHolder.absoluteAdapterPosition)

            val flag = swipeFlags(viewHolder.absoluteAdapterPosition)

            // A clamp toward the direction that the flags do not allow is discarded.
            if (flag == ItemTouchHelper.LEFT && newState is RightClamped ||
                flag == ItemTouchHelper.RIGHT && newState is LeftClamped) {
                newState = None
            }

            updateState(viewHolder, newState)

            DLog.i(this, "getSwipeThreshold() $state -> $newState")
            // 2f demands travel of twice the reference width, so in clamp mode a release normally
            // settles the clamp state rather than completing the swipe.
            2f
        } else {
            super.getSwipeThreshold(viewHolder)
        }
    }

    // Speeds up edge auto-scroll while dragging: the default step s becomes s times 10 plus 5 in
    // the direction of s, capped at plus or minus 50 pixels. Example: s 3 gives 35, and s -8 gives
    // -85, which is capped to -50.
    override fun interpolateOutOfBoundsScroll(
        recyclerView: RecyclerView,
        viewSize: Int,
        viewSizeOutOfBounds: Int,
        totalSize: Int,
        msSinceStartScroll: Long
    ): Int {
        val initialDirection = abs(super.interpolateOutOfBoundsScroll(
            recyclerView,
            viewSize,
            viewSizeOutOfBounds,
            totalSize,
            msSinceStartScroll
        ))
        val value = super.interpolateOutOfBoundsScroll(
            recyclerView,
            viewSize,
            viewSizeOutOfBounds,
            totalSize,
            msSinceStartScroll
        ).times(10).plus(
            initialDirection.times(5).div(super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll))
        )

        // Maximum allowable scroll speed (adjust as needed)
        val maxScrollSpeed = 50 // Maximum pixels to scroll per interval
        return when {
            value > maxScrollSpeed -> maxScrollSpeed
            value < -maxScrollSpeed -> -maxScrollSpeed
            else -> value
        }
    }

    // Closes the remembered holder if it is open, either animating the content back over 200 ms
    // and hiding the background at the end, or doing both at once. The holder is forgotten in
    // every case.
    fun resetState(needAnimation: Boolean = true) {
        previousViewHolder?.let { holder ->
            if (getState(holder) != None) {
                DLog.i(this, "resetState($holder)")

                if (needAnimation) {
                    getSwipeView(holder)?.animate()
                        ?.translationX(0f)
                        ?.setDuration(200)
                        ?.withEndAction {
                            getSwipeBackgroundView(holder)?.let { view ->
                                view.setVisibleIf { false }
                            }
                        }
                        ?.start()
                } else {
                    getSwipeView(holder)?.translationX = 0f
                    getSwipeBackgroundView(holder)?.let { view ->
                        view.setVisibleIf { false }
                    }
                }


                // The state becomes None right away, even while the closing animation is still
                // running.
                updateState(holder, None)
            }
        }

        previousViewHolder = null
    }

    // Clamped states record the position they were set for, so a mismatch means the holder now
    // shows a different row.
    private fun isNeedResetStateOnClearView(state: ItemHelperState, viewHolder: RecyclerView.ViewHolder): Boolean =
        when (state) {
            is LeftClamped -> {
                viewHolder.absoluteAdapterPosition != state.position
            }
            is RightClamped -> {
                viewHolder.absoluteAdapterPosition != state.position
            }
            is Drag -> {
                true
            }

            None -> {
                false
            }
        }

    // The itemView tag holds the state, so anything else written to that tag replaces it.
    private fun updateState(holder: RecyclerView.ViewHolder, state: ItemHelperState) {
        holder.itemView.tag = state
    }

    // Any tag that is not an ItemHelperState, including no tag, reads as None.
    private fun getState(holder: RecyclerView.ViewHolder): ItemHelperState =
        (holder.itemView.tag as? ItemHelperState) ?: None

    // Uses the caller's fixed width, converted for this item, and falls back to a fraction of the
    // item width when there is none or it converts to 0. Example: an item width of 1000 and a
    // swipeClampRatio of 0.3 give 300.
    private fun getClampDistance(holder: RecyclerView.ViewHolder): Float {
        return swipeClampedWidth(holder.absoluteAdapterPosition)
            ?.let { DGridUtil.toNativePx(it, holder.itemView.width).takeIf { it != 0 } }
            ?.toFloat() ?: (holder.itemView.width * swipeClampRatio())
    }

    // The item layout must contain a ConstraintLayout tagged "bg" for the buttons and a view
    // tagged "item" for the moving content; without them, the null results mean nothing is shown
    // or moved.
    private fun getSwipeBackgroundView(holder: RecyclerView.ViewHolder): ConstraintLayout? {
        return holder.itemView.findViewWithTag("bg")
    }

    private fun getSwipeView(holder: RecyclerView.ViewHolder): View? =
        holder.itemView.findViewWithTag("item")

    private fun getDragView(holder: RecyclerView.ViewHolder): View = holder.itemView

    // Recognises "left" and "right" and treats anything else as centre; every call here passes
    // "center", so margin is not used on that path. Example: a 0..400 by 0..100 rect with a 48x48
    // icon gives Rect(176, 26, 224, 74).
    private fun calculateIconBounds(
        gravity: String,
        backgroundRect: RectF,
        iconWidth: Int,
        iconHeight: Int,
        margin: Int
    ): Rect {
        // backgroundRect 의 중심 좌표 계산
        val centerY = (backgroundRect.top + backgroundRect.bottom) / 2f
        val centerX = (backgroundRect.left + backgroundRect.right) / 2f

        // gravity 에 따른 아이콘의 시작 좌표 계산
        val left = when (gravity.lowercase()) {
            "left" -> backgroundRect.left.toInt() + margin
            "right" -> backgroundRect.right.toInt() - margin - iconWidth
            else -> (centerX - iconWidth / 2).toInt() // 기본값: center
        }
        val top = (centerY - iconHeight / 2).toInt()

        // Rect 생성: 아이콘이 차지할 사각 영역
        return Rect(left, top, left + iconWidth, top + iconHeight)
    }

    // A threshold of 0 means there is no clamp distance, so nothing clamps; an offset exactly at
    // plus or minus the threshold does clamp.
    private fun asItemHelperClampedState(dx: Float, threshold: Float, position: Int): ItemHelperState {
        return if (threshold == 0f) {
            None
        } else {
            if (dx <= -threshold) {
                LeftClamped(position)
            } else if (dx >= threshold) {
                RightClamped(position)
            } else {
                None
            }
        }
    }

    // While the finger is down, keeps the offset within the clamp bounds, softened by
    // applyElasticEffect; after release, returns the current state's resting offset. Example:
    // idle, a distance of 300, dx -400 and elastic on give -320.
    private fun calculateClampedDx(
        dx: Float,
        maxSwipeMoveX: Float,
        state: ItemHelperState,
        flag: Int,
        isSwipeElasticEffect: Boolean,
        isCurrentlyActive: Boolean
    ): Float {
        if (isCurrentlyActive) {
            // 양방향 스와이프가 허용되면 반대편 clamp 위치까지 이동 가능
            val bothDirections = flag == (ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)

            if (state is LeftClamped) {
                // 이미 LeftClamped 상태에서의 Swipe 처리
                val upperBound = if (bothDirections) maxSwipeMoveX else 0f
                // From LeftClamped the content may move right only up to closed (0), or up to the
                // opposite clamp when both directions are allowed; past that bound it resists
                // elastically only in the two-way case.
                return when {
                    dx < -maxSwipeMoveX -> applyElasticEffect(dx, -maxSwipeMoveX, isSwipeElasticEffect)
                    dx > upperBound -> applyElasticEffect(
                        dx,
                        upperBound,
                        bothDirections && isSwipeElasticEffect
                    )
                    else -> dx
                }
            } else if (state is RightClamped) {
                // Mirror of the LeftClamped case: moving left stops at closed, or at the left
                // clamp when both directions are allowed.
                val lowerBound = if (bothDirections) -maxSwipeMoveX else 0f
                return when {
                    dx < lowerBound -> applyElasticEffect(
                        dx,
                        lowerBound,
                        bothDirections && isSwipeElasticEffect
                    )
                    dx > maxSwipeMoveX -> applyElasticEffect(dx, maxSwipeMoveX, isSwipeElasticEffect)
                    else -> dx
                }
            } else {
                return when {
                    dx < -maxSwipeMoveX -> applyElasticEffect(dx, -maxSwipeMoveX, isSwipeElasticEffect)
                    dx > maxSwipeMoveX -> applyElasticEffect(dx, maxSwipeMoveX, isSwipeElasticEffect)
                    else -> dx
                }
            }
        } else {
            // After release the incoming dx is ignored, so the item is held at its clamped offset
            // or at 0.
            return if (state is LeftClamped) {
                -maxSwipeMoveX
            } else {
                if (state is RightClamped) {
                    maxSwipeMoveX
                } else {
                    0f
                }
            }
        }
    }

    // Elastic mode lets 20% of the overshoot through. Example: dx -400 and clamp -300 give -300 +
    // (-100 * 0.2) = -320.
    private fun applyElasticEffect(dx: Float, clampValue: Float, isElastic: Boolean): Float {
        return if (isElastic) {
            clampValue + (dx - clampValue) * 0.2f
        } else {
            clampValue
        }
    }
}
