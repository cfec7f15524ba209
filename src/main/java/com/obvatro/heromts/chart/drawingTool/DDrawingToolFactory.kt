/*
 * Turns a numeric tool type into a ready drawing tool. Each recognised code builds one concrete
 * tool class with the chart view and the same code. It then sets how many points the tool takes
 * and adjusts a few config or copy-offset fields before returning it. Unknown codes give null, so
 * callers must handle that result. The companion also holds default Fibonacci ratio tables, and
 * the fib-adj and fib-fan tables are handed to new tools by reference rather than copied.
 */
package com.obvatro.heromts.chart.drawingTool

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.type.DCenterLineOfCandleTool
import com.obvatro.heromts.chart.drawingTool.type.DCrossLineTool
import com.obvatro.heromts.chart.drawingTool.type.DCycleLineTool
import com.obvatro.heromts.chart.drawingTool.type.DEllipseTool
import com.obvatro.heromts.chart.drawingTool.type.DFibArcTool
import com.obvatro.heromts.chart.drawingTool.type.DFibFanTool
import com.obvatro.heromts.chart.drawingTool.type.DFibLineTool
import com.obvatro.heromts.chart.drawingTool.type.DFibRetracementsTool
import com.obvatro.heromts.chart.drawingTool.type.DGannAngleTool
import com.obvatro.heromts.chart.drawingTool.type.DHorizontalLineTool
import com.obvatro.heromts.chart.drawingTool.type.DNLevelsAutoTool
import com.obvatro.heromts.chart.drawingTool.type.DPriceRangeTool
import com.obvatro.heromts.chart.drawingTool.type.DRectangleTool
import com.obvatro.heromts.chart.drawingTool.type.DRegressionChannelTool
import com.obvatro.heromts.chart.drawingTool.type.DRegressionLineTool
import com.obvatro.heromts.chart.drawingTool.type.DSupportResistantLineTool
import com.obvatro.heromts.chart.drawingTool.type.DTextRectangleTool
import com.obvatro.heromts.chart.drawingTool.type.DTrendLineTool
import com.obvatro.heromts.chart.drawingTool.type.DVerticalLineTool

class DDrawingToolFactory {
    companion object {
        /**
         * The handled codes are not contiguous: 1, 3 to 13, 17, 20 to 23, 27, 29 and 35. A code
         * such as 2 or 14 falls through to else and yields null.
         */
        fun create(_chartView: DMTSChartView, toolType: Int): DDrawingTool? {
            when (toolType) {
                1 -> {
                    val trendTool = DTrendLineTool(_chartView, toolType)
                    // pointCount is set in every branch. It is 1 for codes 20, 21, 17, 5, 27 and
                    // 35, 3 only for code 13, and 2 for all other handled codes.
                    trendTool.pointCount = 2
                    trendTool.copyOffsetY = 0.0f
                    trendTool.config.isAutoLine = false
                    // The config default for autoLineMode is 1, so the trend line (code 1) and the
                    // horizontal line (code 20) reset it to 0 here.
                    trendTool.config.autoLineMode = 0
                    // A fresh two-slot array filled with 0.0 replaces the empty default and is
                    // then overwritten with 100.0 and 2100.0, so datetimes[1] minus datetimes[0]
                    // is 2000.0. No other branch sets datetimes.
                    trendTool.config.datetimes = Array<Double>(2) { 0.0 }
                    trendTool.config.datetimes[0] = 100.0
                    trendTool.config.datetimes[1] = 2100.0
                    return trendTool
                }
                20 -> {
                    val horizontalLineTool = DHorizontalLineTool(_chartView, toolType)
                    horizontalLineTool.pointCount = 1
                    // Only the horizontal line clears copyOffsetX; every other branch that touches
                    // a copy offset clears copyOffsetY instead.
                    horizontalLineTool.copyOffsetX = 0.0f
                    horizontalLineTool.config.isAutoLine = false
                    horizontalLineTool.config.autoLineMode = 0
                    return horizontalLineTool
                }
                21 -> {
                    val verticalLineTool = DVerticalLineTool(_chartView, toolType)
                    verticalLineTool.pointCount = 1
                    verticalLineTool.copyOffsetY = 0.0f
                    // clipType is raised from the config default of 0 to 1 only here and for the
                    // cross line, code 17.
                    verticalLineTool.config.clipType = 1
                    return verticalLineTool
                }
                17 -> {
                    val crossLineTool = DCrossLineTool(_chartView, toolType)
                    crossLineTool.pointCount = 1
                    crossLineTool.config.clipType = 1
                    return crossLineTool
                }
                7 -> {
                    val nLevelsAutoTool = DNLevelsAutoTool(_chartView, toolType)
                    nLevelsAutoTool.pointCount = 2
                    nLevelsAutoTool.copyOffsetY = 0.0f
                    // Codes 7 and 8 build the same class and differ only in autoLineMode, 1 versus
                    // 2. These are the only branches that set isAutoLine to true.
                    nLevelsAutoTool.config.autoLineMode = 1
                    nLevelsAutoTool.config.isAutoLine = true
                    return nLevelsAutoTool
                }
                8 -> {
                    val nLevelsAutoTool2 = DNLevelsAutoTool(_chartView, toolType)
                    nLevelsAutoTool2.pointCount = 2
                    nLevelsAutoTool2.copyOffsetY = 0.0f
                    nLevelsAutoTool2.config.autoLineMode = 2
                    nLevelsAutoTool2.config.isAutoLine = true
                    return nLevelsAutoTool2
                }
                22 -> {
                    val rectangleTool = DRectangleTool(_chartView, toolType)
                    rectangleTool.pointCount = 2
                    rectangleTool.config.isAutoLine = false
                    return rectangleTool
                }
                23 -> {
                    val ellipseTool = DEllipseTool(_chartView, toolType)
                    ellipseTool.pointCount = 2
                    ellipseTool.config.isAutoLine = false
                    return ellipseTool
                }
                9 -> {
                    val regressionLineTool = DRegressionLineTool(_chartView, toolType)
                    regressionLineTool.pointCount = 2
                    regressionLineTool.copyOffsetY = 0.0f
                    return regressionLineTool
                }
                10 -> {
                    val regressionChannelTool = DRegressionChannelTool(_chartView, toolType)
                    regressionChannelTool.pointCount = 2
                    regressionChannelTool.copyOffsetY = 0.0f
                    return regressionChannelTool
                }
                6 -> {
                    val fibRetracementsTool = DFibRetracementsTool(_chartView, toolType)
                    fibRetracementsTool.pointCount = 2
                    // The companion's private arrays are assigned themselves, not copies. Writing
                    // an element through one tool's config therefore changes the values every
                    // later fib-retracement tool starts with.
                    fibRetracementsTool.config.rateValueFibAdj = defRateValueFibAdj
                    fibRetracementsTool.config.isUseRatioFibAdj = defIsUseRatioFibAdj
                    // These three values equal the config defaults already, so they only change
                    // anything if the tool's constructor altered them first.
                    fibRetracementsTool.config.isExtendLeft = false
                    fibRetracementsTool.config.isAutoLine3 = false
                    fibRetracementsTool.config.autoLineModeFib = 0
                    return fibRetracementsTool
                }
                3 -> {
                    val fibArcTool = DFibArcTool(_chartView, toolType)
                    fibArcTool.pointCount = 2
                    return fibArcTool
                }
                4 -> {
                    val fibFanTool = DFibFanTool(_chartView, toolType)
                    fibFanTool.pointCount = 2
                    // The fan tables are shared by reference in the same way, so every fib-fan
                    // tool created starts out pointing at the same two arrays.
                    fibFanTool.config.rateValueFibFan = defRateValueFibFan
                    fibFanTool.config.isUseRatioFibFan = defIsUseRatioFibFan
                    return fibFanTool
                }
                5 -> {
                    val fibLineTool = DFibLineTool(_chartView, toolType)
                    fibLineTool.pointCount = 1
                    fibLineTool.copyOffsetY = 0.0f
                    return fibLineTool
                }
                12 -> {
                    val cycleLineTool = DCycleLineTool(_chartView, toolType)
                    cycleLineTool.pointCount = 2
                    return cycleLineTool
                }
                13 -> {
                    val gannAngleTool = DGannAngleTool(_chartView, toolType)
                    gannAngleTool.pointCount = 3
                    // Code 13 is the only type given three points. isExtendLeft is set to false,
                    // the same as the config default.
                    gannAngleTool.config.isExtendLeft = false
                    return gannAngleTool
                }
                27 -> {
                    val textRectangleTool = DTextRectangleTool(_chartView, toolType)
                    textRectangleTool.pointCount = 1
                    return textRectangleTool
                }
                11 -> {
                    val supportResistantLineTool = DSupportResistantLineTool(_chartView, toolType)
                    supportResistantLineTool.pointCount = 2
                    return supportResistantLineTool
                }
                29 -> {
                    val priceRangeTool = DPriceRangeTool(_chartView, toolType)
                    priceRangeTool.pointCount = 2
                    return priceRangeTool
                }
                35 -> {
                    val centerLineOfCandleTool = DCenterLineOfCandleTool(_chartView, toolType)
                    centerLineOfCandleTool.pointCount = 1
                    centerLineOfCandleTool.copyOffsetY = 0.0f
                    // defaultDecimalPoint drops from the config default of 2 to 0 for this tool
                    // type only.
                    centerLineOfCandleTool.config.defaultDecimalPoint = 0
                    return centerLineOfCandleTool
                }
                else -> return null
            }
        }

        /**
         * These two tables are public, unlike the ones below, and hold 13 entries each. The 1s in
         * defIsUseRatio line up with the first four ratios, 0.0 through 0.5.
         */
        val defRateValue: Array<Double> = arrayOf(0.0, 0.236, 0.382, 0.5, 0.618, 1.0, 1.236, 1.382, 1.5, 1.618, 2.0, 2.618, 4.236)
        val defIsUseRatio: Array<Int> = arrayOf(1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        /**
         * Both FibAdj tables have 24 entries. Zero rates fill indexes 5 to 10 and 16 to 21, which
         * places 1.0 at index 11 and 2.0 at index 22. Only indexes 0 to 3 are flagged 1.
         */
        private val defRateValueFibAdj: Array<Double> = arrayOf(0.0, 0.236, 0.382, 0.5, 0.618, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.236, 1.382, 1.5, 1.618, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 2.618)
        private val defIsUseRatioFibAdj: Array<Int> = arrayOf(1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        /**
         * The fan tables hold 10 entries and start at 0.236 rather than 0.0. The flags switch on
         * indexes 0 to 3, that is 0.236, 0.382, 0.5 and 0.618, and the six trailing zero rates
         * stay off.
         */
        private val defRateValueFibFan: Array<Double> = arrayOf(0.236, 0.382, 0.5, 0.618, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        private val defIsUseRatioFibFan: Array<Int> = arrayOf(1, 1, 1, 1, 0, 0, 0, 0, 0, 0)
    }
}
