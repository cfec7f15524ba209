package com.obvatro.component.grid

import android.graphics.drawable.Drawable

import com.obvatro.component.common.type.DWidthHeight

/**
 * Groups an optional icon drawable, its width and height, a color int, and four optional corner
 * radii for a swipe icon.
 */
data class SwipeIconInfo(
    val icon: Drawable?,
    val width: DWidthHeight?,
    val height: DWidthHeight?,
    val color: Int,
    val leftTopRadius: Float?,
    val rightTopRadius: Float?,
    val rightBottomRadius: Float?,
    val leftBottomRadius: Float?
)
