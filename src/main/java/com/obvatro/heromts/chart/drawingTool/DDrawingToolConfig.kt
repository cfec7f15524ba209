/*
 * Holds one drawing tool's settings as public mutable properties with starting values. The factory
 * overwrites a few of them right after it builds each tool. Nothing here checks ranges, array
 * lengths or colour strings.
 */
package com.obvatro.heromts.chart.drawingTool

open class DDrawingToolConfig {
    var lineColor: String = "#000000"
    var lineWidth: Float = 1.0f
    var fontColor: String = ""
    var fontSize: Float = 10.0f
    var textAlign: Int = 0
    var textVerticalAlign: Int = 0
    var isAutoLine: Boolean = false
    var isAutoLine2: Boolean = false
    var isAutoLine3: Boolean = false
    /**
     * autoLineMode starts at 1, unlike the other mode fields, so a branch that wants 0 has to set
     * it explicitly.
     */
    var autoLineMode: Int = 1
    var autoLineMode2: Int = 0
    var autoLineModeFib: Int = 0
    var autoLineMode3: Int = 0
    var autoLineModeEnd: Int = 0
    var rectRange: Int = 0
    var rectExt: Int = 0
    var defaultDecimalPoint: Int = 2
    var clipType: Int = 0
    var isShowVolume: Boolean = false
    var isShowHL: Boolean = false
    var isShowNumber: Boolean = true
    var isRate: Boolean = false
    var isExtendLeft: Boolean = false
    var isExtendRight: Boolean = false
    var isEndLine: Boolean = false
    var isAutoPopup: Boolean = false
    var lineStyle: Int = 0
    var isTouchable: Boolean = true
    var isFillPoly: Boolean = true
    var fillPolyColor: String = "#0000ff"
    /**
     * The arrays start empty and are replaced whole rather than resized. The factory gives the
     * trend line a two-entry datetimes array, and gives the Fibonacci tools shared arrays from its
     * companion.
     */
    var jumpIndexes: Array<Int> = emptyArray()
    var datetimes: Array<Double> = emptyArray()
    var values: Array<Double> = emptyArray()
    var rateValue: Array<Double> = emptyArray()
    var isUseRatio: Array<Int> = emptyArray()
    /**
     * Each rate array is followed by an Int array. The factory's defaults give both arrays of a
     * pair the same length: 24 for FibAdj and 10 for FibFan.
     */
    var rateValueFibAdj: Array<Double> = emptyArray()
    var isUseRatioFibAdj: Array<Int> = emptyArray()
    var rateValueFibFan: Array<Double> = emptyArray()
    var isUseRatioFibFan: Array<Int> = emptyArray()
    var isShowPriceInfo: Boolean = true
    var isShowDatetime: Boolean = true
    var text: String = ""
}
