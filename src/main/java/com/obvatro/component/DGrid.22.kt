package com.obvatro.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect

import androidx.cardview.widget.CardView
import com.obvatro.common.RealDataTimer
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.DWidthHeight.UnitType
import com.obvatro.component.grid.DGridDef.DGridColor
import com.obvatro.component.grid.DGridDef.RealtimeEffect
import com.obvatro.component.grid.DGridDef.RealtimeType
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.toGsonAttrRealtimeEffectCellInfo
import com.obvatro.component.scrollview.DVerticalScrollView
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class DGrid: DDiv {
    /*
     * Class
     */
    abstract class BaseRowLayout(context: Context): CardView(context) {
        abstract fun clearData()
    }

    /*
     * Variable
     */
    var arrGridData: ArrayList<RowData>? = null
    var mapRowHeight: HashMap<Int, String>? = null
    var mapRowBgColor: HashMap<Int, Int>? = null
    var nRowTypeBase = 0         //행 타입별 고유값 최소기준값
    var nFixedWidth = 0            //고정폭 크기
    var nScrollWidth = 0
    var nGridWidth = 0
    var nGridHeight = 0


    var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null
    var mapRowBorderColor: HashMap<Int, Pair<Int, Int>?>? = null

    var arrGidcInfo: ArrayList<GidcInfo>? = null
    var arrGidcIgnore: ArrayList<String>? = null

    var mapFixedRowView: HashMap<Int, BaseRowLayout>? = null

    var nCurrentHoldrId = 0

    //조건에 의해 CellView의 속성값이 변경될 수 있음
    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject?>>? = null

    /**
     * -1 means no header column has been selected for sorting yet.
     */
    var nLastSortedHeaderColumn = -1    //마지막으로 선택된 헤더 항목(정렬시 필요)
    /**
     * -1 means no row is selected.
     */
    var nSelectedRowIndex = -1
    var nCurrentOptionIdxForDebug = -1  //for DEBUG.

    //실시간 관련 변수
    var realDataTimer: RealDataTimer? = null
    var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>? = null
    var realDataQueue: RealDataTimer.Queue<Array<String>>? = null
    var strDKey: String? = null                 //실시간을 받기 위해 필요한 Dkey
    var str2ndDKey: String? = null                 //실시간을 받기 위해 필요한 보조 Dkey
    var bTouchDown = false

    //Property저장용 변수
    var pendingGridAttrJson: JSONObject? = null
    var originalGridAttrJson: JSONObject? = null

    /**
     * These setters only store the handler name on the grid attribute. Nothing is invoked at this
     * point.
     */
    fun setOnButtonClickD(_name: String) {
        getGridAttribute().onButtonClick = _name
    }

    fun setOnCheckClickD(_name: String) {
        getGridAttribute().onCheckClick = _name
    }

    fun setOnColumnSortD(_name: String) {
        getGridAttribute().onColumnSort = _name
    }

    fun setOnColumnToggleD(_name: String) {
        getGridAttribute().onColumnToggle = _name
    }

    fun setOnDataRefreshD(_name: String) {
        getGridAttribute().onDataRefresh = _name
    }

    fun setOnGridDataChangedD(_name: String) {
        getGridAttribute().onGridDataChanged = _name
    }

    fun setOnRowClickD(_name: String) {
        getGridAttribute().onRowClick = _name
    }

    fun setOnRowLongClickD(_name: String) {
        getGridAttribute().onRowLongClick = _name
    }

    fun setOnScrollD(_name: String) {
        getGridAttribute().onScroll = _name
    }

    fun setOnScrollEndD(_name: String) {
        getGridAttribute().onScrollEnd = _name
    }

    fun setRealtimeDKeyD(_strDKey: String) {
        DLog.d(this,"setRealtimeDKeyD() - DKey:$_strDKey")
        this.strDKey = _strDKey
    }

    fun setRealtimeDataListCellEffectD(_arrRealtimeData: Array<String>, _boundIdx: Int, _color: String) {
        //[1] 데이터가 없거나 Key값만 있는 Array 버림
        if(_arrRealtimeData.size <= 1) return

        //[2] 설정되지 않은 Gidc는 버림
        val strGidc = _arrRealtimeData[0]
        // A null ignore list filters nothing. Only Gidcs that are explicitly listed are dropped
        // here.
        if(arrGidcIgnore?.contains(strGidc) == true) return

        //[3] 조건과 일치하는 Gidc만 처리함
        getGidcInfo(strGidc)?.let { gidcInfo ->
            rtime_updateByKey(_arrRealtimeData, 2, gidcInfo, _boundIdx, _color)
        }
    }

    fun setRealtimeDataListD(_arrRealtimeData: Array<String>) {
        //[1] 데이터가 없거나 Key값만 있는 Array 버림
        if(_arrRealtimeData.size <= 1) return

        //[2] 설정되지 않은 Gidc는 버림
        val  strGidc = _arrRealtimeData[0]
        if(arrGidcIgnore?.contains(strGidc) == true) return

        //[3] 조건과 일치하는 Gidc만 처리함
        getGidcInfo(strGidc)?.let { infoGIDC ->
            //3-1 터치중이거나 스크롤이 진행되는 상태에서는 Data를 처리하지 않는다.
            if (bTouchDown || DVerticalScrollView.isScrolling() || !getGlobalVisibleRect(Rect())) {
                //stop & start timer
                startOrStopRealDataTimer(RealDataTimer.Event.SCROLL_START)
                // The timer is sent SCROLL_START and the data is queued instead of dropped, so
                // updates that arrive while the grid is touched, scrolling or off screen are kept
                // rather than lost.
                putRealtimeQueue(_arrRealtimeData)
                return
            }

            //processing job
            when(true) {
                //Edit Grid인 경우에는 Queue로 실시간 데이터를 저장한다.
                getGridAttribute().usingEditGrid -> putRealtimeQueue(_arrRealtimeData)
                else -> handleRealtimeData(_arrRealtimeData, 2, infoGIDC)
            }
        }
    }

    fun setRealtimeDataStringD(_strRealtimeData: String) {
        DLog.d(this,"setRealtimeDataStringD()")
        //TODO - 아직 구현 안됨
    }

    fun setRealtimeEffectCellInfoD(_sCellInfo: String) {
        getGridAttribute().realtimeAttr.realtimeEffectCellInfo = _sCellInfo.toGsonAttrRealtimeEffectCellInfo()
    }

    fun setRealtimeEffectD(_strEffectType: String, _strEffectColor: String) {
        DLog.d(this,"setRealtimeEffectD() - Type:$_strEffectType Color:$_strEffectColor")
        val realTimeAttr = getGridAttribute().realtimeAttr
        // An unrecognised effect type falls back to BORDER and does not keep the previous type.
        realTimeAttr.realtimeEffectType = RealtimeEffect.fromString(_strEffectType) ?: RealtimeEffect.BORDER
        realTimeAttr.realtimeEffectColor = DGridColor(_strEffectColor)
    }

    fun setRealtimeGidcInfoD(_strGidc: String, _nKeyIdx: Int, _arrIndex: Array<String>) {
        DLog.d(this, "setRealtimeGidcInfoD() - GIDC:$_strGidc KeyIdx:$_nKeyIdx Index:${_arrIndex.joinToString()}")

        // The first call creates the list. Later calls remove any existing entry for this Gidc
        // before adding, so each Gidc has at most one entry and the last call wins.
        when(arrGidcInfo) {
            null -> { this.arrGidcInfo = ArrayList() }
            else -> { removeGidcInfo(_strGidc) }
        }

        // Index strings that are not integers become -1 instead of throwing, so ["3", "x"] is
        // stored as [3, -1].
        addGidcInfo(_strGidc, _nKeyIdx, _arrIndex.map {
            try {
                it.toInt()
            }
            catch (e: Exception) {
                -1
            }
        }.toCollection(ArrayList()))
    }

    fun setRealtimeSecondDKeyD(_str2ndDKey: String) {
        DLog.d(this,"setRealtimeSecondDKeyD() - 2ndDKey:$_str2ndDKey")
        this.str2ndDKey = _str2ndDKey
    }

    fun setRealtimeTypeD(_strRealtimeType: String) {
        DLog.d(this,"setRealtimeTypeD() - type:$_strRealtimeType")
        // An empty string is ignored. An unrecognised type parses to null and leaves the current
        // type unchanged.
        when(_strRealtimeType.length) {
            0 -> return
            else -> {
                val newType = RealtimeType.fromString(_strRealtimeType)

                //타입이 변경되는 경우
                if(newType != null && newType != getGridAttribute().realtimeAttr.realtimeType) {
                    getGridAttribute().realtimeAttr.realtimeType = newType
                }
            }
        }
    }

    fun setRowAttrBgColorConditionListD(_strRowType: String, _arrBgColorCondition: Array<Array<String>>) {
        DLog.d(this,"setAttrRowBgColorConditionListD() $_arrBgColorCondition")
        // This is called before every rowAttr lookup in these setters. Because the setters use ?.,
        // they silently do nothing if the lookup still returns null.
        DGridUtil.checkAndCreateRowAttribute(getGridAttribute(), _strRowType)
        // Each inner array builds one condition. Entries for which apply returns null are dropped,
        // so the stored list can be shorter than the input.
        val list = _arrBgColorCondition.map {
            BgColorCondition().apply(it)
        }.filterNotNull().toCollection(ArrayList())
        getGridAttribute().rowAttr(_strRowType)?.bgColorConditionList = list
    }

    fun setRowAttrBgColorConditionListD(_arrBgColorCondition: Array<Array<String>>) {
        // The overloads without a row type always target the first row attribute. If rowAttrList
        // is empty they do nothing.
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setRowAttrBgColorConditionListD(it.rowType, _arrBgColorCondition)
        }
    }

    fun setRowAttrBgColorInFixedRowD(_strBgColor: String) {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setRowAttrBgColorInFixedRowD(it.rowType, _strBgColor)
        }
    }

    fun setRowAttrBgColorInFixedRowD(_strRowType: String, _strBgColor: String) {
        DLog.d(this,"setRowAttrBgColorInFixedRowD() $_strBgColor")
        DGridUtil.checkAndCreateRowAttribute(getGridAttribute(), _strRowType)
        getGridAttribute().rowAttr(_strRowType)?.bgColorFixedRow = DGridColor(_strBgColor)
    }

    fun setRowAttrBgColorListD(_strRowType: String, _arrBgColor: Array<String>) {
        DLog.d(this,"setAttrRowBgColorListD() $_arrBgColor")
        DGridUtil.checkAndCreateRowAttribute(getGridAttribute(), _strRowType)
        // The list is replaced, not appended to, so an empty array clears all row background
        // colors.
        getGridAttribute().rowAttr(_strRowType)?.bgColorList = ArrayList()
        _arrBgColor.forEach {
            getGridAttribute().rowAttr(_strRowType)?.bgColorList?.add(DGridColor(it))
        }
    }

    fun setRowAttrBgColorListD(_arrBgColor: Array<String>) {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setRowAttrBgColorListD(it.rowType, _arrBgColor)
        }
    }

    fun setRowAttrD(_strRowAttr: String) {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setRowAttrD(it.rowType, _strRowAttr)
        }
    }

    fun setRowAttrD(_strRowType: String, _strRowAttr: String) {
        DLog.d(this,"setRowAttrD() $_strRowAttr")
        DGridUtil.checkAndCreateRowAttribute(getGridAttribute(), _strRowType)
        // The height is captured before apply overwrites the attribute. A missing height compares
        // as "", so going from none to none does not reset any rows.
        val strOldRowH = getGridAttribute().rowAttr(_strRowType)?.rowHeight?.orgString ?: ""

        try {
            getGridAttribute().rowAttr(_strRowType)?.apply(JSONObject(_strRowAttr))
        }
        catch (e: JSONException) {
            // A malformed JSON string is only logged. The height comparison below still runs
            // against whatever state the attribute is left in.
            DLog.e(this, "setRowAttrD() Exception during parsing json string - " + e.localizedMessage)
        }

        //RowH가 변경된 경우(변경된 경우 arrGridData의 getRowHeight를 강제로 새로 설정(-1로 설정하면됨) 즉,Type이 동일한 RowData에 대해서)
        val strNewRowH = getGridAttribute().rowAttr(_strRowType)?.rowHeight?.orgString ?: ""
        if(strOldRowH != strNewRowH)
            arrGridData?.filter { it.rowType == _strRowType }?.forEach {
                it.nRowHeight = -1
            }
    }

    fun setRowAttrFirstDataColD(_nFirstDataCol: Int) {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setRowAttrFirstDataColD(it.rowType, _nFirstDataCol)
        }
    }

    fun setRowAttrFirstDataColD(_strRowType: String, _nFirstDataCol: Int) {
        DLog.d(this,"setRowAttrFirstDataColD() $_nFirstDataCol")
        DGridUtil.checkAndCreateRowAttribute(getGridAttribute(), _strRowType)
        getGridAttribute().rowAttr(_strRowType)?.firstDataCol = _nFirstDataCol
    }

    fun setRowAttrFixedColCountD(_nFixedColCount: Int) {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setRowAttrFixedColCountD(it.rowType, _nFixedColCount)
        }
    }

    fun setRowAttrFixedColCountD(_strRowType: String, _nFixedColCount: Int) {
        DLog.d(this,"setAttrRowFixedColCountD() $_nFixedColCount")
        DGridUtil.checkAndCreateRowAttribute(getGridAttribute(), _strRowType)
        getGridAttribute().rowAttr(_strRowType)?.fixedColCount = _nFixedColCount
    }

    fun setRowAttrRowHeightD(_strRowHeight: String) {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setRowAttrRowHeightD(it.rowType, _strRowHeight)
        }
    }

    fun setRowAttrRowHeightD(_strRowType: String, _strRowHeight: String) {
        DLog.d(this,"setAttrRowHeightD() $_strRowHeight")
        DGridUtil.checkAndCreateRowAttribute(getGridAttribute(), _strRowType)
        // Unlike setRowAttrD, the cached per-row heights are reset here even when the new value
        // equals the old one.
        getGridAttribute().rowAttr(_strRowType)?.rowHeight = DWidthHeight.createWithString(_strRowHeight, UnitType.PERCENT)

        //RowType은 같은데 실제 설정된 RowHeight개별값을 재설정 해준다(개별설정값을 -1로 설정함)
        arrGridData?.filter { it.rowType == _strRowType }
            ?.forEach { it.nRowHeight = -1 }
    }
}
