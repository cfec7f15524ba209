/*
 * Builds a NinePatchDrawable from a raw .9.png bitmap by reading its 1px border and serialising a
 * nine-patch chunk by hand. divs scans one border row or column for black runs and returns their
 * start and end indices in content coordinates, and span takes the first run as padding. The
 * border is cut off the bitmap, and the chunk lists the stretch divs, the padding and one NO_COLOR
 * entry per region.
 */
package com.obvatro.common

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.NinePatchDrawable
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 컴파일되지 않은 .9.png 비트맵(가장자리 1px 표식)으로 NinePatchDrawable 을 만든다.
 * 위/왼쪽 검은 표식은 늘어나는 구간, 아래/오른쪽 표식은 내용 여백이다.
 */
object NinePatchBitmapFactory {
    private const val NO_COLOR = 0x00000001

    fun createNinePatchDrawable(res: Resources?, bitmap: Bitmap): NinePatchDrawable {
        val w = bitmap.width
        val h = bitmap.height
        val xDivs = divs(w) { bitmap.getPixel(it, 0) }
        val yDivs = divs(h) { bitmap.getPixel(0, it) }
        val padX = span(w) { bitmap.getPixel(it, h - 1) }
        val padY = span(h) { bitmap.getPixel(w - 1, it) }
        val content = Bitmap.createBitmap(bitmap, 1, 1, w - 2, h - 2)
        // Example: with w = 12 and bottom-row marks at x = 3..8, padX is (2, 8), so left = 2 and
        // right = 10 - 8 = 2.
        val padding = Rect(padX?.first ?: 0, padY?.first ?: 0, padX?.let { w - 2 - it.second } ?: 0, padY?.let { h - 2 - it.second } ?: 0)
        val colors = (xDivs.size + 1) * (yDivs.size + 1)
        // The 32-byte header is four count bytes, two zero offset ints, four padding ints and one
        // zero int. After it comes one int per div and one per region colour.
        val buf = ByteBuffer.allocate(32 + 4 * (xDivs.size + yDivs.size + colors)).order(ByteOrder.nativeOrder())
        buf.put(1.toByte()).put(xDivs.size.toByte()).put(yDivs.size.toByte()).put(colors.toByte())
        buf.putInt(0).putInt(0)
        buf.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom)
        buf.putInt(0)
        xDivs.forEach { buf.putInt(it) }
        yDivs.forEach { buf.putInt(it) }
        repeat(colors) { buf.putInt(NO_COLOR) }
        return NinePatchDrawable(res, content, buf.array(), padding, null)
    }

    // 표식 구간의 시작/끝 (테두리 1px 을 뺀 좌표) 목록
    private fun divs(len: Int, px: (Int) -> Int): List<Int> {
        val out = ArrayList<Int>()
        var inMark = false
        for (i in 1 until len - 1) {
            val mark = px(i) == Color.BLACK
            // Each change between marked and unmarked pixels adds a boundary, and only exact
            // opaque black counts as marked. Black at x = 2..3 gives [1, 3]: a start and an
            // exclusive end. A run that reaches the last content pixel is closed at len - 2.
            if (mark != inMark) { out.add(i - 1); inMark = mark }
        }
        if (inMark) out.add(len - 2)
        return out
    }

    private fun span(len: Int, px: (Int) -> Int): Pair<Int, Int>? {
        val d = divs(len, px)
        // Fewer than two boundaries means there is no mark, and the padding on that axis is 0.
        return if (d.size >= 2) Pair(d.first(), d[1]) else null
    }
}
