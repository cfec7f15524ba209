package com.obvatro.component

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.RealDataTimer
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.GridTableViewItemEditCallback
import com.obvatro.component.grid.toAttrString
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

class DGrid : DDiv() {
    var arrGidcInfo: ArrayList<GidcInfo>? = null
    var arrGridData: ArrayList<RowData>? = null
    var attribute: DGridAttribute? = null
    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null
    var mapFixedRowView: HashMap<Int, BaseRowLayout>? = null
    var mapRowBgColor: HashMap<Int, Int>? = null
    var mapRowBorderColor: HashMap<Int, Pair<Int?, Int>>? = null
    var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null
    var mapRowHeight: HashMap<Int, String>? = null
    var nCurrentHoldrId: Int = 0
    var nFixedWidth: Int = 0
    var nGridHeight: Int = 0
    var nGridWidth: Int = 0
    var nScrollWidth: Int = 0
    var originalGridAttrJson: JSONObject? = null
    var pendingGridAttrJson: JSONObject? = null
    var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>? = null
    var realDataQueue: RealDataTimer.Queue<Array<String>>? = null
    var realDataTimer: RealDataTimer? = null
    var str2ndDKey: String? = null
    var strDKey: String? = null
    /**
     * -1 means none, so it never equals a valid row index.
     */
    var nLastSortedHeaderColumn: Int = -1
    var nSelectedRowIndex: Int = -1
    var nCurrentOptionIdxForDebug: Int = -1
    val rowGestureListener: GestureDetector.SimpleOnGestureListener
    val mRowTouchListener: View.OnTouchListener
    val mTableViewScrollListener: RecyclerView.OnScrollListener
    val mTableViewItemEditCallback: GridTableViewItemEditCallback
    val nRowTypeIncrement: Int
    var nRowTypeBase: Int
    val nMaxRowTypeBase: Int

    /**
     * Fixed row views of this type are kept in mapFixedRowView. Subclasses decide what clearData
     * resets.
     */
    abstract class BaseRowLayout @JvmOverloads constructor(
        context: Context) : CardView(context) {

        abstract fun clearData()
    }

    fun getRealtimeDKeyD(): String? {
        DLog.d(this, "getRealtimeDKeyD() - $strDKey")
        return strDKey
    }

    fun getRealtimeEffectCellInfoD(): String {
        return gridAttribute.realtimeAttr.realtimeEffectCellInfo?.toAttrString() ?: ""
    }

    fun getRealtimeEffectColorD(): String {
        val strColor = gridAttribute.realtimeAttr.realtimeEffectColor.strColor
        DLog.d(this, "getRealtimeEffectColorD() - $strColor")
        return strColor
    }

    fun getRealtimeEffectTypeD(): String {
        val type = gridAttribute.realtimeAttr.realtimeEffectType.type
        DLog.d(this, "getRealtimeEffectTypeD() - $type")
        return type
    }

    fun getRealtimeGidcInfoD(): Array<Array<String>>? {
        val arrGidcInfo = this.arrGidcInfo ?: return null
        // Each entry: gidc, key index, then every index of the info's index list
        val ss = Array(arrGidcInfo.size) { nInfo ->
            val info = arrGidcInfo[nInfo]
            // Each entry has two leading slots, so three indexes give an array of five.
            Array(info.arrIndex.size + 2) { nItem ->
                when (nItem) {
                    0 -> info.strGidc
                    1 -> info.nKeyIndex.toString()
                    else -> info.arrIndex[nItem - 2].toInt().toString()
                }
            }
        }
        DLog.d(this, "getRealtimeGidcInfoD() - $ss")
        return ss
    }

    fun getRealtimeSecondDKeyD(): String? {
        val str2ndDKey = this.str2ndDKey
        DLog.d(this, "getRealtimeSecondDKeyD() - $str2ndDKey")
        return str2ndDKey
    }

    fun getRealtimeTypeD(): String {
        val type = gridAttribute.realtimeAttr.realtimeType.type
        DLog.d(this, "getRealtimeTypeD() - $type")
        return type
    }

    fun getRowAttrBgColorInFixedRowD(): String {
        // The no-argument getters read the first row attribute. With an empty rowAttrList they
        // return "", null or 0.
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrBgColorInFixedRowD(it.rowType) } ?: ""
    }

    fun getRowAttrBgColorInFixedRowD(_strRowType: String): String {
        val strColor = gridAttribute.rowAttr(_strRowType)?.bgColorFixedRow?.strColor ?: ""
        DLog.d(this, "getRowAttrBgColorInFixedRowD() $strColor")
        return strColor
    }

    fun getRowAttrBgColorListD(): Array<String>? {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrBgColorListD(it.rowType) }
    }

    fun getRowAttrBgColorListD(_strRowType: String): Array<String>? {
        val bgColorList = gridAttribute.rowAttr(_strRowType)?.bgColorList
        val ss = if (bgColorList != null) {
            Array(bgColorList.size) { bgColorList[it].strColor }
        } else {
            null
        }
        DLog.d(this, "getRowAttrBgColorListD() $ss")
        return ss
    }

    fun getRowAttrD(): String? {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrD(it.rowType) }
    }

    fun getRowAttrD(_strRowType: String): String? {
        val attribute = gridAttribute.rowAttr(_strRowType)
        var s: String? = null
        if (attribute != null) {
            try {
                s = attribute.toJsonObject().toString(0)
            } catch (e: JSONException) {
                // On a JSON failure the error is logged and null is returned.
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getRowAttrD() $_strRowType $s")
        return s
    }

    fun getRowAttrFirstDataColD(): Int {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrFirstDataColD(it.rowType) } ?: 0
    }

    fun getRowAttrFirstDataColD(_strRowType: String): Int {
        val firstDataCol = gridAttribute.rowAttr(_strRowType)?.firstDataCol ?: 0
        DLog.d(this, "getRowAttrFirstDataColD() $firstDataCol")
        return firstDataCol
    }

    fun getRowAttrFixedColCountD(): Int {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrFixedColCountD(it.rowType) } ?: 0
    }

    fun getRowAttrFixedColCountD(_strRowType: String): Int {
        val fixedColCount = gridAttribute.rowAttr(_strRowType)?.fixedColCount ?: 0
        DLog.d(this, "getRowAttrFixedColCountD() $fixedColCount")
        return fixedColCount
    }

    fun getRowAttrRowHeightD(): String {
        return gridAttribute.rowAttrList.firstOrNull()?.let { getRowAttrRowHeightD(it.rowType) } ?: ""
    }

    fun getRowAttrRowHeightD(_strRowType: String): String {
        val orgString = gridAttribute.rowAttr(_strRowType)?.rowHeight?.orgString ?: ""
        DLog.d(this, "getAttrRowHeightD() $orgString")
        return orgString
    }

    /**
     * Colour priority: the selected-row BG_COLOR effect, then the per-row override map, then
     * matching conditions, then the fixed-row colour, then the cycling list. When the selected
     * effect applies but its resource is not a DGridColor, null is returned with no fallback.
     */
    fun getRowBgColor(i: Int): Int? {
        val mapRowBgColor = this.mapRowBgColor
        if (i == nSelectedRowIndex && gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_COLOR) {
            return (gridAttribute.selectedEffectColorRes as? DGridDef.DGridColor)?.nColor
        }
        // An override in mapRowBgColor skips every attribute-based rule below, including
        // conditions.
        if (mapRowBgColor != null && mapRowBgColor.containsKey(i)) {
            return mapRowBgColor[i]
        }
        val gridRowData = getGridRowData(i) ?: return null
        val rowType = gridRowData.rowType
        var attribute = gridAttribute.rowAttr(rowType)
        if (gridAttribute.usingEditGrid && isEditEnableForRow(i)) {
            // Editable rows use the row type with the edit suffix when such an attribute exists
            val editAttribute = gridAttribute.rowAttr(rowType + DGridDef.editRowTypeSuffix)
            if (editAttribute != null) {
                attribute = editAttribute
            }
        }
        if (attribute == null) {
            return null
        }
        var nConditionColor: Int? = null
        val bgColorConditionList = attribute.bgColorConditionList
        if (bgColorConditionList != null) {
            // A later matching condition overrides an earlier one
            for (condition in bgColorConditionList) {
                // A condition whose column has no data for this row is skipped rather than treated
                // as a mismatch.
                val cellData = gridRowData.getCellData(condition.nMatchingCol) ?: continue
                val arrCondition = condition.arrCondition ?: continue
                for (s in arrCondition) {
                    // This is a substring match, so any condition string contained in the cell
                    // text counts.
                    if (cellData.contains(s)) {
                        nConditionColor = condition.nColor
                        break
                    }
                }
            }
        }
        if (nConditionColor != null) {
            return nConditionColor
        }
        // Rows below fixedRowCnt take the fixed-row colour only when the row type defines one.
        if (i < gridAttribute.fixedRowCnt && attribute.bgColorFixedRow != null) {
            return attribute.bgColorFixedRow?.nColor ?: 0
        }
        val bgColorList = attribute.bgColorList ?: return null
        // With a fixed-row colour, fixed rows are left out of the cycle. For example, with
        // fixedRowCnt 2 and three list colours, row 5 uses index 0; without a fixed-row colour it
        // uses index 2.
        val nColorIndex = if (attribute.bgColorFixedRow != null) i - gridAttribute.fixedRowCnt else i
        // bgColorList must not be empty, since its size is the divisor.
        return bgColorList[nColorIndex % bgColorList.size].nColor
    }

    fun getRowBgImage(i: Int): Drawable? {
        if (i == nSelectedRowIndex && gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BG_IMAGE) {
            val image = gridAttribute.selectedEffectColorRes as? DGridDef.DGridImage
            if (image != null) {
                return image.drawable
            }
        }
        return null
    }

    /**
     * The selected-row BORDER effect takes priority over the per-row map. Its colour may be null
     * while the width is still returned.
     */
    fun getRowBorderColorAndWidth(i: Int): Pair<Int?, Int>? {
        val mapRowBorderColor = this.mapRowBorderColor
        val nSelectedRowIndex = this.nSelectedRowIndex
        if (i == nSelectedRowIndex && gridAttribute.selectedEffect == DGridDef.SelectedRowEffect.BORDER) {
            val defaultBorderWidth = DGridDef.defaultBorderWidth
            val selectedBorderWidth = gridAttribute.selectedBorderWidth
            val nBorderWidth = if (selectedBorderWidth != null) {
                // A configured selected border width is converted to native pixels; otherwise the
                // default width is used as it stands.
                DGridUtil.toNativePx(selectedBorderWidth)
            } else {
                defaultBorderWidth
            }
            val color = gridAttribute.selectedEffectColorRes as? DGridDef.DGridColor
            return Pair(color?.nColor, nBorderWidth)
        }
        if (mapRowBorderColor != null && mapRowBorderColor.containsKey(i)) {
            return mapRowBorderColor[i]
        }
        return null
    }

    /**
     * This is a linear scan over all rows. It returns the first row whose KEY-type column equals
     * the key, so with duplicate keys the earliest row wins. Rows whose type has no cell info are
     * skipped.
     */
    fun getRowDataListByKeyD(_strKey: String): Array<String>? {
        DLog.d(this, "getRowDataListByKeyD() - strKey:$_strKey")
        val arrGridData = this.arrGridData ?: return null
        for (data in arrGridData) {
            val list = mapRowCellInfo?.get(data.rowType) ?: continue
            for (nCol in list.indices) {
                if (list[nCol].attribute.cellType == DGridDef.CellType.KEY
                    && data.arrData.getOrNull(nCol) == _strKey) {
                    return data.arrData
                }
            }
        }
        return null
    }

    fun getRowDataListD(i: Int): Array<String>? {
        DLog.d(this, "getRowDataListD() - nRow:$i")
        val arrGridData = this.arrGridData
        if (arrGridData != null && i >= 0 && i < arrGridData.size) {
            return arrGridData[i].arrData
        }
        return null
    }

    fun getRowFoldingStateD(i: Int): Boolean {
        DLog.d(this, "getRowFoldingStateD() - $i")
        return arrGridData?.getOrNull(i)?.isFoldedState ?: false
    }

    /**
     * i must be non-negative, since only the upper bound is checked before indexing. Rows out of
     * range give 0.
     */
    fun getRowHeight(i: Int): Int {
        val arrGridData = this.arrGridData
        if (arrGridData != null && i < arrGridData.size) {
            val data = arrGridData[i]
            val visibleByFolding = data.isVisibleByFolding
            var nRowHeight = data.nRowHeight
            // A height of zero or less means the row carries no explicit height.
            if (nRowHeight <= 0) {
                // No explicit height on the row: use the per-row override, else the row type's height
                val nGridHeightExceptHeader = this.gridHeightExceptHeader
                val strHeight = mapRowHeight?.get(i)
                if (strHeight != null) {
                    // Override strings without a unit are read as HTML points, and both paths
                    // resolve against the grid height without the header.
                    val height = DWidthHeight.createWithString(strHeight, DWidthHeight.UnitType.HTML_PT, 0.0f)
                    nRowHeight = DGridUtil.toNativePx(height, nGridHeightExceptHeader)
                } else {
                    val height = gridAttribute.rowAttr(data.rowType)?.rowHeight
                    if (height != null) {
                        nRowHeight = DGridUtil.toNativePx(height, nGridHeightExceptHeader)
                    }
                }
            }
            // A row hidden by folding reports 0 even after its height is resolved, but only when
            // folding is enabled.
            if (gridAttribute.usingRowFolding && !visibleByFolding) {
                return 0
            }
            return nRowHeight
        }
        return 0
    }

    /**
     * This is the measured height of the row's view rather than the configured height. It is 0
     * when no view is returned.
     */
    fun getRowHeightInPixelD(i: Int): Int {
        DLog.d(this, "getRowHeightInPixelD() _nRow:$i")
        return getRowView(i)?.height ?: 0
    }
}
