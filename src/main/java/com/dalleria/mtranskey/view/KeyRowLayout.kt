/*
 * Builds one keyboard row from a KeyBlock. It places the block's visible keys, inserts a range of
 * keys from the KeyboardView's shared list, may double the weight of random hidden keys, and in
 * FILL mode adds extra width as a spacer, a widened key or a split key. It then chains all keys
 * horizontally with a ConstraintSet. Each key's width is stored into its height field, and that
 * height is used as its horizontal weight, so widths come out in proportion to the configured
 * widths.
 */
package com.dalleria.mtranskey.view

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Constraints
import com.dalleria.mtranskey.MTKeyboard
import com.dalleria.mtranskey.config.ElementConfig
import com.dalleria.mtranskey.config.KeyBlock
import com.dalleria.mtranskey.enums.BlockMode
import com.dalleria.mtranskey.enums.KeyState
import com.dalleria.mtranskey.enums.LayoutType
import com.dalleria.mtranskey.style.TableKeyStyle
import com.dalleria.mtranskey.util.addView

/**
 * Row layout that handles key layout and sizing within a keyboard row.
 * Manages key weights, spacer keys and constraint-based positioning.
 */
class KeyRowLayout : ConstraintLayout {

    /**
     * Set only by the KeyBlock constructor; layoutKeys reads these, so a row built with another
     * constructor must have them assigned before layout.
     */
    lateinit var keyboard: MTKeyboard
    lateinit var model: KeyBlock

    /**
     * Total weight of all keys in this row.
     * Used for calculating relative key widths.
     */
    var totalWeight = 0f

    /**
     * Start index (inclusive) of the keys taken from the keyboard's key list.
     */
    var index = 0

    /**
     * End index (exclusive) of the keys taken from the keyboard's key list.
     */
    var maxKeys = 0

    /**
     * Source of the shared key list, the layout mode and the padding and aspect ratios used in
     * layoutKeys.
     */
    lateinit var config: KeyboardView

    constructor(context: Context, block: KeyBlock, keyboardView: KeyboardView) : super(context) {
        // ConstraintSet connects views by id, so the row needs a unique id to serve as the chain's
        // left and right anchor.
        id = android.view.View.generateViewId()
        this.model = block
        keyboard = keyboardView.keyboard
        config = keyboardView
        // The background uses the first element of the block style's image pair as a color.
        setBackgroundColor(block.keyStyle.image.first)
        setPadding(
            block.keyStyle.paddingLeft,
            block.keyStyle.paddingTop,
            block.keyStyle.paddingRight,
            block.keyStyle.paddingBottom
        )
    }

    // Standard constructors for framework compatibility
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        id = android.view.View.generateViewId()
    }

    constructor(context: Context) : super(context) {
        id = android.view.View.generateViewId()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        id = android.view.View.generateViewId()
    }

    /**
     * Rebuilds the row from scratch: totalWeight is reset and all children are removed, so calling
     * it again does not stack keys.
     */
    fun layoutKeys() {
        totalWeight = 0F
        removeAllViews()

        val views = mutableListOf<KeyView>()
        model.normalKeys.filter { it.visible }.forEach { addKey(it, views) }

        // Keys from the keyboard's key list are inserted where the first hidden normal key is, or after the shown keys when none is hidden
        var padToIndex = model.normalKeys.indexOfFirst { !it.visible }.takeIf { it >= 0 } ?: views.size
        for (i in index until maxKeys) {
            addKey(config.allKeys[i], views, padToIndex++)
        }

        // Picks up to spacing hidden, non-FIXED keys at random on each layout; if fewer qualify,
        // all of them are taken.
        model.spacing?.takeIf { it > 0 }?.let { count ->
            val targetKeys = views
                .filter { !it.theme.visible && it.theme.type != KeyState.FIXED }
                .takeIf { it.isNotEmpty() }
                ?.shuffled()
                ?.take(count)

            targetKeys?.forEach { k ->
                totalWeight += k.theme.height
                // Doubling a weight of 1 adds 1 to totalWeight, so the total stays the sum of the
                // weights actually used.
                k.theme.height = k.theme.height * 2
            }
        }

        if (config.layout.mode == LayoutType.FILL) {
            // For example, ratio 0.1, aspect 1.0 and total weight 10 give a padding weight of 1;
            // zero or a negative value leaves the row unchanged.
            val padding = config.paddingRatio * config.aspectRatio * totalWeight
            if (padding > 0) {
                val rank = model.rank
                // A rank of -1 or past the last key means there is no key to extend or split.
                if (rank <= -1 || rank >= views.size) {
                    // No valid position: put a spacer key where the running weight passes half of the row
                    var weightSum = 0f
                    var i = 0
                    for (key in views) {
                        weightSum += key.theme.height
                        // With four keys of weight 1 (total 4, half 2), the sum first exceeds 2 at
                        // the third key, so the spacer goes between the second and third keys. The
                        // spacer's weight is not added to totalWeight.
                        if (totalWeight / 2 < weightSum) {
                            // Inserting while iterating is allowed only because the loop breaks at
                            // once.
                            views.add(i, createKey(padding))
                            break
                        }
                        i++
                    }
                } else if (model.mode == BlockMode.EXTEND) {
                    val key = views[rank]
                    // Widen the key at the given position by the padding
                    key.theme.height += padding
                } else if (model.mode == BlockMode.SPLIT) {
                    // Split the key at the given position in two halves with a spacer key between them
                    views[rank].theme.height /= 2
                    // The new view is built from the same theme, whose height has just been
                    // halved, so both halves get equal weight; a key of weight 2 becomes two keys
                    // of 1 with the spacer between them.
                    val keyView = KeyView(context, views[rank].theme, keyboard).apply {
                        layoutParams =
                            Constraints.LayoutParams(0, Constraints.LayoutParams.MATCH_PARENT)
                    }
                    addView(
                        keyView,
                        views[rank].theme.style.marginLeft,
                        views[rank].theme.style.marginTop,
                        views[rank].theme.style.marginRight,
                        views[rank].theme.style.marginBottom
                    )

                    // The order in the list becomes new half, spacer, original half, while in the
                    // layout the new views are children added last.
                    views.add(rank, keyView)
                    views.add(rank + 1, createKey(padding))
                }
            }
        }

        // Apply the layout with constraints
        ConstraintSet().run {
            clone(this@KeyRowLayout)
            // With no views nothing is connected.
            when (views.size) {
                1 -> {
                    // A single key is tied to both row edges and, with zero width, fills the row;
                    // no weight is needed.
                    connect(views[0].id, ConstraintSet.LEFT, this@KeyRowLayout.id, ConstraintSet.LEFT)
                    connect(views[0].id, ConstraintSet.RIGHT, this@KeyRowLayout.id, ConstraintSet.RIGHT)
                }

                in 2..Int.MAX_VALUE -> {
                    // Each key is linked both ways to its neighbours, which forms a chain; because
                    // widths are zero, the weights share out the row width.
                    views.forEachIndexed { i, key ->
                        setHorizontalWeight(key.id, key.theme.height)
                        when (i) {
                            0 -> {
                                connect(key.id, ConstraintSet.LEFT, this@KeyRowLayout.id, ConstraintSet.LEFT)
                                connect(key.id, ConstraintSet.RIGHT, views[i + 1].id, ConstraintSet.LEFT)
                            }

                            views.size - 1 -> {
                                connect(key.id, ConstraintSet.LEFT, views[i - 1].id, ConstraintSet.RIGHT)
                                connect(key.id, ConstraintSet.RIGHT, this@KeyRowLayout.id, ConstraintSet.RIGHT)
                            }

                            else -> {
                                connect(key.id, ConstraintSet.LEFT, views[i - 1].id, ConstraintSet.RIGHT)
                                connect(key.id, ConstraintSet.RIGHT, views[i + 1].id, ConstraintSet.LEFT)
                            }
                        }
                    }
                }
            }
            applyTo(this@KeyRowLayout)
        }
    }

    private fun addKey(
        key: ElementConfig,
        list: MutableList<KeyView>,
        insertIndex: Int? = null
    ) {
        // Mutates the passed config, including entries of the shared allKeys list, so the width
        // becomes the weight used for the chain.
        key.height = key.width
        totalWeight += key.height

        val keyView = KeyView(context, key, keyboard).apply {
            layoutParams = Constraints.LayoutParams(0, Constraints.LayoutParams.MATCH_PARENT)
        }
        addView(
            keyView,
            keyView.theme.style.marginLeft,
            keyView.theme.style.marginTop,
            keyView.theme.style.marginRight,
            keyView.theme.style.marginBottom
        )

        // A null index appends; otherwise later keys shift right.
        if (insertIndex == null) list.add(keyView) else list.add(insertIndex, keyView)
    }

    /**
     * Spacer key with padding as its weight and a default style, added without margins; the caller
     * places it in the list.
     */
    private fun createKey(padding: Float): KeyView {
        val context = context
        val newKey = ElementConfig(); newKey.visible = true
        newKey.type = KeyState.SPACER
        newKey.height = padding; newKey.width = newKey.height; newKey.style = TableKeyStyle()
        return KeyView(context, newKey, keyboard).apply {
            layoutParams = Constraints.LayoutParams(0, Constraints.LayoutParams.MATCH_PARENT)
        }.also {
            addView(it)
        }
    }

    /**
     * Indexes children in the order they were added, which can differ from the order in the row
     * after inserts and splits; returns null when the child is missing or is not a KeyView.
     */
    fun getKeyAt(i: Int) = getChildAt(i) as? KeyView
}
