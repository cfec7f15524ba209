/*
 * Tracks a touched component's tag group so that touched members of that group are collected while
 * touches stay inside it, and each collected member is sent "onGroupFocusOut" when a touch lands
 * outside. groupFocusIn compares view ids, then either extends compGroup, fires the focus-out
 * events and restarts, or restarts at once through initPrevTouchedComp.
 */
package com.obvatro.manager

import com.obvatro.App
import com.obvatro.component.grid.DGridDef

/**
* 터치된 ExtraEventComponent 컴포넌트 보관
*/
object DExtraEventManager {
    var prevTouchedComp: ExtraEventComponent? = null            // 그룹에 등록될 컴포넌트를 보관
    var compGroup: ArrayList<ExtraEventComponent> = ArrayList() // 그룹 보관 컴포넌트
    var isChkFocusIn: Boolean = false                           // 그룹에 등록된 컴포넌트들을 체크.


    /**
     * Empties the group on every call; a component is stored as the only member only when tagId is
     * non-empty and group has entries, otherwise prevTouchedComp becomes null.
     */
    private fun initPrevTouchedComp(xPos: Int?, yPos: Int?, tagId: String?, group: ArrayList<String>?) {
        compGroup.clear()
        prevTouchedComp = if (tagId!=null && tagId.isNotEmpty() && (group?.size ?: 0) > 0) {
            val component = ExtraEventComponent(xPos, yPos, tagId, group)
            val compGroupPack = compGroup
            compGroupPack.add(component)
            component
        } else {
            null
        }
    }

    /**
     * 포커스를 가진 그룹 이벤트 생성
     */
    fun groupFocusIn(xPos: Int?, yPos: Int?, tagId: String?, group: ArrayList<String>?): Boolean {
        var isGroupFocus = true

        prevTouchedComp?.let {
            val currentFocusPopName = App.mainActivity.crntViewId
            val prevScr: Int? = it.viewId
            // A touch on another view drops the old group without sending focus-out events.
            if (prevScr == null || prevScr != currentFocusPopName) {
                initPrevTouchedComp(xPos, yPos, tagId, group)
                return@let
            }

            // Example: stored group ["A","B"] on the same view and a touch on "B": "B" is appended
            // to compGroup if missing, and false is returned.
            if (compGroup.size > 0 && isGroupFocusIn(tagId)) {
                var isCompPack = false
                var i = 0
                while (i < compGroup.size) {
                    if (compGroup[i].tagId == tagId) { // 이미 그룹에 포함된 컴포넌트 이면 종료
                        isCompPack = true
                        break
                    }
                    i++
                }
                // Background and layout-screen touches count as inside the group but are never
                // added to it.
                if (!isCompPack && tagId != DGridDef.TAG_ID_BGVIEW && tagId != DGridDef.TAG_ID_LAYOUTSCR) { // 아직 그룹에 포함되지 않았으면
                    val tempExtra = ExtraEventComponent(xPos, yPos, tagId, group)
                    compGroup.add(tempExtra)
                }
                isGroupFocus = false
                return@let
            }
            // While isChkFocusIn is true, a touch outside keeps the old group and returns true.
            if (!isChkFocusIn) { // 등록된 그룹에서 포커스가 처음으로 벗어났으면
                for (c in compGroup) {
                    c.sendEvent("onGroupFocusOut")
                }
                initPrevTouchedComp(xPos, yPos, tagId, group)
            }
        } ?:initPrevTouchedComp(xPos, yPos, tagId, group)

        return isGroupFocus
    }

    /**
     * False when there is no stored component or it has no group list.
     */
    fun isGroupFocusIn(tagId: String?): Boolean {
        var inFocus = false
        inFocus =
            tagId == DGridDef.TAG_ID_BGVIEW || tagId == DGridDef.TAG_ID_LAYOUTSCR // 화면배경 또는 레이아웃 스크린 터치일 경우엔 그룹IN OUT 검사를 하지 않는다.
        if (!inFocus) {
            inFocus =
                prevTouchedComp?.let { prevComp ->
                    prevComp.group?.let { ar ->
                        if (ar.contains(tagId)) {
                            true
                        } else {
                            false
                        }
                    } ?: false
                } ?: false
        }
        return inFocus
    }

}
