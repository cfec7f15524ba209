package com.obvatro.component.attributes

import androidx.annotation.CallSuper
import com.obvatro.component.common.DCommonCompProtocol
import org.json.JSONObject

/**
 * dragitem 타입에 대한 속성 정보 클래스
 */
class DDragitemAttributes : DBaseAttributes {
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
        // This type declares no fields of its own, so only base fields reach the destination.
        super.copyTo(_dest)
    }

    /**
     * 데이터에 따라 속성 값을 설정하는 함수
     *
     * @param _attributes 설정 데이터
     */
    @CallSuper
    override fun setAttributes(_attributes: JSONObject) {
        // Every key is handled by DBaseAttributes, and none is read here.
        super.setAttributes(_attributes)
    }
}
