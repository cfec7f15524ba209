package com.obvatro.component.attributes

import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.NoneLeftRight
import org.json.JSONObject

/**
 * 버튼 속성 관리 객체
*/
class DButtonAttributes : DBaseAttributes {

    /** 생성자 */
    constructor() : super()

    /**
     * 생성자
     * @param _comp 컴포넌트 인터페이스
     */
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /**
     * The base fields are copied first. The button fields are copied only when the target is also
     * a button, so other targets get just the base fields.
     */
    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if (_dest is DButtonAttributes) {
            _dest.pressedColor = pressedColor
            _dest.disableColor = disableColor
            _dest.pressedTextColor = pressedTextColor
            _dest.disableTextColor = disableTextColor
            // The three icon lists are assigned by reference. After copying, adding to or clearing
            // a list through either object changes it for both.
            _dest.iconImageList = iconImageList
            _dest.iconImagePosition = iconImagePosition
            _dest.iconImageSize = iconImageSize
            _dest.iconImageAlign = iconImageAlign
            _dest.iconImageSpace = iconImageSpace
            // The tab guard and click delay settings are copied too, although they sit outside the
            // standard attribute block. Their initial value is -1.
            _dest.doubleTabGuard = doubleTabGuard
            _dest.doubleTabGuardTime = doubleTabGuardTime
            _dest.clickDelayTime = clickDelayTime
        }
    }

    //==============================================================================================
    //start for xml json standard attributes
    /** 버튼이 눌려지는 포커스를 받으면 변경되는 색 */
    var pressedColor: Int? = null
    /** disable 인 경우의 색 */
    var disableColor: Int? = null
    /** 버튼이 눌려지는 포커스를 받으면 변경되는 글자 색 */
    var pressedTextColor: Int? = null
    /** disable 된 경우의 글자 색 */
    var disableTextColor: Int? = null
    /** 버튼에 그리는 아이콘 이미지 */
    var iconImageList: ArrayList<String> = ArrayList()
    /** iconImageList의 순서에 따른 이미지 수순. 예) 1,2,3 */
    var iconImagePosition: ArrayList<String> = ArrayList()
    /** iconImageList의 순서에 따른 이미지 크기 */
    var iconImageSize: ArrayList<String> = ArrayList()
    /** iconImageList의 위치. NONE, DefaultString.LEFT, DefaultString.RIGHT */
    var iconImageAlign: NoneLeftRight = NoneLeftRight.NONE
    /** iconImageList간의 간격 */
    var iconImageSpace: DValue = DValue.initValue()
    //end for xml json standard attributes
    //==============================================================================================

    /** 중복 탭 방지 여부 */
    var doubleTabGuard: Boolean = false
    /** 아톰 동작 간격(지연) 시간(millisecond) */
    var doubleTabGuardTime: Long = -1
    /** 아톰 클릭 Delay 시간(millisecond) */
    var clickDelayTime: Long = -1

    /**
     * Base parsing runs first. Here doubleTabGuard and the two text colors are converted at once,
     * while every other key is kept only as a raw string in its D field. A second JSON key of the
     * same name cannot occur, so each field is set at most once per call.
     */
    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        val keys = _attributes.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A JSON null becomes the text "null" before it reaches any branch below.
            val value = _attributes[key].toString()
            val chkKey = key ?: continue
            when (chkKey) {
                "doubleTabGuard" -> {
                    doubleTabGuardD = value
                    // toBoolean returns true only for "true" in any letter case. Any other text,
                    // including "null" from a JSON null, turns the guard off.
                    doubleTabGuard = value.toBoolean()
                }
                "doubleTabGuardTime" -> doubleTabGuardTimeD = value
                "pressedColor" -> pressedColorD = value
                "disableColor" -> disableColorD = value
                "pressedTextColor" -> pressedTextColor = Util.convertRGBAStringToARGBInt(value)
                "disableTextColor" -> disableTextColor = Util.convertRGBAStringToARGBInt(value)
                "iconImageList" -> iconImageListD = value
                "iconImagePosition" -> iconImagePositionD = value
                "iconImageSize" -> iconImageSizeD = value
                "iconImageAlign" -> iconImageAlignD = value
                "iconImageSpace" -> iconImageSpaceD = value
                "clickDelayTime" -> clickDelayTimeD = value
            }
        }
    }

    //==============================================================================================
    //start standard attributes temp
    //==============================================================================================
    /** 버튼이 눌려지는 포커스를 받으면 변경되는 색 */
    var pressedColorD: String? = null
    /** disable 인 경우의 색 */
    var disableColorD: String? = null
    /** 버튼에 그리는 아이콘 이미지 */
    var iconImageListD: String? = null
    /** iconImageList의 순서에 따른 이미지 수순. 예) 1,2,3 */
    var iconImagePositionD: String? = null
    /** iconImageList의 순서에 따른 이미지 크기 */
    var iconImageSizeD: String? = null
    /** iconImageList의 위치. NONE, LEFT, RIGHT */
    var iconImageAlignD: String? = null
    /** iconImageList간의 간격 */
    var iconImageSpaceD: String? = null
    /** 중복 탭 방지 여부 */
    var doubleTabGuardD: String? = null
    /** 아톰 동작 간격(지연) 시간(millisecond) */
    var doubleTabGuardTimeD: String? = null
    /** 아톰 클릭 Delay 시간(millisecond) */
    var clickDelayTimeD: String? = null
    //end for xml json standard attributes
    //==============================================================================================

}
