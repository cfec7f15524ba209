/*
 * A base graph view that holds the values to plot, the text formatting settings and the animation
 * progress. Settings are stored twice, in the attributes object and in mirrored view fields.
 * applyTagAttributes parses raw tag strings into attribute fields, storing -1 when a string cannot
 * be parsed, and applyAttributes copies only the non-negative ones into the fields. Setting values
 * calls drawGraph, which either animates animatedPercent from 0 to 1 or sets it to 1 at once, then
 * invalidates. The view's drawing code reads animatedPercent and getShapeRect.
 */
package com.obvatro.component.graph

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.DChart
import com.obvatro.component.DDiv
import com.obvatro.component.attributes.DGraphDivAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftCenterRight

/**
 * The view is built only with the application context, so the lint check for the standard view
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
open class DGraphDiv : DDiv(App.instance), DCommonCompProtocol {

    /**
     * Created lazily by attrs(), which narrows the parent's attribute type.
     */
    private var mAttributes: DGraphDivAttributes? = null

    var animationListener: DGraphAnimationProtocol? = null
    val graphPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Runs from 0 to 100; the update listener divides by 100, so a frame value of 50 becomes 0.5.
     */
    var valueAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 100f)
    /**
     * The fraction of the graph to draw: 0 when an animation starts, and 1 when drawing without
     * animation.
     */
    var animatedPercent: Float = 0f
    /**
     * NaN means no single value is set; clearDataD resets it to NaN.
     */
    var value: Double = Double.NaN
    var values: Array<Double> = arrayOf()
    /**
     * Holds the raw trimmed pieces of the last setValuesD input, so an entry "abc" stays "abc"
     * here while values holds 0.0.
     */
    var valueStrings: Array<String> = arrayOf()
    /**
     * The default is one empty string, not an empty array.
     */
    var texts: Array<String> = arrayOf("")
    var prefix: String = ""
    var suffix: String = ""
    var decimalPoint: Int = 0
    /**
     * 12 scaled by screen density, e.g. 24 px at density 2, until a style font size overrides it.
     */
    var fontSize: Float = resources.displayMetrics.density * 12f
    var fontColor: Int = defaultTextColor
    var textAlign: LeftCenterRight = LeftCenterRight.LEFT
    var animationTiming: AnimationTiming = defaultAnimationTiming
    var animationDuration: Long = defaultAnimationDuration

    /**
     * Both sizes wrap their content and the background is transparent. The density and font in
     * DGraphUtil are static state shared by every graph view.
     */
    init {
        attrs().width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        setBackgroundColor(0)
        graphPaint.style = Paint.Style.FILL
        DGraphUtil.displayDensity = DChart.getDisplayDensity(resources.displayMetrics)
        DGraphUtil.setFont("")
        // 애니메이션 진행률(0~100)을 0~1 비율로 바꿔 다시 그린다.
        valueAnimator.addUpdateListener { _animator ->
            animatedPercent = (_animator.animatedValue as Float) / 100f
            invalidate()
            animationListener?.onAnimationChanged(animatedPercent)
            // animatedFraction reaches 1 only on the last frame. Cancellation goes through
            // stopAnimation, which reports the end itself.
            if (_animator.animatedFraction >= 1f) animationListener?.onAnimationEnded()
        }
    }

    /**
     * Returns the same instance on every call after the first.
     */
    override fun attrs(): DGraphDivAttributes {
        if (mAttributes == null) {
            mAttributes = DGraphDivAttributes()
        }
        return mAttributes!!
    }

    /** 스타일과 속성 값을 읽어 폰트, 정렬, 색상, 애니메이션 설정에 반영한다. */
    override fun applyAttributes() {
        super.applyAttributes()
        // Inside this block, bare prefix, suffix and the numeric names refer to the attributes
        // object; this@DGraphDiv targets the view's own fields.
        with(attrs()) {
            style.fontWeightArray.normalStr?.let { DGraphUtil.setFont(it) }
            style.fontSizeD?.let { this@DGraphDiv.fontSize = DGraphUtil.getPixel(context, it) }
            style.textAlignD?.also { setTextAlignD(it) }
            style.colorArray.normal?.also { this@DGraphDiv.fontColor = it.toInt() }
            this@DGraphDiv.prefix = prefix
            this@DGraphDiv.suffix = suffix

            // A negative value means unset or unparsable, so the field keeps its previous value.
            // For example, a decimal point of "x" is stored as -1 and the field stays 0.
            if(decimalPoint >= 0)
                this@DGraphDiv.decimalPoint = decimalPoint
            if(animationTiming >= 0)
                // init falls back to EASE_IN_EASE_OUT for an unknown code such as 7.
                this@DGraphDiv.animationTiming = AnimationTiming.init(animationTiming)
            if(animationDuration >= 0)
                this@DGraphDiv.animationDuration = animationDuration
        }
    }


    /** 태그 전용 attribute 적용 */
    override fun applyTagAttributes() {
        super.applyTagAttributes()

        // Converts raw tag strings into typed attribute fields; the values reach the view fields
        // only when applyAttributes runs.
        attrs().let {
            it.prefixD?.also { prefixD -> it.prefix = prefixD }
            it.suffixD?.also { suffixD -> it.suffix = suffixD }
            it.decimalPointD?.also { decimalPointD -> it.decimalPoint = decimalPointD.toIntOrNull() ?: -1 }
            it.animationTimingD?.also { animationTimingD -> it.animationTiming = animationTimingD.toIntOrNull() ?: -1 }
            it.animationDurationD?.also { animationDurationD -> it.animationDuration = animationDurationD.toLongOrNull() ?: -1L }
        }
    }


    /** 그리기 전에 폰트 굵기를 적용한다. */
    override fun onDraw(_canvas: Canvas) {
        // DGraphUtil holds one font for all graph views, so each draw sets it again from this
        // view's weight, or to "" when no weight is set.
        attrs().apply {
            style.fontWeightArray.normalStr ?.let { DGraphUtil.setFont( it ) }
                ?: DGraphUtil.setFont( "" )
        }

        super.onDraw(_canvas)
    }

    /** 값 지우기 */
    open fun clearDataD() {
        value = Double.NaN
        values = arrayOf()
        drawGraph(false)
    }

    /** 값이 설정된 뒤 그래프를 그린다. */
    fun drawGraph(_animation: Boolean) {
        // Always cancels any running animation first, which also fires onAnimationEnded. With a
        // duration of 0, the full graph is shown at once.
        stopAnimation()
        if (_animation && animationDuration > 0) startAnimation()
        else {
            animatedPercent = 1f
            invalidate()
        }
    }


    /** draw를 수행할 수 있는 div 영역 반환 */
    val availableRect: RectF get() {
        // This is a new RectF on every access, inset by padding. For example, width 200 with
        // padding 10 gives left 10 and right 190.
        val res = RectF()
        res.left = paddingLeft.toFloat()
        res.top = paddingTop.toFloat()
        res.right = (width - paddingRight).toFloat()
        res.bottom = (height - paddingBottom).toFloat()
        return res
    }

    /** 그래프를 그릴 shape 영역을 구한다. */
    fun getShapeRect(): RectF {
        val rect = availableRect
        if (availableRect.width() > availableRect.height()) {
            val diff = (availableRect.width() - rect.height()) / 2
            rect.left += diff
            rect.right = rect.left + rect.height()
        } else if (availableRect.width() < availableRect.height()) {
            val diff = (availableRect.height() - rect.width()) / 2
            rect.top += diff
            rect.bottom = rect.top + rect.width()
        }
        return rect
    }

    /** 다시 그리기(지금과 동일하게 animation은 일어나지 않는다.) */
    fun redrawD() {
        drawGraph(false)
    }

    /**
     * Updates both the attribute and the field, so a later applyAttributes keeps the new value.
     */
    fun setAnimationDurationD(_duration: Int) {
        attrs().apply { animationDuration = _duration.toLong() }
        animationDuration = _duration.toLong()
    }

    fun setAnimationTimingD(_timing: Int) {
        attrs().apply { animationTiming = _timing }
        animationTiming = AnimationTiming.init(_timing)
    }

    fun setColorD(_color: String) {
        // The input is an RGBA string, converted to an ARGB int.
        fontColor = Util.convertRGBAStringToARGBInt(_color)
        attrs().apply { style.colorArray.normal = fontColor }
    }

    fun setDecimalPointD(_decimalPoint: Int) {
        attrs().apply { decimalPoint = _decimalPoint }
        decimalPoint = _decimalPoint
    }

    fun setFontSizeD(_size: String) {
        attrs().style.fontSizeD = _size
        fontSize = DGraphUtil.getPixel( context, _size )
    }

    fun setFontWeight(_weight: String) {
        attrs().style.apply { fontWeightArray.setNormal(_weight) }
        DGraphUtil.setFont( _weight )
    }

    fun setPrefixD(_prefix: String) {
        attrs().apply { prefix = _prefix }
        prefix = _prefix
    }

    /** Suffix 수정: DGraphDiv */
    fun setSuffixD(_suffix: String) {
        attrs().apply { suffix = _suffix }
        suffix = _suffix
    }

    /** 텍스트 정렬설정 */
    fun setTextAlignD(_align: String) {
        attrs().style.textAlignD = _align
        // If getType returns null, the previous alignment is kept, but the attribute string is
        // still stored.
        textAlign = LeftCenterRight.getType( _align, LeftCenterRight.LEFT ) ?: return
    }

    /** 텍스트들 셋팅 */
    fun setTextsD(_texts: String) {
        // For example, "a | b" becomes ["a", "b"], and an empty input gives [""].
        texts = _texts
            .split( "|" )
            .map { it.trim() }
            .toTypedArray()
    }

    /** 현재 퍼센트 값 셋팅 (설정시 애니메이션 없음) */
    open fun setValueD(_value: Float) {
        setValueD(_value, false)
    }

    /** 현재 퍼센트 값 셋팅 */
    open fun setValueD(_value: Float, _animation: Boolean) {
        value = _value.toDouble()
        drawGraph(_animation)
    }

    /** 현재 값들 셋팅(애니메이션 없음) */
    open fun setValuesD(_values: String) {
        setValuesD(_values, false)
    }

    /** 현재 값들 셋팅 */
    open fun setValuesD(_values: String, _animation: Boolean) {
        // For example, "10; x ;30" gives values [10.0, 0.0, 30.0] and valueStrings ["10", "x",
        // "30"], so both arrays have the same count.
        values = _values
            .split(";")
            .map { it.trim().toDoubleOrNull() ?: 0.0 }
            .toTypedArray()
        valueStrings = _values
            .split(";")
            .map { it.trim() }
            .toTypedArray()
        drawGraph(_animation)
    }

    /** valueAnimator 시작 */
    fun startAnimation() {
        // The interpolator is chosen from animationTiming at each start, so a timing change
        // applies at the next animation.
        animatedPercent = 0f
        valueAnimator.interpolator = when (animationTiming) {
            AnimationTiming.LINEAR -> LinearInterpolator()
            AnimationTiming.EASE_IN -> AccelerateInterpolator()
            AnimationTiming.EASE_OUT -> DecelerateInterpolator()
            AnimationTiming.EASE_IN_EASE_OUT -> AccelerateDecelerateInterpolator()
        }
        valueAnimator.duration = animationDuration
        valueAnimator.start()
        animationListener?.onAnimationStarted()
    }


    /** valueAnimator 중지 */
    fun stopAnimation() {
        // onAnimationEnded fires even when nothing was running, which happens on every drawGraph
        // call.
        valueAnimator.cancel()
        animationListener?.onAnimationEnded()
    }

    // Companion
    companion object {
        const val isDebug = false

        /**
         * Used when no valid duration attribute is given.
         */
        const val defaultAnimationDuration: Long = 1000 // -- ms

        val defaultGraphColor: Int = Color.parseColor("#666666")
        val defaultTextColor: Int = Color.parseColor("#000000")
        val defaultAnimationTiming: AnimationTiming = AnimationTiming.EASE_IN_EASE_OUT

        val defaultColors: Array<Int> = arrayOf(
            Color.parseColor("#ff0000"),
            Color.parseColor("#0000ff"),
            Color.parseColor("#666666")
        )

        const val progressBarWidth = 1.0f

        const val progressBarColor = Color.RED
    }

    // AnimationTiming
    enum class AnimationTiming(val value: Int) {
        LINEAR(0),
        EASE_IN(1),
        EASE_OUT(2),
        EASE_IN_EASE_OUT(3);

        companion object {
            /**
             * An unknown code returns the default timing.
             */
            fun init(rawValue: Int): AnimationTiming = values().firstOrNull { it.value == rawValue } ?: defaultAnimationTiming
        }
    }

}
