/*
 * Kotlin extensions for dp and pixel conversion and for looking up a MIME type from a file name or
 * URL.
 */
@file:JvmName("UtilKt")

package com.obvatro.common

import android.content.Context
import android.webkit.MimeTypeMap

/**
 * 정적 메소드용 유틸 함수
 */

fun Context.dpToPx(dp: Int): Int {
    val density = resources.displayMetrics.density
    // Truncates, e.g. 10 dp at density 2.75 gives 27.
    val pixels = (dp * density).toInt()
    return pixels
}

fun Context.pxToDp(pxValue: Float): Float {
    return if (pxValue == 0f) 0f else Util.px2dp(this, pxValue)
}

fun Context.pxToDpString(pxValue: Float): String {
    return "%.1f".format(pxToDp(pxValue))
}

/**
 * file URL 또는 filename 에서 MIME 타입을 추출한다.
 */
fun String.mimeTypeFromFileName(): String {
    // Query and fragment are dropped first, e.g. "a/Photo.JPG?x=1" becomes "a/Photo.JPG", then the
    // extension is lowercased before lookup.
    val clean = this
        .substringBefore("?")
        .substringBefore("#")

    val ext = MimeTypeMap.getFileExtensionFromUrl(clean)
        ?.takeIf { it.isNotBlank() }
        ?: clean.substringAfterLast(".", "")

    return MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(ext.lowercase())
        ?: "application/octet-stream"   // fallback: 알 수 없는 바이너리
}
