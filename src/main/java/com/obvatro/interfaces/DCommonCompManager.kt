package com.obvatro.interfaces

import com.obvatro.component.common.DCommonCompProtocol

/**
 * 코어가 부여한 컴포넌트 id 로 컴포넌트를 찾는다 (setCompIdAttributes 에서 등록).
 */
object DCommonCompManager {
    private val comps = HashMap<Int, DCommonCompProtocol>()

    /** 중첩 화면(fragment) 컴포넌트 목록: 이 앱에서는 만들어지지 않아 비어 있다. */
    var downlineNestedFragmentList: List<DCommonCompProtocol>? = emptyList()

    fun register(id: Int, comp: DCommonCompProtocol) {
        comps[id] = comp
    }

    fun object2comp(id: Int): DCommonCompProtocol? = comps[id]
}
