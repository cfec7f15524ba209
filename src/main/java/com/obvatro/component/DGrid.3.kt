package com.obvatro.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import com.obvatro.common.Util
import com.obvatro.component.common.type.DValue
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.grid.RealtimeAttribute
import com.obvatro.component.grid.RealtimeEffectCellCompareType
import com.obvatro.component.grid.RowAttribute
import com.obvatro.component.grid.WrapRowLayout
import com.obvatro.manager.DLog
import kotlin.math.abs

/**
 * DGrid 컴포넌트 구현 클래스
 */
class DGrid : DDiv {

    @JvmField
    var arrGridData: ArrayList<RowData>? = null

    @JvmField
    var initResizeValue: Boolean = false

    @JvmField
    var nFixedWidth: Int = 0

    @JvmField
    var vGradientL: View? = null

    @JvmField
    var vGradientR: View? = null

    @JvmField
    var vTableView: GridTableView? = null

    abstract class BaseRowLayout(context: Context) : CardView(context) {
        abstract fun clearData()
    }

    private val gridAttribute: DGridAttribute
        get() = attrs()

    // list 에서 원래 인덱스(nIndex)가 일치하는 항목을 찾아 현재 인덱스(nCurrentIndex) 기준으로 map 에 담는다
    private fun <T> addMap(list: ArrayList<Pair<Int, T>>?, rowData: RowData, map: HashMap<Int, T>?) {
        val pair = list?.firstOrNull { it.first == rowData.nIndex } ?: return
        map?.put(rowData.nCurrentIndex, pair.second)
    }

    /**
     * Compares the row's stored value at keyIndex with the incoming realtime value to choose a
     * rise, fall or flat colour for targetIndex. Returns null when no entry matches gidc, keyIndex
     * is out of range, or either value is not numeric.
     */
    private fun getCellHighlight(newCellBg: CellHighlight?, gidc: String, realtimeAttribute: RealtimeAttribute, rowData: RowData, dbRealtime: Map<Int, String>): CellHighlight? {
        val nUpdateTime = System.currentTimeMillis()
        val arrRealtimeInfo = realtimeAttribute.getRealtimeEffectCellInfo()
        val realtimeInfo = arrRealtimeInfo?.find { realtimeInfo -> realtimeInfo.gidc == gidc }

        return if (realtimeInfo != null) {
            val size = rowData.arrData.size
            if (realtimeInfo.keyIndex in 0..<size) {
                val nKeyIndex = realtimeInfo.keyIndex
                var nTargetIndex = realtimeInfo.targetIndex
                // With ABS comparison, a stored -3 and an incoming 2 compare as 3 > 2 and pick
                // fallColor.
                var nPreValue = rowData.arrData.get(nKeyIndex).toDoubleOrNull()?.let { value ->
                    if (realtimeInfo.keyIndexCompareType == RealtimeEffectCellCompareType.ABS) abs(value) else value
                }
                var nCurrentValue = dbRealtime.get(nKeyIndex)?.toDoubleOrNull()?.let { value ->
                    if (realtimeInfo.keyIndexCompareType == RealtimeEffectCellCompareType.ABS) abs(value) else value
                }

                if (nPreValue != null && nCurrentValue != null) {
                    val compareValue = when {
                        nPreValue < nCurrentValue -> realtimeInfo.riseColor?.nColor
                        nPreValue > nCurrentValue -> realtimeInfo.fallColor?.nColor
                        else -> realtimeInfo.flatColor?.nColor
                    }

                    if (compareValue != null) {
                        return CellHighlight(nTargetIndex, compareValue, realtimeInfo.duration, nUpdateTime)
                    }
                    // 색상이 없으면 유효 시간이 남은 기존 하이라이트를 유지한다
                    newCellBg?.let {
                        // The highlight is kept only while less than duration ms have passed since
                        // its timestamp.
                        val bValid = (nUpdateTime - newCellBg.timestamp) < newCellBg.duration
                        if (bValid) return newCellBg
                    }
                }
                return null
            } else {
                return null
            }
        } else {
            null
        }
    }

    private fun getNormalRowLayout(view: View?): NormalRowLayout? {
        // A WrapRowLayout is unwrapped to the NormalRowLayout it holds.
        return when (view) {
            is NormalRowLayout -> view
            is WrapRowLayout -> view.item
            else -> null
        }
    }

    private fun isDummyRowCode(nRowIndex: Int): Boolean {
        // A row counts as a dummy when its first key-column value is "dummy".
        return getKeyColumnData(nRowIndex)?.getOrNull(0) == "dummy"
    }

    private fun reloadGridRow(nRowIndex: Int, bRealtimeUpdate: Boolean = false) {
        if (nRowIndex >= 0 && nRowIndex < (arrGridData?.size ?: 0)) {
            val nFixedRowCnt = gridAttribute.fixedRowCnt
            // The row is marked dirty before either path, so fixed-row views and adapter rebinds
            // both see the changed data.
            makeRowDirty(nRowIndex)
            if (nRowIndex < nFixedRowCnt) {
                updateFixedRowViews()
            } else {
                vTableView?.makeAnimationDisable()
                // 고정행을 제외한 어댑터 기준 위치
                val nAdapterPosition = nRowIndex - nFixedRowCnt
                // The "realtime-update" payload lets the adapter apply a partial bind instead of a
                // full rebind.
                if (bRealtimeUpdate) {
                    (vTableView?.adapter as? TableAdapter)?.notifyItemChanged(nAdapterPosition, "realtime-update")
                } else {
                    (vTableView?.adapter as? TableAdapter)?.notifyItemChanged(nAdapterPosition)
                }
                // The first scrolling row also gets a redraw of the whole grid view.
                if (nAdapterPosition == 0) {
                    invalidate()
                }
            }
            (vTableView?.adapter as? TableAdapter)?.updateStickyView()
        }
    }

    private fun setResizeAttr() {
        vTableView?.useVerticalResizeEvent = attrs().useVerticalResizeEvent
        // The table's resizing duration is 20 ms longer than the configured one.
        vTableView?.resizingDuration = attrs().resizingDuration + 20
        vTableView?.viewId = attrs().viewIdD
        vTableView?.compId = attrs().componentIdD
        vTableView?.tagId = attrs().tagId ?: ""
        // sendScrollShrink is taken from the attributes only on the first call. Later calls leave
        // it as it is.
        if (!initResizeValue) {
            initResizeValue = true
            if (vTableView?.useVerticalResizeEvent == true) {
                vTableView?.sendScrollShrink = attrs().isResizeStateShrink
            }
        }
    }

    private fun toDValueFloat(sValue: String?): Float {
        if (sValue != null) {
            // A string that cannot be parsed falls back to DValue.initValue() rather than failing.
            // A null string gives 0 px.
            val dValue = DValue.createWithString(sValue) ?: DValue.initValue()
            return Util.convertDValueXVRToPx(context, dValue)
        }
        return 0f
    }

    private fun updateCardAttributes(layout: BaseRowLayout, rowAttribute: RowAttribute) {
        layout.radius = toDValueFloat(rowAttribute.rowBorderRadius)
        // No elevation and a fully transparent background (ARGB 0) leave only the corner radius
        // visible on the card.
        layout.cardElevation = 0f
        layout.setCardBackgroundColor(0)
    }

    private fun updateScrollGradients() {
        val bShowGradient = gridAttribute.usingHorizontalScroll &&
            gridAttribute.scrollGradientStartColor != null &&
            gridAttribute.scrollGradientEndColor != null
        DLog.i(this, "updateScrollGradients($bShowGradient) : color(${gridAttribute.scrollGradientStartColor},${gridAttribute.scrollGradientEndColor}")

        if (bShowGradient) {
            val nWidth = DGridUtil.toNativePx(gridAttribute.scrollGradientWidth)
            val nStartColor = gridAttribute.scrollGradientStartColor?.nColor ?: 0
            val nEndColor = gridAttribute.scrollGradientEndColor?.nColor ?: 0

            // The gradient views are created once and reused. Their width is set only here, so a
            // later scrollGradientWidth change does not resize existing views.
            val vLeft = vGradientL ?: View(context).also { view ->
                view.layoutParams = FrameLayout.LayoutParams(nWidth, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.START
                }
                view.visibility = View.GONE
                vGradientL = view
                getVBaseLayout().addView(view)
            }
            val vRight = vGradientR ?: View(context).also { view ->
                view.layoutParams = FrameLayout.LayoutParams(nWidth, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.END
                }
                view.visibility = View.GONE
                vGradientR = view
                getVBaseLayout().addView(view)
            }

            // 왼쪽 그라데이션은 고정 열 너비만큼 띄운다
            val params = vLeft.layoutParams as FrameLayout.LayoutParams
            // The margin is reapplied on every call, so the left gradient follows changes to
            // nFixedWidth.
            params.setMargins(nFixedWidth, 0, 0, 0)
            vLeft.layoutParams = params
            vLeft.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(nStartColor, nEndColor))
            vRight.background = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(nStartColor, nEndColor))
            return
        }

        // When gradients are off, the views are removed and cleared, so a later call builds them
        // again.
        vGradientL?.let { getVBaseLayout().removeView(it) }
        vGradientR?.let { getVBaseLayout().removeView(it) }
        vGradientL = null
        vGradientR = null
    }
}
