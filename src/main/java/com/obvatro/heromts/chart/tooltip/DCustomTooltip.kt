/*
 * Keeps a list of rows and paints them on request. updateRowData rebuilds the rows for one bar,
 * and draw paints whatever rows remain. A caller must run updateRowData or clear before draw, and
 * draw paints nothing while the list is empty. Pixel sizes are copied from the config's dp values
 * by applyDensity. init runs it once for the default config, so it must run again after the config
 * or the display density changes.
 */
package com.obvatro.heromts.chart.tooltip

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode
import kotlin.math.max

/**
 * The tooltip the chart paints itself above the touched point: one row a title of config.titles,
 * its value taken by config.valueTypes (0: a chart data field, DMTSChartView.ChartDataType number
 * in valueIndexes; 1: the graph's indicator series valueIndexes), with the prefix, suffix, decimal
 * point and colours the config gives each row. Sizes in the config are dp.
 */
class DCustomTooltip(_chartView: DMTSChartView) {

    /**
     * Colours are kept as hex strings and handed unchanged to DChartUtil.drawTextAt.
     */
    class Row(val title: String, val titleColor: String, val value: String, val valueColor: String)

    var chartView: DMTSChartView = _chartView
    var config = DCustomTooltipConfig()
    /**
     * Replaced in full by each updateRowData.
     */
    private val rows = ArrayList<Row>()

    /**
     * Pixel copies of the config's dp sizes. Only applyDensity sets them.
     */
    private var fontSize = 0f
    /**
     * Holds the four paddings as left, top, right and bottom, not as a rectangle on screen.
     */
    private var padding = RectF()
    private var cornerRadius = 0f
    private var triangleWidth = 0f
    private var triangleHeight = 0f
    private var triangleDistance = 0f
    private var titleRightMargin = 0f
    private var textBottomMargin = 0f
    private var minimumWidth = 0f

    init {
        applyDensity()
    }

    /**
     * Reads the current config and DChartUtil.displayDensity. Example: config.fontSize 12 at
     * density 3 gives fontSize 36.
     */
    fun applyDensity() {
        fontSize = DChartUtil.applyDensity(config.fontSize)
        padding = RectF(DChartUtil.applyDensity(config.paddingLeft), DChartUtil.applyDensity(config.paddingTop),
            DChartUtil.applyDensity(config.paddingRight), DChartUtil.applyDensity(config.paddingBottom))
        cornerRadius = DChartUtil.applyDensity(config.cornerRadius)
        triangleWidth = DChartUtil.applyDensity(config.triangleWidth)
        triangleHeight = DChartUtil.applyDensity(config.triangleHeight)
        triangleDistance = DChartUtil.applyDensity(config.triangleDistanceFromPoint)
        titleRightMargin = DChartUtil.applyDensity(config.titleRightMargin)
        textBottomMargin = DChartUtil.applyDensity(config.textBottomMargin)
        minimumWidth = DChartUtil.applyDensity(config.minimumWidth)
    }

    fun clear() {
        rows.clear()
    }

    /** Rebuilds the rows for the bar at _index of _graph's data. */
    fun updateRowData(_point: PointF, _graph: DGraph, _index: Int) {
        // The rows are cleared first, so an unknown data code or an index out of range leaves no
        // rows and draw then paints nothing.
        rows.clear()
        val chartData = chartView.getChartData(_graph.dataCode) ?: return
        if (_index < 0 || _index >= chartData.size) return
        // titles sets the row count. Missing entries in the other arrays fall back: valueIndexes
        // to 0, decimal points to the chart view's, prefixes and suffixes to empty, colours to
        // black.
        for (i in config.titles.indices) {
            val valueIndex = config.valueIndexes.getOrNull(i) ?: 0
            val decimalPoint = config.valueDecimalPoints.getOrNull(i) ?: chartView.getDecimalPoint(_graph.dataCode)
            val value: Double
            var text: String
            if ((config.valueTypes.getOrNull(i) ?: 0) == 1) {
                // Type 1 reads the graph's indicator series numbered valueIndex at the same bar. A
                // missing series or bar gives NaN, which formats to an empty string.
                value = _graph.getIndicatorData(valueIndex)?.getOrNull(_index) ?: Double.NaN
                text = DChartUtil.getFormattedIndicatorValue(value, decimalPoint, true)
            } else {
                val data = chartData[_index]
                // Any number not listed here shows the close. Both date types show only the date
                // field, never the time.
                value = when (valueIndex) {
                    DMTSChartView.ChartDataType.OPEN -> data.openPrice
                    DMTSChartView.ChartDataType.HIGH -> data.highPrice
                    DMTSChartView.ChartDataType.LOW -> data.lowPrice
                    DMTSChartView.ChartDataType.VOLUME -> data.volume
                    DMTSChartView.ChartDataType.AMOUNT -> data.value
                    DMTSChartView.ChartDataType.DATE, DMTSChartView.ChartDataType.DATE_TIME -> data.date.toDouble()
                    else -> data.closePrice
                }
                text = if (valueIndex == DMTSChartView.ChartDataType.DATE || valueIndex == DMTSChartView.ChartDataType.DATE_TIME) {
                    // "YYYY" is turned into "yyyy" because SimpleDateFormat reads Y as the week
                    // year. A date that fails to parse is shown as its raw yyyyMMdd digits.
                    DChartUtil.getFormattedDate(data.date.toString(), "yyyyMMdd", config.dateFormat.replace("YYYY", "yyyy"))
                } else {
                    DChartUtil.getFormattedPrice(value, decimalPoint, RoundingMode.HALF_UP)
                }
            }
            // An empty text, from a NaN value, gets no prefix or suffix, so the row shows blank.
            if (text.isNotEmpty()) text = config.prefixes.getOrElse(i) { "" } + text + config.suffixes.getOrElse(i) { "" }
            // Only chart-data rows after the first bar get a comparison value. It is always the
            // previous bar's close, whatever field the row shows. Other rows keep their plain
            // colour. Example: a close of 105 after 100 takes valueUpColors[i] if that entry
            // exists.
            val prev = if (_index > 0 && (config.valueTypes.getOrNull(i) ?: 0) == 0) chartData[_index - 1].closePrice else Double.NaN
            val valueColor = when {
                !prev.isNaN() && value > prev && i < config.valueUpColors.size -> config.valueUpColors[i]
                !prev.isNaN() && value < prev && i < config.valueDnColors.size -> config.valueDnColors[i]
                else -> config.valueColors.getOrElse(i) { "#000000" }
            }
            rows.add(Row(config.titles[i], config.titleColors.getOrElse(i) { "#000000" }, text, valueColor))
        }
    }

    /** A rounded box above _point (below it when there is no room), pointing at it with a triangle. */
    fun draw(_canvas: Canvas, _point: PointF) {
        if (rows.isEmpty()) return
        // The box is as wide as the widest title plus the widest value. Its height is both
        // paddings plus, for each row, the taller of its two texts and textBottomMargin.
        var titleWidth = 0f
        var valueWidth = 0f
        var height = padding.top + padding.bottom
        for (row in rows) {
            val titleSize = DChartUtil.getTextSize(row.title, fontSize)
            val valueSize = DChartUtil.getTextSize(row.value, fontSize)
            titleWidth = max(titleWidth, titleSize.width())
            valueWidth = max(valueWidth, valueSize.width())
            height += max(titleSize.height(), valueSize.height()) + textBottomMargin
        }
        val width = max(minimumWidth, padding.left + titleWidth + titleRightMargin + valueWidth + padding.right)
        var left = _point.x - width / 2
        // The box is kept inside the view horizontally. A box wider than the view starts at 0 and
        // runs past the right edge.
        left = left.coerceIn(0f, max(0f, chartView.width - width))
        // The box goes above the point only when its top would stay at or below y 0. Otherwise it
        // goes below, with no check against the view's bottom.
        val above = _point.y - triangleDistance - triangleHeight - height >= 0f
        val top = if (above) _point.y - triangleDistance - triangleHeight - height else _point.y + triangleDistance + triangleHeight
        val box = RectF(left, top, left + width, top + height)

        val path = DChartUtil.getRoundedRectPath(box, cornerRadius)
        val tipY = if (above) box.bottom else box.top
        // The triangle's base lies on the box edge, centred on _point.x even when the clamp
        // shifted the box. Its tip stops triangleDistance short of the point.
        val tipEnd = if (above) tipY + triangleHeight else tipY - triangleHeight
        path.addPath(Path().apply {
            moveTo(_point.x - triangleWidth / 2, tipY)
            lineTo(_point.x, tipEnd)
            lineTo(_point.x + triangleWidth / 2, tipY)
            close()
        })
        // Filled, then outlined with a solid line at least one pixel wide, as a single path, so
        // the triangle and the box share one border.
        DChartUtil.drawFillAndStrokePath(_canvas, path, DChartUtil.hexStringToColorInt(config.backgroundColor),
            DChartUtil.hexStringToColorInt(config.borderColor), DChartUtil.minimumLineWidth.toFloat(), 0f, null)

        var y = box.top + padding.top
        // Each title is left-aligned inside the padding and each value right-aligned, so values
        // line up on the right.
        for (row in rows) {
            DChartUtil.drawTextAt(_canvas, box.left + padding.left, y, row.title, fontSize, row.titleColor, DChartUtil.ChartTextAlignment.LEFT)
            val size = DChartUtil.drawTextAt(_canvas, box.right - padding.right, y, row.value, fontSize, row.valueColor, DChartUtil.ChartTextAlignment.RIGHT)
            y += size.height() + textBottomMargin
        }
    }
}
