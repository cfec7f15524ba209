/*
 * View extension helpers: a depth-first search for a component by its string id, a haptic tap that
 * reports errors instead of throwing, and a visibility toggle that signals when a view has just
 * become visible. Views implementing DCommonCompProtocol are handled through that protocol's own
 * id and visibility calls.
 */
package com.obvatro.common.utils

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.manager.DLog

/**
 * The search is a pre-order walk, checking this view before its children in index order, and the
 * first match wins. A match also needs filter to accept attrs().viewIdD.
 */
fun View.findCompById(compId: String, filter: (Int) -> Boolean): View? {
    // ✅ 현재 View가 해당 compId를 가지고 있는지 확인
    if (this is DCommonCompProtocol && getIdD() == compId && filter(attrs().viewIdD)) {
        DLog.i(this,"findCompById : $compId")
        return this
    }

    // ✅ ViewGroup이면 재귀적으로 자식 탐색
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            val child = getChildAt(i).findCompById(compId, filter)
            if (child != null) return child
        }
    }

    // ✅ 찾지 못하면 null 반환
    return null
}


/**
 * Exceptions are logged and returned as a failed Result. When haptics are disabled on the view,
 * the call succeeds without doing anything.
 */
fun View.performHapticFeedbackSafely() :Result<Unit> {
    return runCatching{
        if(isHapticFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }.apply {
        exceptionOrNull()?.let {
            DLog.e(this@performHapticFeedbackSafely,"Error performing haptic feedback")
        }
    }
}

fun View.setVisibleIf(shouldBeVisible: () -> Boolean): View? {
    // The result is non-null only on a change from hidden to visible. For example, GONE with a
    // true predicate returns the view, while INVISIBLE with a false predicate becomes GONE and
    // returns null.
    val targetVisibility = if(shouldBeVisible()) View.VISIBLE else View.GONE
    val result = if (visibility != targetVisibility && targetVisibility == View.VISIBLE) this
    else null

    // 현재 visibility와 목표 visibility가 다른 경우에만 변경
    if (visibility != targetVisibility) {
        // DCommonCompProtocol을 구현한 View인 경우 visibleD 사용
        if (this is DCommonCompProtocol) {
            setVisibleD(shouldBeVisible())
        } else {
            visibility = targetVisibility
        }
    }

    return result
}
