package com.obvatro.component.attributes

import androidx.annotation.CallSuper
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import org.json.JSONObject

/**
 * div 타입 속성 정보 클래스
 */
open class DDivAttributes : DBaseAttributes {

    /** 컴포넌트 생성자 */
    constructor() : super()

    /** 컴포넌트를 가지고 있는 생성자 */
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /**
     * 속성 정보를 다른 속성 정보에 복사하는 함수
     *
     * @param _dest 속성 정보를 복사할 대상
     */
    @CallSuper
    override fun copyTo(_dest: DBaseAttributes) {
        // Base fields are copied first, whatever the destination type.
        super.copyTo(_dest)

        // A destination that is not DDivAttributes receives only the base fields. DValue fields
        // are assigned by reference, so source and destination then share the same instances.
        if (_dest is DDivAttributes) {
            val attributes = _dest
            attributes.flexDirection = flexDirection
            attributes.flexWrap = flexWrap
            attributes.justifyContent = justifyContent
            attributes.alignItems = alignItems
            attributes.alignContent = alignContent
            attributes.resizeHeight = resizeHeight
            attributes.resizingDuration = resizingDuration
            attributes.isResizeStateShrink = isResizeStateShrink
            attributes.isDragEnable_ = isDragEnable_
            attributes.enableClickInTalkback = enableClickInTalkback
            attributes.slideDuration = slideDuration
            attributes.slideDirection = slideDirection
            attributes.slidePauseDuration = slidePauseDuration
            attributes.useCollapse = useCollapse
            attributes.useCollapseAlpha = useCollapseAlpha
            attributes.collapsedHeight = collapsedHeight
            attributes.collapseOffset = collapseOffset
            attributes.collapseDuration = collapseDuration
            attributes.viewType = viewType
            attributes.usePagingAnimation = usePagingAnimation
            attributes.pagingAnimationDirection = pagingAnimationDirection
        }
    }

    /**
     * 데이터에 따라 속성 값을 설정하는 함수
     *
     * @param _attributes 설정 데이터
     */
    @CallSuper
    override fun setAttributes(_attributes: JSONObject) {
        // Order matters: base keys first, then setAttributesData, then the loop below. A field
        // written in more than one step keeps the last value written.
        super.setAttributes(_attributes)

        attributesData = _attributes

        val keys = _attributes.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            // Every value is read as text, so JSON true and 300 arrive as "true" and "300". Keys
            // not listed below are ignored.
            val attrStr: String = _attributes.get(key).toString()
            when (key) {
                "resizeHeight" -> {
                    // Text that DValue cannot parse falls back to 0%, the same as the field
                    // default.
                    resizeHeight = DValue.createWithString(attrStr) ?: DValue(DValue.UnitType.PERCENT, 0.0f, "0%")
                }
                "resizingDuration" -> {
                    // Text that cannot be read as an integer sets 0.
                    resizingDuration = Util.convertStringToInt(attrStr, 0) ?: 0
                }
                "isResizeStateShrink" -> {
                    // Only this flag falls back to true, which matches its default.
                    isResizeStateShrink = Util.convertStringToBoolean(attrStr, true)
                }
                "isDragEnable" -> {
                    // The JSON key is isDragEnable, while the field name carries a trailing
                    // underscore.
                    isDragEnable_ = Util.convertStringToBoolean(attrStr, false)
                }
                "enableClickInTalkback" -> {
                    enableClickInTalkback = Util.convertStringToBoolean(attrStr, false)
                }
                "slideDirection" -> {
                    slideDirection = attrStr
                }
                "slideDuration" -> {
                    slideDuration = Util.convertStringToInt(attrStr, 0) ?: 0
                }
                "slidePauseDuration" -> {
                    slidePauseDuration = Util.convertStringToInt(attrStr, 0) ?: 0
                }
                "useCollapse" -> {
                    useCollapse = Util.convertStringToBoolean(attrStr, false)
                }
                "useCollapseAlpha" -> {
                    useCollapseAlpha = Util.convertStringToBoolean(attrStr, false)
                }
                "collapsedHeight" -> {
                    collapsedHeight = DValue.createWithString(attrStr) ?: DValue(DValue.UnitType.PERCENT, 0.0f, "0%")
                }
                "collapseOffset" -> {
                    collapseOffset = DValue.createWithString(attrStr) ?: DValue(DValue.UnitType.PERCENT, 0.0f, "0%")
                }
                "collapseDuration" -> {
                    // Unparseable text sets 0 here, not the 300 default that applies when the key
                    // is absent.
                    collapseDuration = Util.convertStringToInt(attrStr, 0) ?: 0
                }
                "viewType" -> {
                    viewType = attrStr
                }
                "usePagingAnimation" -> {
                    usePagingAnimation = Util.convertStringToBoolean(attrStr, false)
                }
                "pagingAnimationDirection" -> {
                    pagingAnimationDirection = attrStr
                }
            }
        }
    }

    /** 컴포넌트 플랙스 박스 요소 flexDirection */
    var flexDirection: Int = 2

    /** 컴포넌트 플랙스 박스 요소 flexWrap */
    var flexWrap: Int = 1

    /** 컴포넌트 플랙스 박스 요소 justifyContent */
    var justifyContent: Int = 0

    /** 컴포넌트 플랙스 박스 요소 alignItems */
    var alignItems: Int = 0

    /** 컴포넌트 플랙스 박스 요소 alignContent */
    var alignContent: Int = 0

    /** 컴포넌트 높이를 변경할 높이 */
    var resizeHeight: DValue = DValue(DValue.UnitType.PERCENT, 0.0f, "0%")

    /** 컴포넌트 높이 변경 애니메이션 적용 시간 */
    var resizingDuration: Int = 0

    /** 컴포넌트 변경 상태, true 면 기본 상태, false 면 resizeHeight 로 변경된 상태 */
    var isResizeStateShrink: Boolean = true

    /** 드래그 이벤트 가능 상태 */
    var isDragEnable_: Boolean = false

    /** Talkback 활성화 상태에서 컴포넌트 클릭 허용 여부 */
    var enableClickInTalkback: Boolean = false

    /** 컴포넌트 슬라이드 방향 */
    var slideDirection: String = ""

    /** 컴포넌트 자동 슬라이딩 시간 간격 */
    var slideDuration: Int = 0

    /** 컴포넌트 슬라이딩 일시 정지 시간 간격 */
    var slidePauseDuration: Int = 0

    /** 컴포넌트 스크롤에 따른 자동 접힘 사용 여부 */
    var useCollapse: Boolean = false

    /** 컴포넌트 스크롤에 따른 자동 접힘시 투명도 사용 여부 */
    var useCollapseAlpha: Boolean = false

    /** 컴포넌트 스크롤에 따른 자동 접힘시 상태값 */
    var collapsedHeight: DValue = DValue(DValue.UnitType.PERCENT, 0.0f, "0%")

    /** 컴포넌트 스크롤에 따른 자동 접힘 실행을 위해 설정된 값 이상의 오프셋 값 필요 */
    var collapseOffset: DValue = DValue(DValue.UnitType.PERCENT, 0.0f, "0%")

    /** 컴포넌트 스크롤에 따른 자동 접힘 애니메이션 적용 시간 */
    var collapseDuration: Int = 300

    var viewType: String = ""

    /** 페이징 방식 애니메이션 사용 여부 , 기본값 false */
    var usePagingAnimation: Boolean = false

    /** 페이징 애니메이션 방향 */
    var pagingAnimationDirection: String = ""
}
