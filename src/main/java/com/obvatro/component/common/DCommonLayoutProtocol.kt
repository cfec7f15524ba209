package com.obvatro.component.common

import org.json.JSONException

/**
 * layout 기능을 수행하는 class들의 interface.
 */
interface DCommonLayoutProtocol {
    /**
     * 전달된 Component를 자신에게 add하는 method.
     * @param comp add 할 대상 Component
     * @throws JSONException Json 처리 중 발생하는 Exception
     */
    @Throws(JSONException::class)
    fun addComponent(comp: DCommonCompProtocol)

    /**
     * 자신에게 Add되있는 모든 DComponent를 List로 반환하는 method.
     * @return 등록된 DComponent List
     */
    val childComponents: ArrayList<DCommonCompProtocol>

    /**
     * Unlike addComponent, this declares no checked exception, so implementations cannot throw
     * JSONException here.
     */
    fun invalidateDrawingOrder()
}
