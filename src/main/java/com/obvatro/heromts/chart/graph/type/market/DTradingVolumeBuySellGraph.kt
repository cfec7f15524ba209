/*
 * Draws two indicator series as filled vertical bars, each running from zero to its value inside
 * the block. makeMinMax pulls the range down to include zero before the vertical unit is rebuilt.
 * draw then paints series 0 and series 2 in turn with their configured colors, so the second is
 * painted over the first where they overlap. Each bar pass follows the chart view's visible
 * window, bar spacing and optional per-candle widths.
 */
package com.obvatro.heromts.chart.graph.type.market

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

/**
 * 매수/매도 시그널을 그리는 클래스
 */
class DTradingVolumeBuySellGraph(_chartView: DMTSChartView, _block: DBlock) : DMarketGraph(_chartView, _block) {
	override fun makeMinMax(){
		super.makeMinMax()
		// A positive minimum is lowered to 0 so bars rise from a zero baseline inside the block.
		// The vertical unit is rebuilt afterwards because the range changed.
		if(getMinValue() > 0) setMinValue(0.0)
		makeVertUnit()
	}

	override fun draw(_canvas: Canvas) {
		//indicator
		var indicatorBuy = getIndicatorData(0) ?: return
		var indicatorBuyRepeat = getIndicatorData(2) ?: return

		val buyColor = DChartUtil.hexStringToColorInt(getConfig().drawColors[1])
		val buyRepeatColor = DChartUtil.hexStringToColorInt(getConfig().drawColors[2])


		drawBar(_canvas, indicatorBuy, buyColor)
		drawBar(_canvas, indicatorBuyRepeat, buyRepeatColor)
	}

	private fun drawBar(canvas: Canvas, data: ArrayList<Double>, color: Int) {
		val block = this.getBlock() ?: return
		val rect = block.rect
		var firstX = getChartView().xpOrg


		val result = DChartUtil.getMaxMinVertUnit(this, block)
		val maxValue = result.first
		val vertUnit = result.third

		val max = getChartView().drawDataCount

		for(index in 0 until max) {

			val drawIndex = getChartView().drawDataIndex + index // real data array index

			// 전틱 데이터가 있는 케이스 대응
			if(drawIndex < 0) {
				firstX += getChartView().barSpace
				continue
			}

			// 최대 데이터를 넘어선 경우 브레이크
			if(drawIndex >= data.size) break

			var barSpace = getChartView().barSpace
			var barWidth = getChartView().barWidth

			if(getChartView().isShownCandleVolume && drawIndex < getChartView().barSpaceArray.size){
				// With candle volume shown, each bar takes its own space from the per-index array.
				// Its width is that space less one tail width on each side.
				barSpace = getChartView().getBarSpace(drawIndex)
				barWidth = barSpace - getChartView().tailWidth * 2
			}

			var value = data[drawIndex]
			if(!value.isNaN() && !value.isInfinite()) {
				if(getConfig().isLog) {
					value = DChartUtil.getLog(value)
				}

				val r_middle = maxValue - value
				// range : vertUnit
				var height = value * vertUnit
				height = if(value > 0) Math.max(height, DChartUtil.minimumLineWidth)
				else Math.min(height, -DChartUtil.minimumLineWidth)
				// 양수 값이 최소 선 두께 이하이면 반대 방향으로 최소 두께만큼 그림
				if(value > 0 && height <= DChartUtil.minimumLineWidth) height = -DChartUtil.minimumLineWidth

				// The top sits at the value's distance below maxValue and the height reaches down
				// to zero. With maxValue 100, value 40 and vertUnit 2, the top offset is 120 and
				// the bottom is 120 + 80 = 200, which is the zero line.
				val topOffset = r_middle * vertUnit

				val rectVertPos = if(getConfig().isReverse) {
					rect.top + block.paddingTop
				} else {
					topOffset + rect.top + block.paddingTop
				}

				// Centers the bar in its slot by splitting the leftover space evenly between both
				// sides.
				val left: Float = (firstX + (barSpace - barWidth) / 2).toFloat()
				val top: Float = rectVertPos.toFloat()
				val width: Float = barWidth.toFloat()
				val bottom: Float = top + height.toFloat()

				val rectF = RectF(left, top, left + width, bottom)

				getPaint().color = color
				getPaint().style = Paint.Style.FILL
				canvas.drawRect(rectF, getPaint())
			}

			firstX += barSpace
		}
	}
}
