/*
 * Holds a password input component's settings on top of the general input attributes: keypad type
 * and length, title, encrypted data, dim background color and opacity, pattern colors and several
 * on/off switches. setAttributes runs the parent parse first, then stores each recognised JSON
 * value only as a raw string in the matching field ending in D, so the typed fields keep their
 * defaults. copyTo moves the typed fields, not the raw strings, to another DPWInputAttributes.
 */
package com.obvatro.component.attributes

import android.graphics.Color

import org.json.JSONObject

class DPWInputAttributes : DInputAttributes() {

	var type = 5
	var maxLength = 0
	var returnType = -1
	var pwTitle: String = ""
	/** 암호화된 입력 데이터 */
	var encData: String = ""

	var autoClose: Boolean = false
	var autoCloseD: String? = null
	var bgOpacity = 0.5f
	var bgColor = Color.LTGRAY
	/** 딤 영역 터치 사용 여부 */
	var useDImTouch: Boolean = false
	/**
	 * Filled from the JSON key useDimTouch; its typed counterpart is spelled useDImTouch.
	 */
	var useDimTouchD: String? = null
	var onlyTransKey: Boolean = false
	var onlyTransKeyD: String? = null
	/** 입력 후 키패드 자동 종료 설정여부 */
	var keypadAutoClose: Boolean = true
	/** 일반 텍스트 입력 사용 여부 */
	var useNormalText: Boolean = false
	var useNormalTextD: String? = null
	var lastCharShow: Boolean = true
	/** 비밀번호 유형 - 패턴에 사용하는 라인 색상 */
	var patternLineColor = Color.WHITE
	/** 비밀번호 유형 - 패턴에 사용하는 포인트 색상 */
	var patternDotColor = Color.WHITE

	/**
	 * Raw strings as read by setAttributes; nothing in this class converts them into the typed
	 * fields above.
	 */
	var bgColorD: String? = null
	var bgOpacityD: String? = null
	var maxLengthD: String? = null
	var typeD: String? = null
	var lastCharShowD: String? = null
	var patternLineColorD: String? = null
	var patternDotColorD: String? = null
	var keypadAutoCloseD: String? = null
	var titleD: String? = null
	var pwTitleD: String? = null
	var encDataD: String? = null

	override fun copyTo(_dest: DBaseAttributes) {
		super.copyTo(_dest)

		if (_dest is DPWInputAttributes) {
			_dest.type = type
			_dest.maxLength = maxLength
			_dest.returnType = returnType
			_dest.pwTitle = pwTitle
			_dest.encData = encData
			// The icon and background image fields are assigned as they are, not rebuilt the way
			// DValue fields are in the option attributes.
			_dest.iconImageList = iconImageList
			_dest.iconImagePosition = iconImagePosition
			_dest.iconImageSize = iconImageSize
			_dest.backgroundImageList = backgroundImageList

			_dest.autoClose = autoClose
			_dest.bgOpacity = bgOpacity
			_dest.bgColor = bgColor
			_dest.useDImTouch = useDImTouch
			_dest.onlyTransKey = onlyTransKey
			_dest.keypadAutoClose = keypadAutoClose
			_dest.useNormalText = useNormalText
			_dest.lastCharShow = lastCharShow
			_dest.patternLineColor = patternLineColor
			_dest.patternDotColor = patternDotColor
		}
	}

	override fun setAttributes(_attributes: JSONObject) {
		super.setAttributes(_attributes)

		var key: String
		var value: String

		val keys = _attributes.keys()
		while (keys.hasNext()) {
			key = keys.next()
			// Any JSON type is turned into text, so a bgOpacity of 0.5 is stored in bgOpacityD as
			// the string "0.5".
			value = _attributes.get(key).toString()
			// Keys not listed below are ignored here and left to the parent parse.
			when (key) {
				"type" -> typeD = value
				"maxLength" -> maxLengthD = value
				"pwTitle" -> pwTitleD = value
				"encData" -> encDataD = value
				"autoClose" -> autoCloseD = value
				"bgOpacity" -> bgOpacityD = value
				"bgColor" -> bgColorD = value
				"useDimTouch" -> useDimTouchD = value
				"onlyTransKey" -> onlyTransKeyD = value
				"keypadAutoClose" -> keypadAutoCloseD = value
				"useNormalText" -> useNormalTextD = value
				"lastCharShow" -> lastCharShowD = value
				"patternLineColor" -> patternLineColorD = value
				"patternDotColor" -> patternDotColorD = value
			}
		}
	}

}
