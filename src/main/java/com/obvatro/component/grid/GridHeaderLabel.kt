/*
 * Shows a grid header title that owns two optional indicator images, one for sort state and one
 * for a toggle, and places them as siblings in the label's DDiv parent rather than as its own
 * children. onAttachedToWindow moves each indicator into that parent. onLayout, onLayoutSortInd
 * and onLayoutToggleInd position them over the label's rectangle using the align, base size,
 * margin and sizes stored by setSortIndPosition and setToggleIndPosition. setSortState and
 * setToggleIndex swap the shown picture from the matching image array, while the position setters
 * only store values, so a layout pass must follow before they show.
 */
package com.obvatro.component.grid

import android.os.Handler
import android.view.ViewGroup
import com.obvatro.component.DDiv
import com.obvatro.component.DImage
import com.obvatro.component.DLabel
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import kotlin.math.min

class GridHeaderLabel : DLabel()  {

    /**
     * Sort indicator view; it lives in the label's parent, so its layout coordinates are in that
     * parent's space, not the label's.
     */
    var vSortInd : DImage?                              = null
    /**
     * Base size passed to DGridUtil.toNativePx when the sort indicator's margin, width and height
     * are turned into pixels.
     */
    var nSortIndBaseSize: Int                           = 0
    var vToggleInd : DImage?                            = null
    var nToggleIndBaseSize: Int                         = 0
    var toggleCount                                     = 0
    /**
     * Indexed by enum position: entry i is shown for the i-th value of
     * DGridDef.SortState.values(), so the array order must follow the enum order.
     */
    var arrSortIndImage         : Array<DGridDef.DGridImage>?    = null
    /**
     * Indexed directly by setToggleIndex, so entry 0 is the image for toggle index 0.
     */
    var arrToggleIndImage       : Array<DGridDef.DGridImage>?    = null
    var sortIndAlign            : DGridDef.IndAlignType = DGridDef.IndAlignType.RIGHT
    var sortIndMargin           : DValue                = DValue(DValue.UnitType.PERCENT, 10.0f, "")
    var sortIndWidth            : DWidthHeight          = DWidthHeight(DWidthHeight.UnitType.MATCH, 0.0f, "")
    var sortIndHeight           : DWidthHeight          = DWidthHeight(DWidthHeight.UnitType.MATCH, 0.0f, "")
    var toggleIndAlign          : DGridDef.IndAlignType = DGridDef.IndAlignType.RIGHT
    var toggleIndMargin         : DValue                = DValue(DValue.UnitType.PERCENT, 10.0f, "")
    var toggleIndWidth          : DWidthHeight          = DWidthHeight(DWidthHeight.UnitType.MATCH, 0.0f, "")
    var toggleIndHeight         : DWidthHeight          = DWidthHeight(DWidthHeight.UnitType.MATCH, 0.0f, "")
    var tagId                                           = ""
    var viewId                                          = NO_ID

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // 정렬 표시자 및 토글 표시자 레이아웃 설정
        vSortInd?.let { sortInd ->
            this.parent?.let { parentView ->
                (parentView as? DDiv)?.let { divParent ->
                    sortInd.parent?.let { sortIndParent ->
                        (sortIndParent as? ViewGroup)?.let { ind ->
                            ind.removeView(sortInd)
                        }
                    }
                    // addView rejects a child that still has a parent, hence the removal just
                    // above; after this the indicator is a sibling of this label.
                    divParent.addView(sortInd)
                    sortInd.onAddedLayout(divParent)
                }
            }
        }

        // Same move for the toggle indicator; if the label's parent is not a DDiv, neither
        // indicator is moved.
        vToggleInd?.let { toggleInd ->
            this.parent?.let { parentView ->
                (parentView as? DDiv)?.let { divParent ->
                    toggleInd.parent?.let { toggleIndParent ->
                        (toggleIndParent as? ViewGroup)?.let { ind ->
                            ind.removeView(toggleInd)
                        }
                    }
                    divParent.addView(toggleInd)
                    toggleInd.onAddedLayout(divParent)
                }
            }
        }
    }

    /**
     * Removal is posted instead of done now, so a label that is detached and attached again before
     * the post runs keeps the indicators that onAttachedToWindow has already placed beside it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // 인디케이터 뷰 제거 (다음 메시지 큐에서 실행)
        Handler().post {
            // Indicators already placed beside this label in its current parent stay there.
            val currentParent = if (isAttachedToWindow) this.parent else null
            vSortInd?.let { vSortInd ->
                vSortInd.parent?.let { parent ->
                    (parent as? ViewGroup)?.let { checkVew ->
                        if (checkVew !== currentParent) checkVew.removeView(vSortInd)
                    }
                }
            }

            vToggleInd?.let { vToggleInd ->
                vToggleInd.parent?.let { parent ->
                    (parent as? ViewGroup)?.let { checkVew ->
                        if (checkVew !== currentParent) checkVew.removeView(vToggleInd)
                    }
                }
            }
        }
    }

    // 레이아웃 동작 -> 부모에 대한 좌표값이 들어온다.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The frame is relative to the parent, which also holds the indicators, so left and top
        // are passed on as offsets; an unchanged frame or a zero or negative width or height skips
        // indicator layout.
        if (changed) {
            var w = right - left
            var h = bottom - top

            if ((w > 0) && (h > 0)) {
                vSortInd?.let { sortInd ->
                    onLayoutSubView(left, top, w, h, sortInd, sortIndAlign, nSortIndBaseSize, sortIndMargin, sortIndWidth, sortIndHeight)
                }

                vToggleInd?.let { toggleInd ->
                    onLayoutSubView(left, top, w, h, toggleInd, toggleIndAlign, nToggleIndBaseSize, toggleIndMargin, toggleIndWidth, toggleIndHeight)
                }
            }
        }
    }

    /**
     * Re-places the sort indicator from the label's current frame, for when its position settings
     * change but the label itself does not move.
     */
    fun onLayoutSortInd() {
        vSortInd?.let { sortInd ->
            onLayoutSubView(left, top, width, height, sortInd, sortIndAlign, nSortIndBaseSize, sortIndMargin, sortIndWidth, sortIndHeight)
        }
    }

    /**
     * Example with RIGHT align, w 200, h 40, left 100, top 0, and toNativePx giving width 20,
     * height 30, margin 10: indX = 200 - 20 - 10 = 170, indY = (40 - 30) / 2 = 5, so the indicator
     * is laid out at 270, 5, 290, 35.
     */
    fun onLayoutSubView(left: Int, top: Int, w: Int, h: Int, vInd: DImage, alignType: DGridDef.IndAlignType, baseSize: Int, margin: DValue, width: DWidthHeight, height: DWidthHeight) {
        // 서브 뷰의 크기 계산
        val indW = DGridUtil.toNativePx(width, baseSize)
        // Height is capped at the label's height; width has no such cap.
        val indH = min(h, DGridUtil.toNativePx(height, baseSize))
        val indMargin = DGridUtil.toNativePx(margin , baseSize)

        // 서브 뷰의 위치 계산
        var indX = -1
        var indY = -1

        if (alignType == DGridDef.IndAlignType.CENTER) {
            indX = (w - indW) / 2
            indY = (h - indH) / 2
        } else {
            // Any align type not listed here keeps the starting value -1.
            indX = when(alignType) {
                DGridDef.IndAlignType.LEFT, DGridDef.IndAlignType.LEFT_BTM, DGridDef.IndAlignType.LEFT_TOP  -> indMargin
                DGridDef.IndAlignType.RIGHT, DGridDef.IndAlignType.RIGHT_BTM, DGridDef.IndAlignType.RIGHT_TOP -> w - indW - indMargin
                else -> indX
            }
            indY = if (alignType == DGridDef.IndAlignType.LEFT || alignType == DGridDef.IndAlignType.RIGHT) {
                (h - indH) / 2
            } else {
                if (alignType == DGridDef.IndAlignType.LEFT_TOP || alignType == DGridDef.IndAlignType.RIGHT_TOP) {
                    indMargin
                } else {
                    if (alignType == DGridDef.IndAlignType.LEFT_BTM || alignType == DGridDef.IndAlignType.RIGHT_BTM) {
                        h - indH - indMargin
                    } else {
                        indY
                    }
                }
            }
        }

        // 서브 뷰의 레이아웃 설정
        indX += left;
        // Shift from label-relative to parent coordinates, because the indicator is laid out in
        // the same parent as this label.
        indY += top;

        vInd.layout(indX, indY, indX + indW, indY + indH)
    }

    fun onLayoutToggleInd() {
        vToggleInd?.let { toggleInd ->
            onLayoutSubView(left, top, width, height, toggleInd, toggleIndAlign, nToggleIndBaseSize, toggleIndMargin, toggleIndWidth, toggleIndHeight)
        }
    }

    /**
     * Only stores the settings; onLayoutSortInd or a changed layout pass must run before the
     * indicator moves.
     */
    fun setSortIndPosition(alignType: DGridDef.IndAlignType, nBaseSize: Int, margin: DValue, width: DWidthHeight, height: DWidthHeight) {
        sortIndAlign = alignType
        nSortIndBaseSize = nBaseSize
        sortIndMargin = margin
        sortIndWidth = width
        sortIndHeight = height
    }

    fun setSortState(sortState: DGridDef.SortState) {
        // If the image array or view is missing, or the position is past the end of the array, the
        // current image stays.
        val nIdx = DGridDef.SortState.values().indexOf(sortState);
        arrSortIndImage?.let { arrSortIndImage ->
            if (nIdx >= 0 && nIdx < arrSortIndImage.size) {
                vSortInd?.let { vSortInd ->
                    vSortInd.setImageDrawable(arrSortIndImage[nIdx].drawable)
                }
            }
        }
    }

    fun setToggleIndPosition(alignType: DGridDef.IndAlignType, nBaseSize: Int, margin: DValue, width: DWidthHeight, height: DWidthHeight) {
        toggleIndAlign = alignType
        nToggleIndBaseSize = nBaseSize
        toggleIndMargin = margin
        toggleIndWidth = width
        toggleIndHeight = height
    }

    /**
     * A negative or too large index, or a missing image array or view, leaves the current image in
     * place.
     */
    fun setToggleIndex(nIndex: Int) {
        arrToggleIndImage?.let { arrToggleIndImage ->
            if (nIndex >= 0 && nIndex < arrToggleIndImage.size) {
                vToggleInd?.let { vToggleInd ->
                    vToggleInd.setImageDrawable(arrToggleIndImage[nIndex].drawable)
                }
            }
        }
    }


    companion object {
        val DefaultMargin = DValue(DValue.UnitType.PERCENT, 10.0f, "")
    }
}
