package com.obvatro.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import org.json.JSONObject

/**
 * 홈 위젯의 시세 선 차트: 기준가 위/아래를 다른 색의 선과 그라데이션 영역으로, 기준가를 점선으로 그린다.
 * 속성(applyProperty)과 데이터(setChartDataD)는 HeroAppWidget 이 넘기는 JSON 형식.
 */
class HeroWidgetChart(private val context: Context, private val rect: RectF) {
    private var property = JSONObject()
    private var closes: List<Float> = emptyList()
    private var basePrice = 0f

    fun applyProperty(property: JSONObject) {
        this.property = property
    }

    /** "close" 는 ';' 로 이은 종가, "isReversed" 가 "1" 이면 최신값이 앞에 있다. */
    fun setChartDataD(json: String) {
        val data = JSONObject(json)
        basePrice = data.optString("basePrice").toFloatOrNull() ?: 0f
        val values = data.optString("close").split(';').mapNotNull { it.trim().toFloatOrNull() }
        closes = if (data.optString("isReversed") == "1") values.reversed() else values
    }

    private fun color(key: String): Int? = property.optString(key).takeIf { it.isNotEmpty() }?.let {
        runCatching { Color.parseColor(it) }.getOrNull()
    }

    private fun number(key: String, def: Float) = property.optString(key).toFloatOrNull() ?: def

    fun draw(canvas: Canvas) {
        if (closes.isEmpty()) return
        val top = rect.top + number("lineAreaPaddingTop", 10f)
        val bottom = rect.bottom - number("lineAreaPaddingBottom", 10f)
        val max = maxOf(closes.max(), basePrice)
        val min = minOf(closes.min(), basePrice)
        val range = if (max == min) 1f else max - min
        fun y(v: Float) = bottom - (v - min) / range * (bottom - top)
        val step = if (closes.size > 1) rect.width() / (closes.size - 1) else 0f
        val line = Path()
        closes.forEachIndexed { i, v -> if (i == 0) line.moveTo(rect.left, y(v)) else line.lineTo(rect.left + i * step, y(v)) }
        val baseY = y(basePrice)

        // 기준가 위는 upper*, 아래는 downer* 속성으로 영역과 선을 그린다.
        for ((prefix, clip) in listOf("upper" to RectF(rect.left, rect.top, rect.right, baseY), "downer" to RectF(rect.left, baseY, rect.right, rect.bottom))) {
            canvas.save()
            canvas.clipRect(clip)
            val start = color("${prefix}AreaStartColor")
            if (start != null) {
                val area = Path(line).apply {
                    lineTo(rect.left + (closes.size - 1) * step, baseY)
                    lineTo(rect.left, baseY)
                    close()
                }
                val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = LinearGradient(0f, clip.top, 0f, clip.bottom, start, color("${prefix}AreaEndColor") ?: start, Shader.TileMode.CLAMP)
                }
                canvas.drawPath(area, fill)
            }
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = number("${prefix}LineWidth", 3f)
                color = color("${prefix}LineColor") ?: if (prefix == "upper") Color.RED else Color.BLUE
            }
            canvas.drawPath(line, stroke)
            canvas.restore()
        }

        val dash = property.optString("baselineDashPattern").split(';').mapNotNull { it.toFloatOrNull() }
        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = number("baselineWidth", 1f)
            color = color("baselineColor") ?: Color.GRAY
            if (dash.size >= 2) pathEffect = DashPathEffect(dash.toFloatArray(), 0f)
        }
        canvas.drawLine(rect.left, baseY, rect.right, baseY, base)
    }
}
