package com.obvatro.component

import android.content.Context
import android.graphics.PointF
import android.view.View

import androidx.cardview.widget.CardView

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.manager.DLog

import org.json.JSONObject

class DGrid : DDiv {

    var vTableView: GridTableView? = null
    var nGridWidth: Int = 0
    var nGridHeight: Int = 0
    var vGridHeader: DGridHeader? = null
    var nFixedWidth: Int = 0

    var bHorizontalScrollEnable = true
    var arrGidcInfo: ArrayList<GidcInfo>? = null
    var arrGidcIgnore: ArrayList<String>? = null
    var arrEditingRow: ArrayList<Int>? = null
    var arrAutoCheckOnExceptionRow: ArrayList<Int>? = null
    var arrLayoutScrFixed: ArrayList<DDiv>? = null
    var arrLayoutScr: ArrayList<DDiv>? = null
    var arrGridData: ArrayList<RowData>? = null
    /**
     * Unlike the other lists, this one is never null, so callers can use it without a null check.
     */
    var arrRowFolded: ArrayList<Boolean> = ArrayList<Boolean>()

    /**
     * Row views extend this so that clearData can reset a row's content.
     */
    abstract class BaseRowLayout(context: Context) : CardView(context) {
        abstract fun clearData()
    }


    fun scrollColToCenterD(colIndex: Int) {
        // fixGridWidth is the scrollable width left of the fixed columns. The target offset is the
        // column's left edge minus half of that, plus half the column's width. For example, with
        // fixGridWidth 600, left 900 and width 200, the result is 900 - 300 + 100 = 700.
        val fixGridWidth: Int = nGridWidth - nFixedWidth
        var headerWidth: Int =
            DGridUtil.toNativePx(getGridAttribute().totalColWidth, nGridWidth)
        // posAttr index 2 is used as the column width and index 0 as its left edge. Both are
        // resolved against headerWidth - nFixedWidth, so they share the scroll axis with
        // fixGridWidth.
        val posAttr = DGridUtil.getPosAttr(getGridAttribute().headerAttr?.cellAttrList?.get(colIndex)?.subCompAttr)
        // header폭
        val width: Int = DGridUtil.toNativePx(
            DValue.createWithString(posAttr?.get(2) ?: ""), headerWidth - nFixedWidth
        )
        // grid폭의 center 위치 값
        val gridCenter: Int =
            DGridUtil.toNativePx(
                DValue.createWithString(DGridUtil.getPosAttr(getGridAttribute().headerAttr?.cellAttrList?.get(colIndex)?.subCompAttr)?.get(0)
                    ?: ""), headerWidth - nFixedWidth
            ) - fixGridWidth / 2
        // 컬럼의 중앙이 grid의 중앙에 오도록 header폭의 절반만큼 더한 위치
        val scrollPosition: Int = gridCenter + width / 2

        // Only the arrow header is scrolled, and only while bHorizontalScrollEnable is set. With
        // no header the call does nothing.
        vGridHeader?.vArrowHeader?.let {
            if (bHorizontalScrollEnable) {
                it.scrollTo(scrollPosition, it.scrollY)
            }
        }
    }


    fun sendButtonClickEvent(pos: Int, col: Int) {
        DLog.v(this, "sendButtonClickEvent() nRow:$pos nCol:$col")

        getGridAttribute().onButtonClick?.let {
            val param = hashMapOf<String, Any?>(
                "iRow" to pos,
                "iCol" to col
            )

            // 확장 이벤토 object사용할 경우에는 position 처리를 위한 param 추가
            if (getGridAttribute().usingDetailEvent) {
                val rowLayout: View? = getRowView(pos)
                // Position params and aRowdata are added only when the row view exists and
                // resolves to a normal row layout. Otherwise the event carries just iRow and iCol.
                rowLayout?.let { getNormalRowLayout(it) }?.let { normalRowLayout ->
                    val colView: View? = normalRowLayout.arrChild.getOrNull(col)
                    var rowViewLeft = 0.0F
                    var rowColMargin = 0.0F
                    var rowColViewTop: Float = 0.0F
                    var _fCellViewHeight = 0.0F
                    var rowViewTop = 0.0F
                    var rowViewHeight = 0.0F


                    var tableViewTop = 0.0F
                    var tableViewHeight = 0.0F
                    // Without mainFrame, every position and size stays 0 but is still sent. A view
                    // whose position cannot be resolved counts as (0, 0).
                    App.globalState.getMainActivity().mainFrame?.let {
                        val rowViewPos = DGridUtil.getPositionInMainView(normalRowLayout) ?: PointF(0f, 0f)
                        rowViewTop = rowViewPos.y
                        rowViewHeight = normalRowLayout.height.toFloat()
                        colView?.let { colView ->
                            val rowColViewPos =
                                DGridUtil.getPositionInMainView(colView) ?: PointF(0f, 0f)
                            rowViewLeft = rowColViewPos.x
                            rowColViewTop =
                                rowColViewPos.y
                            // _fCellViewHeight holds the column view's width and is sent as
                            // fBtnWidth. rowColMargin holds its height and is sent as fBtnHeight.
                            _fCellViewHeight =
                                colView.width.toFloat()
                            rowColMargin = colView.height.toFloat()
                        }
                        vTableView?.let { tableView ->
                            val listViewPos =
                                DGridUtil.getPositionInMainView(tableView) ?: PointF(0f, 0f)
                            tableViewTop = listViewPos.y
                            tableViewHeight =
                                tableView.height.toFloat()
                        }

                    }
                    param.putAll(
                        hashMapOf(
                            "fTableViewTop" to DGridUtil.toHtmlPx(tableViewTop),
                            "fTableViewHeight" to DGridUtil.toHtmlPx(tableViewHeight),
                            "fRowViewTop" to DGridUtil.toHtmlPx(rowViewTop),
                            "fRowViewHeight" to DGridUtil.toHtmlPx(rowViewHeight),
                            "fBtnLeft" to DGridUtil.toHtmlPx(rowViewLeft),
                            "fBtnTop" to DGridUtil.toHtmlPx(rowColViewTop),
                            "fBtnWidth" to DGridUtil.toHtmlPx(_fCellViewHeight),
                            "fBtnHeight" to DGridUtil.toHtmlPx(rowColMargin)
                        )
                    )

                    getRowDataListD(pos)?.let { arrData ->
                        arrData.joinToString(DGridDef.stringSeparator)
                        param.put("aRowdata", arrData)
                    }

                }

            }

            sendEvent(it, param)
        }
    }

    fun sendCheckClickEvent(pos: Int, col: Int, bChecked: Boolean) {
        DLog.v(this, "sendCheckClickEvent() nRow:$pos nCol:$col bChecked:$bChecked")

        getGridAttribute().onCheckClick?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to pos,
                    "iCol" to col,
                    "bChecked" to bChecked
                )
            )
        }
    }


    fun sendColumnSortEvent(col: Int, _sortState: DGridDef.SortState) {
        DLog.v(this, "sendColumnSortEvent() nCol:$col sortState:$_sortState")

        getGridAttribute().onColumnSort?.let {
            sendEvent(
                it, hashMapOf(
                    "iCol" to col,
                    "sSortState" to _sortState.type
                )
            )
        }
    }


    fun sendColumnToggleEvent(col: Int, toggle: Int) {
        DLog.v(this, "sendColumnToggleEvent() nCol:$col nToggle:$toggle")

        getGridAttribute().onColumnToggle?.let {
            sendEvent(
                it, hashMapOf(
                    "iCol" to col,
                    "iToggle" to toggle
                )
            )
        }
    }


    fun sendDataRefreshEvent() {
        DLog.v(this, "sendDataRefreshEvent()")

        getGridAttribute().onDataRefresh?.let {
            sendEvent(
                it, hashMapOf<String, Any?>()
            )
        }
    }

    fun sendEvent(_strEvent: String, _dicParam: Map<String, Any?>) {
        // An empty event name drops the event silently. The params are serialized as one JSON
        // object string.
        if (_strEvent.isNotEmpty()) {
            val jsonString: String = JSONObject(_dicParam).toString()
            DLog.i(this, "sendEvent() _strEvent:$_strEvent jsonString:$jsonString")
            Util.callCoreMethod(
                getGridAttribute().viewIdD,
                getGridAttribute().componentIdD,
                _strEvent,
                jsonString,
                getGridAttribute().tagId,
                false,
                _strEvent == "onGridDataChanged" || _strEvent == "onScroll"
            )

        }
    }

    fun sendFocusChangeEvent(
        row: Int,
        col: Int,
        bFocus: Boolean,
        _strInput: String
    ) {
        DLog.v(
            this,
            "sendFocusChangeEvent() nRow:$row nCol:$col bFocus:$bFocus strInput:$_strInput"
        )
        // The event name is fixed here rather than read from the grid attributes. It is sent
        // whenever sendEvent accepts a non-empty name.
        sendEvent(
            if (bFocus) "onFocusIn" else "onFocusOut", hashMapOf(
                "iRow" to row,
                "iCol" to col,
                "sInputText" to _strInput
            )
        )
    }


    fun sendGridDataChangedEvent(_type: DGridDef.GridChangedEvent, index1: Int, index2: Int) {
        val sType: String = _type.type

        getGridAttribute().onGridDataChanged?.let {
            sendEvent(
                it, hashMapOf(
                    "sType" to sType,
                    "iIndex1" to index1,
                    "iIndex2" to index2
                )
            )
        }
    }


    fun sendGridDragEvent(isStart: Boolean) {
        if (getGridAttribute().usingOnDragEvent) {
            DLog.v(this, "sendGridDragEvent() - isStart:$isStart")
            // Drag events require usingOnDragEvent. isStart picks onDragStart or onDragEnd, and a
            // null name sends nothing.
            val eventName = (if (isStart) getGridAttribute().onDragStart else getGridAttribute().onDragEnd)
            if (eventName != null)
                sendEvent(eventName, hashMapOf<String, Any?>())
        }
    }

    fun sendGridResizedEvent() {
        // nGridWidth and nGridHeight are converted with toHtmlPx before they are logged and sent.
        val nWidth: Float = DGridUtil.toHtmlPx(nGridWidth)
        val nHeight: Float = DGridUtil.toHtmlPx(nGridHeight)

        DLog.v(this, "sendGridResizedEvent() Width:$nWidth Height:$nHeight")

        getGridAttribute().onResized?.let {
            sendEvent(
                it, hashMapOf(
                    "width" to nWidth,
                    "height" to nHeight
                )
            )
        }
    }

    fun sendRowClickEvent(row: Int, col: Int, rowLayout: View?, colView: View?, invalidate: Boolean) {
        // invalidate bypasses the double-click check. Otherwise a click that Util.isDoubleClick
        // flags is ignored.
        if (invalidate || !Util.isDoubleClick()) {
            DLog.v(this, "sendRowClickEvent() nRow:$row nCol:$col")
            // Left and width start at -1 rather than 0. If there is no column view, fCellViewLeft
            // and fCellViewWidth carry the converted -1 instead of a real position.
            var rowViewLeft = -1.0F
            var _fCellViewHeight = -1.0F
            var rowViewTop = 0.0F
            var rowViewHeight = 0.0F


            var tableViewTop = 0.0F
            var tableViewHeight = 0.0F

            getGridAttribute().onRowClick?.let { mEventName: String ->
                App.globalState.getMainActivity().mainFrame?.let {
                    rowLayout?.let {
                        val rowViewPos = DGridUtil.getPositionInMainView(rowLayout) ?: PointF(0f, 0f)
                        rowViewTop = rowViewPos.y
                        rowViewHeight = rowLayout.height.toFloat()
                    }
                    colView?.let { colView ->
                        val rowColViewPos =
                            DGridUtil.getPositionInMainView(colView) ?: PointF(0f, 0f)
                        rowViewLeft = rowColViewPos.x
                        _fCellViewHeight =
                            colView.width.toFloat()
                    }
                    vTableView?.let { tableView ->
                        val listViewPos =
                            DGridUtil.getPositionInMainView(tableView) ?: PointF(0f, 0f)
                        tableViewTop = listViewPos.y
                        tableViewHeight =
                            tableView.height.toFloat()
                    }

                }

                val param: MutableMap<String, Any> = hashMapOf("iRow" to row, "iCol" to col)

                // Grid Key가 설정되있을시 사용자가 선택한 항목의 Key 값을 내려준다.
                getKeyColumnData(row)?.let { arkey ->
                    arkey.joinToString(DGridDef.stringSeparator)
                    param.put("aKeyList", arkey)
                }

                // row view가 있을 경우에는 position 처리를 위한 param 추가
                if (rowLayout != null) {
                    param.putAll(
                        hashMapOf(
                            "fTableViewTop" to DGridUtil.toHtmlPx(tableViewTop),
                            "fTableViewHeight" to DGridUtil.toHtmlPx(tableViewHeight),
                            "fRowViewTop" to DGridUtil.toHtmlPx(rowViewTop),
                            "fRowViewHeight" to DGridUtil.toHtmlPx(rowViewHeight),
                            "fCellViewLeft" to DGridUtil.toHtmlPx(rowViewLeft),
                            "fCellViewWidth" to DGridUtil.toHtmlPx(_fCellViewHeight)
                        )
                    )
                }

                getRowDataListD(row)?.let { arrData ->
                    arrData.joinToString(DGridDef.stringSeparator)
                    // The list itself is put into the map, so JSONObject serializes it as an
                    // array.
                    param.put("aRowdata", arrData)
                }

                sendEvent(mEventName, param)
            }
        }
    }

    fun sendRowLongClickEvent(row: Int) {
        DLog.v(this, "sendRowLongClickEvent() nRow:$row")

        getGridAttribute().onRowLongClick?.let {
            sendEvent(
                it, hashMapOf("iRow" to row)
            )
        }
    }

    fun sendScrolllEndEvent(lastRow: Int) {
        DLog.v(this, "sendScrolllEndEvent() nLastRow:$lastRow")

        getGridAttribute().onScrollEnd?.let {
            sendEvent(
                it, hashMapOf("iLastRow" to lastRow)
            )
        }
    }


    fun sendSwitchClickEvent(row: Int, col: Int, index: Int) {
        DLog.v(this, "sendSwitchClickEvent() nRow:$row nCol:$col nSwitchIndex:$index")

        getGridAttribute().onSwitchClick?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to row, "iCol" to col, "nSwitchIndex" to index
                )
            )
        }
    }


    fun sendTableScrollEvent(offset: Int) {
        getGridAttribute().onScroll?.let { mEventName ->
            if (getGridAttribute().usingOnScrollEvent) {
                val fOffset: Float = DGridUtil.toHtmlPx(offset)
                // Without a table view, content and grid height both become 0.
                val fContentHeight: Float = DGridUtil.toHtmlPx(vTableView?.computeVerticalScrollRange() ?: 0)
                val fGridHeight: Float = DGridUtil.toHtmlPx(vTableView?.height ?: 0)
                sendEvent(
                    mEventName, hashMapOf<String, Any>(
                        "fScrollOffset" to fOffset,
                        "fContentHeight" to fContentHeight,
                        "fGridHeight" to fGridHeight
                    )
                )
            }
        }
    }

    fun sendTextChangeEvent(row: Int, col: Int, _strInput: String) {
        DLog.v(this, "sendTextChangeEvent() nRow:$row nCol:$col strInput:$_strInput")

        getGridAttribute().onInputChanged?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to row, "iCol" to col,
                    "sInputText" to _strInput
                )
            )
        }
    }

    fun sendToggleClickEvent(row: Int, col: Int, index: Int) {
        DLog.v(this, "sendToggleClickEvent() nRow:$row nCol:$col nToggleIndex:$index")

        getGridAttribute().onToggleClick?.let {
            sendEvent(
                it, hashMapOf(
                    "iRow" to row, "iCol" to col,
                    "iIndex" to index
                )
            )
        }
    }


    fun setAttrAutoClearGridD(_bClear: Boolean) {
        getGridAttribute().autoClearGrid = _bClear
    }

    fun setAttrAutoClearGridDataD(_bAutoClear: Boolean) {
        getGridAttribute().autoClearGridData = _bAutoClear
    }


    fun setAttrDividerColorD(_strColor: String) {
        DLog.d(this, "setAttrUseRowDivider() $_strColor")

        getGridAttribute().dividerColor = DGridDef.DGridColor(_strColor)
    }

    fun setAttrDividerWidthAndMarginD(_strWidth: String, _strMargin: String) {
        DLog.d(this, "setAttrDividerWidthAndMarginD() $_strWidth $_strMargin")

        getGridAttribute().dividerWidth =
            DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.HTML_PT)
        getGridAttribute().dividerMargin = DValue.createWithString(_strMargin)
    }


    fun setAttrDragButtonHeightD(_strHeight: String) {
        DLog.d(this, "setAttrDragButtonHeightD() - $_strHeight")

        getGridAttribute().dragButtonHeight =
            DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
    }


    fun setAttrDragButtonImageD(_strImage: String) {
        DLog.d(this, "setAttrDragButtonImageD() - $_strImage")

        getGridAttribute().dragButtonImage = DGridDef.DGridImage(_strImage)
    }


}
