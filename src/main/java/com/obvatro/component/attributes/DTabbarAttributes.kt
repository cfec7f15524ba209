/*
 * Holds the settings of a tab bar component, most of them kept twice: a nullable text field ending
 * in D that records the raw value read from JSON, and a typed field with a default. setAttributes
 * first lets the base class read the object, then walks every key and stores its text in the
 * matching D field. Only firstTabPadding and lastTabPadding are parsed to DValue on the spot.
 * copyTo moves the typed fields, but not the D strings, to another instance after the base class
 * copies its own part.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.TopBottom
import org.json.JSONObject

/**
 * Extends DBaseAttributes; both constructors only forward to the base class.
 */
class DTabbarAttributes : DBaseAttributes{
    /**
     * Raw text from the "count" key. No method in this class writes count except copyTo, so it
     * stays 0 unless it is assigned elsewhere.
     */
    var countD:String? = null
    var count = 0

    // 화면에 보여줄 탭의 개수 설정
    var screenShowCountD:String? = null
    var screenShowCount = 0

    // 데이터 길이에 따른 자동 간격 동적 변환 여부
    var screenAutoSizeD:String? = null
    /**
     * Defaults to true, like clickAlways; every other boolean flag in this class defaults to
     * false.
     */
    var screenAutoSize = true

    // 선택된 아이템 위치 지정, 0부터 시작
    var selectedItemIndexD:String? = null
    /**
     * Raw text for the selected index; the typed selectedItemIndex keeps 0, the first tab, until
     * it is assigned.
     */
    var selectedItemIndex = 0

    // 선택 시 동일 index 클릭 가능 여부
    var clickAlwaysD:String? = null
    var clickAlways = true

    // 좌,우 뽀래기 터치로 swipe 가능 여부
    var swipeEnableD:String? = null
    var swipeEnable = false

    // 하단 Divider 또는 Line 위치 (상. 하)
    var divPositionD:String? = null
    /**
     * Defaults to BOTTOM until a typed value is assigned; divPositionD only keeps the text.
     */
    var divPosition = TopBottom.BOTTOM

    // 화살표 왼쪽 이미지 URL
    var arrowLeftImageD:String? = null
    var arrowLeftImage = ""

    /// 화살표 오른쪽 이미지 URL
    var arrowRightImageD:String? = null
    var arrowRightImage = ""

    /// 화살표 이미지 너비
    var arrowImageWidthD:String? = null
    /**
     * Each DValue field starts from its own call to DValue.initValue().
     */
    var arrowImageWidth = DValue.initValue()

    /// 화살표 이미지 세로
    var arrowImageHeightD:String? = null
    var arrowImageHeight = DValue.initValue()

    /// 화살표와 탭간 간격
    var arrowImageMarginD:String? = null
    var arrowImageMargin = DValue.initValue()

    /// 탭간 구분선 이미지 URL
    var lineImageD:String? = null
    var lineImage = ""

    /// 탭간 구분선 이미지 너비
    var lineImageWidthD:String? = null
    var lineImageWidth = DValue.initValue()

    /// 탭간 구분선 이미지 세로
    var lineImageHeightD:String? = null
    var lineImageHeight = DValue.initValue()

    /// 첫번째 요소의 왼쪽 패딩
    var firstTabPadding = DValue.initValue()

    /// 마지막 요소의 오른쪽 패딩
    var lastTabPadding = DValue.initValue()

    /// 무한 스크롤 사용 여부
    var infiniteScrollD:String? = null
    var infiniteScroll = false

    /// 스크롤 시 애니메이션 사용 여부
    var useScrollAnimationD:String? = null
    var useScrollAnimation = false

    /// 스크롤 애니메이션 시간
    var scrollAnimationDurationD:String? = null
    /**
     * Plain Int with no unit stated in this class; 0 until it is assigned.
     */
    var scrollAnimationDuration = 0

    /// 스크롤 애니메이션 시작 지연
    var scrollAnimationStartDelayD:String? = null
    var scrollAnimationStartDelay = 0

    /// 페이지 별 이동 여부
    var isPaggingD:String? = null
    var isPagging = false

    /// 각 아이템의 너비 동적 변환 여부
    var dynamicWidthD:String? = null
    var dynamicWidth = false

    // 모든 TABBAR의 확장기능을 막는 기능
    var disableExtraD:String? = null
    var disableExtra = false
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // UI 기능
    
    /// 탭간 패딩
    var tabPaddingD:String? = null
    var tabPadding = DValue.initValue()

    /// 탭간 왼쪽 패딩
    var tabLeftPaddingD:String? = null
    var tabLeftPadding = DValue.initValue()

    /// 탭간 오른쪽 패딩
    var tabRightPaddingD:String? = null
    var tabRightPadding = DValue.initValue()

    /// 전체 컨텐츠 패딩
    var contentsPaddingD:String? = null
    var contentsPadding = DValue.initValue()

    /// 하단 경계선 너비
    var lineWidthD:String? = null
    var lineWidth = DValue.initValue()

    /// 하단 경계선 색상
    var lineColorD:String? = null
    /**
     * Empty string until it is assigned; lineColorD only keeps the JSON text.
     */
    var lineColor = ""

    // 강제 호출 기능
    var forceRefreshD:String? = null
    var forceRefresh = false

    constructor() : super()

    constructor(_comp:DCommonCompProtocol) : super(_comp)

    /**
     * Base fields are copied first. When _dest is not a DTabbarAttributes, only that base part is
     * copied and no tab bar field is touched. The D text fields are never copied, so the
     * destination keeps whatever raw values it already had.
     */
    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if(_dest is DTabbarAttributes) {
            val atr:DTabbarAttributes = _dest
            atr.count = this.count
            atr.screenShowCount = this.screenShowCount
            atr.screenAutoSize = this.screenAutoSize
            atr.selectedItemIndex = this.selectedItemIndex
            atr.clickAlways = this.clickAlways
            atr.swipeEnable = this.swipeEnable
            atr.divPosition = this.divPosition
            atr.arrowLeftImage = arrowLeftImage
            atr.arrowRightImage = arrowRightImage
            // The arrow and line image sizes go into new DValue instances built from the source.
            // The paddings and line width further down are assigned as they are, so the source and
            // destination hold the same DValue object for those.
            atr.arrowImageWidth = DValue(arrowImageWidth)
            atr.arrowImageHeight = DValue(arrowImageHeight)
            atr.arrowImageMargin = DValue(arrowImageMargin)
            atr.lineImage = lineImage
            atr.lineImageWidth = DValue(lineImageWidth)
            atr.lineImageHeight = DValue(lineImageHeight)
            // Same DValue object as the source, not a new one, so changing it in place affects
            // both instances.
            atr.firstTabPadding = this.firstTabPadding
            atr.lastTabPadding = this.lastTabPadding
            atr.infiniteScroll = this.infiniteScroll
            atr.useScrollAnimation = this.useScrollAnimation
            atr.scrollAnimationDuration = this.scrollAnimationDuration
            atr.scrollAnimationStartDelay = this.scrollAnimationStartDelay
            atr.isPagging = this.isPagging
            atr.dynamicWidth = this.dynamicWidth
            atr.tabPadding = this.tabPadding
            atr.tabLeftPadding = this.tabLeftPadding
            atr.tabRightPadding = this.tabRightPadding
            atr.contentsPadding = this.contentsPadding
            atr.lineWidth = this.lineWidth
            atr.lineColor = this.lineColor

            atr.forceRefresh = this.forceRefresh
            atr.disableExtra = this.disableExtra
        }
    }

    /**
     * Reads a JSON object of tab bar settings. The base class is given the whole object first, so
     * any key it handles is also seen by this loop and falls into else when this class does not
     * list it.
     */
    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        val keys:Iterator<String> = _attributes.keys()
        while(keys.hasNext()) {
            val key = keys.next()
            // Every value is turned into text with toString. For example, the number 3 becomes
            // "3", the boolean true becomes "true", JSON null becomes "null", and a nested object
            // or array becomes its JSON text.
            val value = _attributes.get(key).toString()

            // Keys are matched exactly and case-sensitively, and unknown keys are ignored.
            // firstTabPadding and lastTabPadding are the only keys parsed here, with HTML_PT as
            // the unit. They have no D field, so the parsed DValue replaces the typed field
            // directly.
            when (key) {
                "count" -> this.countD = value
                "screenShowCount" -> this.screenShowCountD = value
                "screenAutoSize" -> this.screenAutoSizeD = value
                "selectedItemIndex" -> this.selectedItemIndexD = value
                "clickAlways" -> this.clickAlwaysD = value
                "swipeEnable" -> this.swipeEnableD = value
                "divPosition" -> this.divPositionD = value
                "arrowLeftImage" -> this.arrowLeftImageD = value
                "arrowRightImage" -> this.arrowRightImageD = value
                "arrowImageWidth" -> this.arrowImageWidthD = value
                "arrowImageHeight" -> this.arrowImageHeightD = value
                "arrowImageMargin" -> this.arrowImageMarginD = value
                "lineImage" -> this.lineImageD = value
                "lineImageWidth" -> this.lineImageWidthD = value
                "lineImageHeight" -> this.lineImageHeightD = value
                "firstTabPadding" -> this.firstTabPadding = DValue.createWithString(value, DValue.UnitType.HTML_PT)
                "lastTabPadding" -> this.lastTabPadding = DValue.createWithString(value, DValue.UnitType.HTML_PT)
                "infiniteScroll" -> this.infiniteScrollD = value
                "useScrollAnimation" -> this.useScrollAnimationD = value
                "scrollAnimationDuration" -> this.scrollAnimationDurationD = value
                "scrollAnimationStartDelay" -> this.scrollAnimationStartDelayD = value
                "isPagging" -> this.isPaggingD = value
                "dynamicWidth" -> this.dynamicWidthD = value
                "disableExtra" -> this.disableExtraD = value

                "tabPadding" -> this.tabPaddingD = value
                "tabLeftPadding" -> this.tabLeftPaddingD = value
                "tabRightPadding" -> this.tabRightPaddingD = value
                "contentsPadding" -> this.contentsPaddingD = value
                "lineWidth" -> this.lineWidthD = value
                "lineColor" -> this.lineColorD = value

                "forceRefresh" -> this.forceRefreshD = value

                else -> {}
            }
        }
    }
}
