package com.obvatro.manager

/** ViewId가 일치하는 View를 찾기 위한 클래스     */
internal object SaveScreenShotViewMatcher : Function1<Int, Boolean> {
    /**
     * Result follows DDeviceManager.viewId at the moment of each call.
     */
    override fun invoke(id: Int): Boolean {
        return id == DDeviceManager.viewId
    }

}
