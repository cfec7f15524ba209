package com.obvatro.heromts.chart.graph.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * Subclasses set the shape drawn from the indicator series named by dataName; this base draw()
 * does nothing.
 */
open class DDraw(_chartView: DMTSChartView, _block: DBlock, _graph: DGraph, _dataName: String) {

    /**
     * param definition
     */
    var block: DBlock? = _block
    var graph: DGraph? = _graph
    var chartView: DMTSChartView = _chartView
    var dataName: String = _dataName
    var isVisible: Boolean = true
    var colors = arrayListOf("#ffff00", "#ff0000", "#0000ff")
    var lineStyle: Int = 0
    var lineWidth: Float = 1F
    /**
     * These stay NaN until assigned, and any y computed from an unset range or vertUnit is NaN.
     * vertUnit is pixels per value unit.
     */
    var minValue: Double = Double.NaN
    var maxValue: Double = Double.NaN
    var vertUnit: Double = Double.NaN
    var shapeBounds: Array<RectF> = arrayOf()
    var expression: String = ""     //지표 수식
    var lineCompMethod: Int = 0
    var leadingSpanCount: Int = 0

    //Oscillator(오실레이터지표) 일때 변수
    var overboughtValue: Double = 100.0 //[Oscillator] 과매수 값
    var overboughtVisible: Boolean = false //[Oscillator] 과매수 가이드 라인 노출 여부
    var oversoldValue: Double = -100.0 //[Oscillator] 과매도 값
    var oversoldVisible: Boolean = false //[Oscillator] 과매도 가이드 라인 노출 여부

    //지표 draw 용
    var paint: Paint = Paint()  //그래프용 paint 객체

    init {
        // This runs inside the base constructor, before any subclass property initializer or init
        // block.
        applyDensity()
        paint.isAntiAlias = true
        paint.isDither = true
    }

    /**
     * 화면밀도 최적화 함수
     */
    open fun applyDensity() {
    }

    /**
     * 지표를 그리는 함수
     */
    open fun draw(_canvas: Canvas) {

    }

}
