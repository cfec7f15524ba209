/*
 * Utility extensions for a keypad UI. They convert dp and px, pick light or dark variants from
 * config strings split at '|', and turn those strings into labels, colors, sizes or resource ids.
 * They also pack numbers into bytes and format them as text. holder, separateDark and drawable
 * share one night-mode test on the context's configuration, so "a|b" gives "a" in light mode and
 * "b" in night mode.
 */
package com.dalleria.mtranskey.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dalleria.mtranskey.crypto.PayloadEncryptor
import com.dalleria.mtranskey.config2.KeypadSettings
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Formatter

/**
 * Uses the system display metrics rather than a given context's, and a non-numeric string throws
 * NumberFormatException.
 */
internal fun getDp(attr: String) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, attr.toFloat(), Resources.getSystem().displayMetrics)
internal fun getDp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), Resources.getSystem().displayMetrics)
/**
 * Picks the light or dark half first; a lone "|" is kept whole because of the length check. A
 * marked value becomes a resource id looked up from the text after its first character up to the
 * last suffix marker; any other value becomes the label.
 */
fun holder(attr: String, it: Context):LabeledCount {
    val holder = if (attr.contains('|') && attr.length > 1) {
        if (it.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) attr.substring(0, attr.indexOf('|')) else attr.substring(attr.indexOf('|') + 1, attr.length)
    } else attr
    val labeledCount = LabeledCount()
    if (holder.startsWith(IntPair.decode("")) && holder.length > 1){
        val endIndex = holder.lastIndexOf(KeypadSettings.xorDecode(""), holder.length, true)
        labeledCount.count = it.resources.getIdentifier(holder.substring(1, endIndex), KeypadSettings.xorDecode(""), it.packageName)
    }else  labeledCount.label = holder
    return labeledCount
}
/**
 * Converts the shorter side to dp with truncation; 1200x1920 px at density 2 gives 600 dp, so it
 * counts as a tablet.
 */
internal fun Size.isTablet(context: Context): Boolean = minOf(width, height).toDp(context) >= 600

// Color with alpha cleared, keeping the RGB channels
internal fun Int.toTransparent() = Color.argb(0, Color.red(this), Color.green(this), Color.blue(this))
/**
 * Big-endian fold where the first byte is most significant; [0x01, 0x02] gives 0x0102 = 258.
 */
internal fun ByteArray.toInt() = foldIndexed(0) { idx, acc, byte ->
    acc or (byte.toInt() and 0xFF shl (size - idx - 1) * 8)
}
/**
 * Inverse of toInt: keeps the low size bytes, most significant first, so 258.toByteArray(2) gives
 * [0x01, 0x02]; shr is arithmetic, so negatives fill higher bytes with 0xFF.
 */
internal fun Number.toByteArray(size: Int) = ByteArray(size) { idx -> (toLong() shr (size - idx - 1) * 8).toByte() }
internal fun Byte.toHexString() = this.toInt().run { val digits = charArrayOf(); charArrayOf(digits[ushr(4) and 0xf], digits[and(0xf)]) }.concatToString()
/**
 * Formats each of the low four bytes, highest first, with the decoded pattern; bits above 32 are
 * dropped.
 */
internal fun Number.toHexString() = StringBuilder().apply {
    for (i in 3 downTo  0) {
        append(String.format(KeypadSettings.xorDecode(""), (toLong() ushr (i * 8) and 0xff)))
    }
}.toString()

internal fun ByteArray.toHexString(): String {
    val formatter = Formatter()
    // Each signed Byte is passed to the pattern as is, all into one shared Formatter.
    for (b in this) formatter.format(KeypadSettings.xorDecode(""), b)
    return formatter.toString()
}

/**
 * Odd length fails the check; "0aff" gives [10, -1], since 255 wraps to -1 in toByte, and non-hex
 * pairs throw NumberFormatException.
 */
internal fun String.decodeHex(): ByteArray {
    check(length % 2 == 0) { IntPair.decode("") }
    return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
/**
 * Walks the baseContext chain until an Activity appears and throws when the chain ends without
 * one.
 */
internal fun Context.unwrapActivity(): Activity {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    throw IllegalStateException("${KeypadSettings.xorDecode("")}$this")
}
internal val Activity.usableWindowSizePx: Size
get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val wm = getSystemService(WindowManager::class.java)
        val metrics = wm.currentWindowMetrics
        // On R and later, subtracts status bar, navigation bar and cutout insets from the window
        // bounds, ignoring whether those bars are visible.
        val insets = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
        val b = metrics.bounds
        Size(b.width() - insets.left - insets.right, b.height() - insets.top - insets.bottom)
    } else {
        val view = window?.decorView
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(dm)
        // Before R, cutouts are not subtracted, and a decor view without root insets leaves the
        // full real display size.
        val insets = view?.let {
            ViewCompat.getRootWindowInsets(it)?.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        }
        val left = insets?.left ?: 0
        val right = insets?.right ?: 0
        val top = insets?.top ?: 0
        val bottom = insets?.bottom ?: 0
        Size(dm.widthPixels - left - right, dm.heightPixels - top - bottom)
    }
}

/**
 * Hashes the string's default-charset bytes and joins every formatted byte with no separator.
 */
internal fun String.toSha256(): String {
    return MessageDigest.getInstance(IntPair.decode("")).digest(toByteArray())
        .joinToString("") { PayloadEncryptor.xorDecode("").format(it) }
}
/**
 * A missing key makes getString throw, which is caught, so the original string comes back
 * unchanged.
 */
internal fun localizing(s: String, localized: JSONObject) = if ((s.startsWith(KeypadSettings.xorDecode("")))) try {
    localized.getString(s.substring(1))
} catch (_: Exception) { s } else s

internal fun String.toColor(ctx: Context, localizing: JSONObject? = null): Int {
    // Localizes, then picks the light or dark half. On a regex match, groups 4, 1, 2, 3 are joined
    // in that order before parsing, moving the fourth group to the front. Otherwise the string is
    // parsed directly, and parseColor throws on unknown formats.
    return Regex(IntPair.decode("")).find(separateDark(if (localizing != null)localizing(this, localizing) else this, ctx), 0)?.run { Color.parseColor(groupValues.run { "${this[4]}${this[1]}${this[2]}${this[3]}" }) } ?: Color.parseColor(separateDark(if (localizing != null)localizing(this, localizing) else this, ctx))
}
/**
 * Both branches strip two characters; the first two suffixes scale by density, so at density 2 a
 * value of 12 gives 24f, the third keeps the raw number, and an empty string gives 0f.
 */
internal fun String.toP(context: Context): Float = if (endsWith(KeypadSettings.xorDecode("")) || endsWith(IntPair.decode(""))) substring(0, length - 2).toFloat() * context.resources.displayMetrics.density else if (endsWith(KeypadSettings.xorDecode(""))) substring(0, length - 2).toFloat() else if (isNotEmpty()) toFloat() else 0f

// Picks the part before '|' in light mode and the part after it in dark mode
internal fun separateDark(s: String, it: Context):String {
    return if (s.contains('|')){
        if (it.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
            s.substring(0, s.indexOf('|'))
        else
            s.substring(s.indexOf('|')+1, s.length)
    } else s
}
/**
 * Same light or dark split as holder; a color goes into first, a resource id into second, and any
 * other value leaves the IntPair untouched.
 */
internal fun String.drawable(it: Context): IntPair {
    val holder = if (this.contains('|')){
        if (it.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)!=Configuration.UI_MODE_NIGHT_YES)
            this.substring(0, this.indexOf('|'))
        else
            this.substring(this.indexOf('|')+1, this.length)
    } else this
    val intPair = IntPair()
    if (holder.startsWith(KeypadSettings.xorDecode(""))) {
        intPair.first = holder.toColor(it)
    } else if (holder.startsWith(IntPair.decode(""))) {
        val endIndex = holder.lastIndexOf(KeypadSettings.xorDecode(""), holder.length, true)
        intPair.second = it.resources.getIdentifier(holder.substring(1, endIndex), KeypadSettings.xorDecode(""), it.packageName)
    }
    return intPair
}

/**
 * Truncates, so 3 at density 1.5 gives 4.
 */
internal fun Int.toPx(context: Context) = (this * context.resources.displayMetrics.density).toInt()

internal fun Int.toDp(context: Context) = (this / context.resources.displayMetrics.density).toInt()

internal fun ViewGroup.addView(view: View, marginLeft : Int, marginTop : Int, marginRight : Int, marginBottom : Int) {
    // The view must already carry MarginLayoutParams, or this cast throws.
    val params = view.layoutParams as ViewGroup.MarginLayoutParams
    params.setMargins(marginLeft, marginTop, marginRight, marginBottom)

    this.addView(view, params)
}

// Decodes a string by XOR-ing characters alternately with 0x25 and 0x19, starting from the end
internal fun xorDecode(encoded: Any): String {
    val s = encoded as String
    val length = s.length
    val decoded = CharArray(length)
    // Pairs run from the end, so the last character always uses 0x25; for length 3, index 2 takes
    // 0x25, index 1 takes 0x19 and index 0 takes 0x25 before the loop breaks.
    var i = length - 1
    while (i >= 0) {
        val current = s[i]
        val previous = i - 1
        decoded[i] = (current.code xor 0x25).toChar()
        if (previous < 0) {
            break
        }
        i -= 2
        decoded[previous] = (s[previous].code xor 0x19).toChar()
    }
    return String(decoded)
}
