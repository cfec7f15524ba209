@file:JvmName("BaseDrawableKt")

package com.obvatro.component.drawable

import android.graphics.drawable.Drawable
import com.obvatro.manager.DResourceManager

/**
 * 배경이 될 drawable을 만듭니다.
 * @param backgroundImage 배경이미지입니다.
 * @param isNinePatch NinePatchDrawable 의 여부입니다.
 */
fun backgroundDrawable(
    backgroundImage: String?,
    isNinePatch: Boolean,
): Drawable? = backgroundImage?.takeIf { it.isNotEmpty() }?.let { image ->
    DResourceManager.getImageResource(image, isNinePatch)
}
