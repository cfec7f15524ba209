/*
 * Renders one candlestick (body, wick and a horizontal base-price line) inside the view's padded
 * area from a single DCandleChartData record. Prices arrive through setPriceDataD and can be
 * updated tick by tick with setClosePriceD; the data and maxType setters call invalidate so onDraw
 * repaints. onDraw sizes the body, then picks a layout by maxType: 1 places every price on a fixed
 * highestPrice..lowestPrice scale, while any other value takes the scale from the candle's own
 * high, low and base price. Colors and maxType can also come from the attribute object, parsed in
 * applyTagAttributes and copied into fields in applyAttributes.
 */
package com.obvatro.component

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DCandleAttributes
import com.obvatro.component.common.DCandleChartData
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.graph.DGraphUtil
import kotlin.math.abs

class DCandle : DDiv(App.instance), DCommonCompProtocol {

    companion object {
        const val isDebug = false
        /**
         * Shared by every DCandle instance and overwritten by each constructor with half the
         * display density. It is the smallest thickness in pixels given to a body or base line, so
         * a doji or flat candle still shows a visible bar.
         */
        var minimumLineWidth = 1.0f
    }

    private var candleChartData: DCandleChartData? = null
    private val borderLineWidth: Float = resources.displayMetrics.density * 1
    /**
     * Wick width of 1.5 dp; the wick is centred horizontally inside the body.
     */
    private val candleTailWidth: Float =
        resources.displayMetrics.density * 1.5f
    /**
     * Recomputed at the start of every onDraw as 70% of the view width, capped at candleMaxWidth;
     * e.g. a width of 100 px at density 2 gives 70, which is capped to 40.
     */
    private var candleWidth: Float = 0.0f
    private val candleMaxWidth: Float = resources.displayMetrics.density * 20
    /**
     * Base line thickness. It starts at 2 dp, but updateBaselineHeight replaces it with 1 dp or
     * 0.5 dp once maxType is applied. onDraw also subtracts it from the drawable height.
     */
    private var baselineHeight = resources.displayMetrics.density * 2
    /**
     * Default colors. applyAttributes and setColorsD replace all four only when exactly four
     * colors are given, in the order up, down, even, baseline.
     */
    private var upColor = Color.rgb(227, 45, 115)
    private var downColor = Color.rgb(45, 91, 224)
    private var evenColor = Color.rgb(0, 0, 0)
    private var baselineColor = Color.rgb(128, 128, 128)
    /**
     * Layout selector read in onDraw: 1 uses the highestPrice/lowestPrice scale, and any other
     * value uses the candle's own price range.
     */
    private var maxType = 0
    private val paint = Paint()
    private var mAttributes: DCandleAttributes? = null


    override var themeType: THEME_TYPE = THEME_TYPE.DEFAULT
        get() = field


    /**
     * Creates the attribute object lazily on first use and returns the same instance afterwards,
     * so tag parsing and applyAttributes work on one shared object.
     */
    override fun attrs(): DCandleAttributes {
        if (mAttributes == null) mAttributes = DCandleAttributes()
        return mAttributes!!
    }


    /**
     * Both dimensions default to WRAP, and the background is made transparent so only the candle
     * and base line are painted.
     */
    init {
        attrs().width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")

        this.setBackgroundColor(Color.TRANSPARENT)
        // Because this assigns the companion field, the most recently constructed candle sets the
        // minimum line width for all instances.
        minimumLineWidth = (0.5 * DGraphUtil.displayDensity).toFloat()
    }

    private fun drawBorder(canvas: Canvas) {
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
        paint.strokeWidth = borderLineWidth

        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        canvas.drawRect(RectF(left, top, right, bottom), paint)
    }

    /**
     * Used when maxType is not 1. Body and wick get the same fill color. The body is centred in
     * the content width, e.g. paddingLeft 0, w 100 and candleWidth 40 give startX 30, and the wick
     * is centred within the body.
     */
    private fun drawCandle(canvas: Canvas, candleChartData: DCandleChartData, w: Float, h: Float) {
        paint.style = Paint.Style.FILL
        paint.color = getCandleColor(candleChartData)

        val startX = paddingLeft.toFloat() + (w - candleWidth) / 2
        getCandleBodyRect(candleChartData, startX, h)?.let { canvas.drawRect(it, paint) }
        getCandleHeadTailRect(
            candleChartData,
            startX + (candleWidth - candleTailWidth) / 2,
            h
        )?.let { canvas.drawRect(it, paint) }
    }

    /**
     * Computes the wick span on the per-candle scale, starting at paddingTop plus half the base
     * line. If the base price is below the low, the scale runs from high (top) to base (bottom),
     * so the wick covers the top (high-low)/(high-base) of h; e.g. base 90, low 100 and high 110
     * give the upper half. If the base is above the high, the wick is pushed to the bottom of a
     * base..low scale. A flat candle yields null; otherwise the wick spans the full height h.
     */
    private fun getCandleHeadTailRect(
        candleChartData: DCandleChartData,
        startX: Float,
        h: Float
    ): RectF? {
        var startY = paddingTop.toFloat() + baselineHeight / 2
        var endY = 0f

        if (candleChartData.basePrice < candleChartData.lowPrice) {
            //기준선이 최저가격 보다 작은 경우
            endY =
                startY + (candleChartData.highPrice - candleChartData.lowPrice) / (candleChartData.highPrice - candleChartData.basePrice) * h
        } else if (candleChartData.basePrice > candleChartData.highPrice) {
            //기준선이 최고가격 보다 큰 경우
            startY += h - (candleChartData.highPrice - candleChartData.lowPrice) / (candleChartData.basePrice - candleChartData.lowPrice) * h
            endY =
                startY + (candleChartData.highPrice - candleChartData.lowPrice) / (candleChartData.basePrice - candleChartData.lowPrice) * h
        } else if (candleChartData.highPrice == candleChartData.lowPrice) {
            //가로선
            endY = startY
        } else if (candleChartData.highPrice != candleChartData.lowPrice) {
            // endY is still 0 here, so this sets it to startY + h.
            endY += startY + h
        }

        // This is also true when h is 0, so nothing is drawn for an empty area.
        if (startY == endY)
            return null

        return RectF(startX, startY, startX + candleTailWidth, endY)
    }

    /**
     * Base line on the per-candle scale. For a flat candle it sits at the vertical middle; when
     * the base is above the high it stays at the top; when it is below the low it goes to the
     * bottom; otherwise it is interpolated. For example, low 100, high 110, base 105 and h 100 put
     * it 50 px below paddingTop. The rectangle's top edge is at startY, and its thickness is at
     * least minimumLineWidth.
     */
    private fun drawCandleBaseLine(
        canvas: Canvas,
        candleChartData: DCandleChartData,
        w: Float,
        h: Float
    ) {
        var startY = paddingTop.toFloat()
        var height = h
        if (candleChartData.highPrice == candleChartData.lowPrice) {
            height = h / 2
            startY += h / 2
        } else if (candleChartData.basePrice > candleChartData.highPrice) {
            //기준선이 최고가격 보다 큰 경우
        } else if (candleChartData.basePrice < candleChartData.lowPrice
            || candleChartData.highPrice == candleChartData.lowPrice
        )
            startY += height
        else
            startY += height - (candleChartData.basePrice - candleChartData.lowPrice) / (candleChartData.highPrice - candleChartData.lowPrice) * height

        paint.color = baselineColor
        paint.style = Paint.Style.FILL
        val hRet = if (baselineHeight < minimumLineWidth) minimumLineWidth
                else baselineHeight

        canvas.drawRect(
            RectF(
                paddingLeft.toFloat(),
                startY,
                paddingLeft.toFloat() + w,
                startY + hRet
            ), paint
        )
    }

    /**
     * Computes the body rectangle on the per-candle scale. The top edge is the close for a rising
     * candle and the open otherwise, measured on the same three scales as the wick: high..base
     * when the base is below the low, base..low when it is above the high, and high..low
     * otherwise. height starts at 2 dp and is kept as a fallback bar when the body has zero
     * height; in that case the top is raised by half of it so the bar is centred on the price.
     */
    private fun getCandleBodyRect(candleChartData: DCandleChartData, startX: Float, h: Float): RectF? {
        var finalStartX = startX
        var finalStartY = paddingTop + baselineHeight / 2
        val finalEndX = finalStartX + candleWidth

        var height = resources.displayMetrics.density * 2
        var finalEndY: Float

        // When open, low and high are all zero, the body has zero height at h/2, and the
        // minimum-thickness step below widens it to a minimumLineWidth bar.
        if (candleChartData.openPrice == 0f && candleChartData.lowPrice == 0f && candleChartData.highPrice == 0f) {
            finalStartY = h / 2
            finalEndY = finalStartY
            height = 0f
        } else if (candleChartData.closePrice > candleChartData.openPrice) {
            //양봉의 경우 (상승)
            if (candleChartData.basePrice < candleChartData.lowPrice) {
                //기준선이 최저가격 보다 작은 경우
                finalStartY += h - (candleChartData.closePrice - candleChartData.basePrice) / (candleChartData.highPrice - candleChartData.basePrice) * h
                val bodyHeight =
                    (candleChartData.closePrice - candleChartData.openPrice) / (candleChartData.highPrice - candleChartData.basePrice) * h
                if (bodyHeight == 0f) {
                    finalStartY -= height / 2
                } else {
                    height = bodyHeight
                }
            } else if (candleChartData.basePrice > candleChartData.highPrice) {
                //기준선이 최고가격 보다 큰 경우
                finalStartY += (candleChartData.basePrice - candleChartData.closePrice) / (candleChartData.basePrice - candleChartData.lowPrice) * h
                val bodyHeight =
                    (candleChartData.closePrice - candleChartData.openPrice) / (candleChartData.basePrice - candleChartData.lowPrice) * h
                if (bodyHeight == 0f) {
                    finalStartY -= height / 2
                } else {
                    height = bodyHeight
                }
            } else if (candleChartData.highPrice != candleChartData.lowPrice) {
                //정상 케이스
                finalStartY += h - (candleChartData.closePrice - candleChartData.lowPrice) / (candleChartData.highPrice - candleChartData.lowPrice) * h
                // Rising example: low 100, high 110, open 102, close 108 and h 100 give a top
                // offset of 100 - 80 = 20 and a body height of 60, so the body spans 20..80 below
                // the starting top.
                val bodyHeight =
                    (candleChartData.closePrice - candleChartData.openPrice) / (candleChartData.highPrice - candleChartData.lowPrice) * h
                if (bodyHeight == 0f) {
                    finalStartY -= height / 2
                } else {
                    height = bodyHeight
                }
            } else {
                //최고, 최저가가 같은 경우 (그어지는 가로선)
                height = h / 2
            }
            // For a rising candle with high == low, height was set to h/2 without moving the top,
            // so the bar covers the upper half.
            finalEndY = finalStartY + height

        } else {
            //음봉의 경우 (하락) 또는 시작가와 마감가가 같은 경우
            if (candleChartData.basePrice < candleChartData.lowPrice) {
                //기준선이 최저가격 보다 작은 경우
                finalStartY += h - (candleChartData.openPrice - candleChartData.basePrice) / (candleChartData.highPrice - candleChartData.basePrice) * h
                val bodyHeight =
                    (candleChartData.openPrice - candleChartData.closePrice) / (candleChartData.highPrice - candleChartData.basePrice) * h
                if (bodyHeight != 0f) {
                    height = bodyHeight
                } else {
                    finalStartY -= height / 2
                }
                // Here the body height is truncated to whole pixels, e.g. 12.7 becomes 12, unlike
                // in the rising and normal falling branches.
                finalEndY = finalStartY + height.toInt()

            } else if (candleChartData.basePrice > candleChartData.highPrice) {
                //기준선이 최고가격 보다 큰 경우
                finalStartY += (candleChartData.basePrice - candleChartData.openPrice) / (candleChartData.basePrice - candleChartData.lowPrice) * h
                val bodyHeight =
                    (candleChartData.openPrice - candleChartData.closePrice) / (candleChartData.basePrice - candleChartData.lowPrice) * h
                if (bodyHeight != 0f) {
                    height = bodyHeight
                } else {
                    finalStartY -= height / 2
                }
                finalEndY = finalStartY + height.toInt()
            } else if (candleChartData.highPrice == candleChartData.lowPrice) {
                //최고, 최저가가 같은 경우 (그어지는 가로선)
                if (candleChartData.highPrice == candleChartData.lowPrice) {
                    // A flat falling or unchanged candle gets zero height at h/2 below the top,
                    // which is later widened to minimumLineWidth.
                    finalStartY += h / 2
                    finalEndY = finalStartY
                    height = 0f
                } else {
                    height = h / 2
                    finalStartY += height
                    finalEndY = finalStartY + height
                }
            } else {
                //정상 케이스
                finalStartY += h - (candleChartData.openPrice - candleChartData.lowPrice) / (candleChartData.highPrice - candleChartData.lowPrice) * h
                // Falling example: low 100, high 110, open 108, close 103 and h 100 give a top
                // offset of 20 and a body height of 50, spanning 20..70.
                val bodyHeight =
                    (candleChartData.openPrice - candleChartData.closePrice) / (candleChartData.highPrice - candleChartData.lowPrice) * h
                if (bodyHeight == 0f) {
                    finalStartY -= height / 2
                } else {
                    height = bodyHeight
                }
                finalEndY = finalStartY + height
            }

        }

        //최소 높이이보다 작으면
        //상하로 minimumLineWidth/2 px만큼 확장한다
        if (height < minimumLineWidth) {
            // Widens symmetrically so the thin bar stays centred on its price; e.g. a
            // minimumLineWidth of 1.5 adds 0.75 above and 0.75 below.
            finalStartY -= (minimumLineWidth / 2)
            finalEndY += (minimumLineWidth / 2)
            height = minimumLineWidth
        }

        // Reached only when height is still 0 after widening, that is, when minimumLineWidth is
        // not positive.
        if (height == 0f)
            return null

        return RectF(finalStartX , finalStartY, finalEndX, finalEndY)
    }


    /**
     * Rising when close > open and falling when close < open. When they are equal, the close is
     * compared with the base price: e.g. open = close = 100 with base 98 gives upColor, and all
     * three equal gives evenColor.
     */
    private fun getCandleColor(candleChartData: DCandleChartData): Int {
        return if (candleChartData.closePrice > candleChartData.openPrice) upColor        //양봉: 시작가보다 마감가가 큰 경우
        else if (candleChartData.closePrice < candleChartData.openPrice) downColor    //음봉: 시작가보다 마감가가 작은 경우
        else if (candleChartData.closePrice < candleChartData.basePrice) downColor    //시작가와 마감가가 같은 경우 기준선 대비 상승, 하락 여부에 따라 색 결정
        else if (candleChartData.closePrice > candleChartData.basePrice) upColor
        else evenColor
    }
    //==========================================================================================
    //DCommonComponent Protocol
    //==========================================================================================
    override fun applyAttributes() {
        // Copies maxType from the attributes and refreshes the base line thickness derived from
        // it. Values parsed by applyTagAttributes reach the fields only through this method.
        super.applyAttributes()

        val attrs = attrs()

        maxType = attrs.maxType

        updateBaselineHeight()

        if (attrs.colors.size == 4) {
            upColor = attrs.colors[0]
            downColor = attrs.colors[1]
            evenColor = attrs.colors[2]
            baselineColor = attrs.colors[3]
        }

    }

    /**
     * Converts the string attributes into typed ones. maxTypeD becomes an Int, falling back to 0
     * when it cannot be parsed, and colorsD is split on '|' with each part converted by
     * Util.convertRGBAStringToARGBInt.
     */
    override fun applyTagAttributes() {
        super.applyTagAttributes()

        val attrs = attrs()

        if (attrs.maxTypeD != null)
            attrs.maxType = attrs.maxTypeD!!.toIntOrNull() ?: 0

        if(attrs.colorsD != null)
            attrs.colors = attrs.colorsD!!.split("|").map{ Util.convertRGBAStringToARGBInt(it) }.toTypedArray()

    }
    //==========================================================================================

    //==========================================================================================
    //Utils
    //==========================================================================================
    private fun getVertUnit(max: Float, min: Float, h: Float): Float {
        // Pixels per price unit for the fixed scale. onDraw passes h with the base line already
        // subtracted, so adding baselineHeight spans the full content height; e.g. 100 px of
        // content over a range of 20 gives 5. An infinite max or a zero range gives 0, which
        // collapses every price to the top.
        return if (max.isInfinite() || (max - min) == 0f)
            0f
        else
            (baselineHeight + h) / (max - min)
    }

    /**
     * Uses 1 dp for maxType 0 and 0.5 dp for any other value.
     */
    private fun updateBaselineHeight() {
        baselineHeight =
            if (maxType == 0) resources.displayMetrics.density * 1
            else resources.displayMetrics.density * 0.5f
    }
    //==========================================================================================


    //==========================================================================================
    //DCandle Functions
    //==========================================================================================
    fun setPriceDataD(
        openPrice: Float,
        highPrice: Float,
        lowPrice: Float,
        closePrice: Float,
        basePrice: Float,
        highestPrice: Float,
        lowestPrice: Float
    ) {
        // A zero lowestPrice clears the data, so onDraw draws nothing. The arguments are passed in
        // the constructor's order: base, highest, lowest, open, high, low, close.
        candleChartData = if (lowestPrice == 0f) null
        else DCandleChartData(
            basePrice,
            highestPrice,
            lowestPrice,
            openPrice,
            highPrice,
            lowPrice,
            closePrice
        )

        invalidate()
    }

    /**
     * Does nothing when there is no data; otherwise resets the record through clearCandleData and
     * repaints.
     */
    fun clearCandleD() {
        if (candleChartData == null) return
        candleChartData?.clearCandleData()
        invalidate()
    }

    /**
     * Changes only the field, not attrs().maxType, so a later applyAttributes call replaces it
     * with the attribute value.
     */
    fun setMaxTypeD(maxType: Int) {
        this.maxType = maxType
        updateBaselineHeight()
        invalidate()
    }

    /**
     * Leaves evenColor unchanged and does not call invalidate, so the new colors appear at the
     * next redraw.
     */
    fun setCandleColorD(_upColor: String, _downColor: String, _baselineColor: String) {
        upColor = Util.convertRGBAStringToARGBInt(_upColor)
        downColor = Util.convertRGBAStringToARGBInt(_downColor)
        baselineColor = Util.convertRGBAStringToARGBInt(_baselineColor)
    }

    /**
     * Live tick update: sets the close and stretches high or low to include it. If the candle then
     * falls outside highestPrice..lowestPrice, the range is rebuilt symmetrically around the base
     * using the larger deviation. For example, base 100, high 112, low 95 and highest 110 give max
     * 12, so the range becomes 88..112 and the base stays centred on the fixed scale.
     */
    fun setClosePriceD(closePrice: Float) {
        if (candleChartData == null) return
        candleChartData!!.closePrice = closePrice
        if (closePrice > candleChartData!!.highPrice) candleChartData!!.highPrice = closePrice
        if (closePrice < candleChartData!!.lowPrice) candleChartData!!.lowPrice = closePrice

        // 최대, 최소 가격이 변경될 경우 대칭하도록 변경
        if (candleChartData!!.highestPrice < candleChartData!!.highPrice || candleChartData!!.lowestPrice > candleChartData!!.lowPrice) {
            val max = if (candleChartData!!.highPrice - candleChartData!!.basePrice
                > candleChartData!!.basePrice  - candleChartData!!.lowPrice
            ) candleChartData!!.highPrice - candleChartData!!.basePrice
            else candleChartData!!.basePrice - candleChartData!!.lowPrice
            candleChartData!!.highestPrice = candleChartData!!.basePrice + max
            candleChartData!!.lowestPrice = candleChartData!!.basePrice - max
        }

        invalidate()
    }

    /**
     * Stores the raw string and its parsed colors in the attributes, and applies them at once when
     * there are exactly four. No redraw is requested.
     */
    fun setColorsD(_colors: String){
        with(attrs()){
            colorsD = _colors
            colors = _colors.split("|").map{
                Util.convertRGBAStringToARGBInt(it)
            }.toTypedArray()

            if (colors.size == 4) {
                upColor = colors[0]
                downColor = colors[1]
                evenColor = colors[2]
                baselineColor = colors[3]
            }
        }
    }
    //==========================================================================================

    //==========================================================================================
    //default Overrides
    //==========================================================================================
    override fun onDraw(_canvas: Canvas) {
        // candleWidth must be set before the early returns below. Nothing is drawn without data or
        // when basePrice is not positive; the negated comparison also rejects NaN.
        super.onDraw(_canvas)

        val w = width.toFloat()
        val h = height.toFloat()

        candleWidth = w * 0.7f
        if (candleWidth > candleMaxWidth)
            candleWidth = candleMaxWidth

        val chartData = candleChartData ?: return
        if (!(chartData.basePrice > 0)) return

        val calW: Float = w - paddingLeft - paddingRight
        val calH: Float = h - paddingTop - paddingBottom - baselineHeight

        // With maxType 1 the base line is drawn first so the candle covers it; the other layout
        // draws the line over the candle.
        if (maxType == 1) {
            drawCandleBaseLineWithMinMax(
                _canvas,
                chartData,
                calW,
                calH,
                chartData.lowestPrice,
                chartData.highestPrice
            )
            drawCandleWithMinMax(_canvas, chartData, calW, calH, chartData.lowestPrice, chartData.highestPrice)
        } else {
            drawCandle(_canvas, chartData, calW, calH)
            drawCandleBaseLine(_canvas, chartData, calW, calH)
        }
    }

    /**
     * Base line for the fixed scale. It sits at the middle for a zero range, at the top when the
     * base is above highestPrice, at the bottom when it is below lowestPrice, and otherwise
     * (highest - base) * vertUnit below paddingTop. For example, highest 110, lowest 90, base 100
     * and 100 px of content give 50. Unlike the per-candle line, this one is centred on startY.
     */
    private fun drawCandleBaseLineWithMinMax(
        canvas: Canvas,
        candleChartData: DCandleChartData,
        calW: Float,
        calH: Float,
        lowestPrice: Float,
        highestPrice: Float
    ) {
        var startY = paddingTop.toFloat()
        var height = calH

        if (highestPrice == lowestPrice) {
            height = calH / 2
            startY += height
        } else if (candleChartData.basePrice > highestPrice) {
            //기준선이 최고가격 보다 큰 경우
        } else if (candleChartData.basePrice < lowestPrice || highestPrice == lowestPrice)
            startY += height
        else {
            val vertUnit: Float = getVertUnit(highestPrice, lowestPrice, height)
            startY += (highestPrice - candleChartData.basePrice) * vertUnit
        }

        paint.color = baselineColor
        paint.style = Paint.Style.FILL
        val hRet = if (baselineHeight < minimumLineWidth) minimumLineWidth
        else baselineHeight

        val startX = paddingLeft.toFloat()

        canvas.drawRect(
            RectF(
                startX,
                startY - hRet / 2,
                startX + calW,
                startY + hRet / 2
            ), paint
        )
    }

    /**
     * Draws body and wick on the fixed highest..lowest scale, where y = (highestPrice - price) *
     * vertUnit below paddingTop. A record whose open, low and high are all 0 is skipped.
     */
    private fun drawCandleWithMinMax(
        canvas: Canvas,
        candleChartData: DCandleChartData,
        w: Float,
        h: Float,
        lowestPrice: Float,
        highestPrice: Float
    ) {
        if (candleChartData.openPrice == 0f && candleChartData.lowPrice == 0f && candleChartData.highPrice == 0f)
            return

        var finalStartX: Float
        var finalEndX: Float

        val vertUnit = getVertUnit(highestPrice, lowestPrice, h)
        // A zero, NaN or infinite open, high or low falls back to the close, so a record holding
        // only a close still draws as a thin bar. A NaN or infinite close stops drawing.
        val openPrice = if (candleChartData.openPrice == 0.0f ||
            candleChartData.openPrice.isNaN() ||
            candleChartData.openPrice.isInfinite()
        ) candleChartData.closePrice else candleChartData.openPrice

        val highPrice = if (candleChartData.highPrice == 0.0f ||
            candleChartData.highPrice.isNaN() ||
            candleChartData.highPrice.isInfinite()
        ) candleChartData.closePrice else candleChartData.highPrice

        val lowPrice = if (candleChartData.lowPrice == 0.0f ||
            candleChartData.lowPrice.isNaN() ||
            candleChartData.lowPrice.isInfinite()
        ) candleChartData.closePrice else candleChartData.lowPrice

        val closePrice = candleChartData.closePrice

        if (closePrice.isNaN() || closePrice.isInfinite()) return

        val max = if (closePrice > openPrice) closePrice else openPrice
        val min = if (closePrice < openPrice) closePrice else openPrice

        finalStartX = paddingLeft.toFloat() + (w - candleWidth) / 2
        finalEndX = finalStartX + candleWidth

        val uniX = (candleWidth - candleTailWidth) / 2
        val tailSX = finalStartX + uniX
        val tailEX = tailSX + candleTailWidth
        // Example: highestPrice 110, vertUnit 5, open 104, close 102, high 106 and low 100 give a
        // body from 30 to 40 and a wick from 20 to 50.
        val candY = (highestPrice - highPrice) * vertUnit
        var finalSY = (highestPrice - max) * vertUnit
        var finalEY = (highestPrice - min) * vertUnit
        val eY = (highestPrice - lowPrice) * vertUnit

        //최소 높이이보다 작으면
        //상하로 minimumLineWidth/2 px만큼 확장한다
        if (finalSY == finalEY || (abs(finalSY - finalEY) < minimumLineWidth)) {
            // A body thinner than minimumLineWidth is restarted half a line above its top and
            // given exactly minimumLineWidth, so a doji stays visible.
            finalSY -= (minimumLineWidth / 2)
            finalEY = finalSY + minimumLineWidth
        }

        val button = paddingTop.toFloat()

        paint.style = Paint.Style.FILL
        paint.color = getCandleColor(candleChartData)
        canvas.drawRect(
            RectF(finalStartX, button + finalSY, finalEndX, button + finalEY),
            paint
        )
        // The wick is drawn after the body in the same color, inside the centred tail strip.
        canvas.drawRect(RectF(tailSX, button + candY, tailEX, button + eY), paint)
    }
    //==========================================================================================
}
