package com.obvatro.manager

/** ViewId가 일치하는 View를 찾기 위한 클래스     */
internal object ScreenShotViewMatcher : Function1<Int, Boolean> {
    /**
     * True only for the id currently held in DDeviceManager.viewId.
     */
    override fun invoke(id: Int): Boolean {
        return id == DDeviceManager.viewId
    }

}
