package com.obvatro.heromts.chart

import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.drawingTool.DDrawingToolFactory
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartGlobalText
import com.obvatro.heromts.chart.util.DChartUtil
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the class DMTSChartView. It covers the drawing tool
// state, the JSON import and export of drawing tools, the view point and
// long-press notifications, and the setup of global images and texts.
// Members used here but declared elsewhere in the class:
//   fun getBlockByPoint(_point: PointF): DBlock?
//   fun getBlocks(): Array<DBlock>
//   internal fun requestDrawChart()
//   enum class PeriodType
class DMTSChartView : RelativeLayout {

    private var chartInnerView: DChartInnerView? = null
    private var chartListener: OnMTSChartListener? = null

    // 선택된 추세선
    private var selectedDrawingTool: DDrawingTool? = null
    // 블럭 목록
    private lateinit var blocks: ArrayList<DBlock>

    private lateinit var periodType: PeriodType
    private var periodVal = 0
    private lateinit var drawingTools: ArrayList<DDrawingTool>

    //--------------------------------------------------------------------------------------------------------
// 추세선 설정 함수들 - setDrawingTool / setSelectedDrawingToolConfig / setDrawingToolConfig
//--------------------------------------------------------------------------------------------------------

    /**
     * 추세선/추가그래프를 생성한다.
     * @param _jsonString
     * 추세선 정보 JSON String (DDrawingToolConfig 값들을 순서대로 'key:value' 형식으로 스트링 설정)
     */
    fun setDrawingTool(_jsonString: String) {
        try {
            val jsonObj = JSONObject(_jsonString)
            // A missing key gives "" from optString, which falls back to -1; a numeric value is
            // read through its string form, so both 5 and "5" parse.
            val toolType = jsonObj.optString("toolType").toIntOrNull() ?: -1

            // toolTypes 18 and 19 do not create a tool. They remove the selected (or last) tool,
            // or all tools.
            if (toolType == 18) {
                removeDrawingTool()
            }
            else if (toolType == 19) {
                removeAllDrawingTool()
            }
            else {
                // This drops unfinished (NONE) tools, sets the rest to READY and clears the
                // selection, before the new tool becomes the selected one.
                initDrawingToolState()
                val drawingTool = DDrawingToolFactory.create(this, toolType)
                if (drawingTool != null) {
                    // Config is filled before build() here. The bulk loader in
                    // setDrawingToolConfig builds first and applies config after.
                    DChartUtil.setJSONObject(drawingTool.config, jsonObj)
                    drawingTool.build()
                    drawingTools.add(drawingTool)
                    selectedDrawingTool = drawingTool
                }
            }
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }

    /**
     * [선택 된] 추세선의 설정 값(설정창에서 설정한 값)들을 변경한다.(일부값만 넘어와도 넘어온 값만 변경한다)
     * 변경가능한 값 : DrawingToolConfig값들 중 변경가능한 속성들
     * @param _jsonString
     * 추세선 설정 정보(DDrawingToolConfig)가 json형식으로 입력된 String
     */
    fun setSelectedDrawingToolConfig(_jsonString: String) {
        try {
            val jsonObj = JSONObject(_jsonString)
            if (jsonObj.length() != 0) {
                setSelectedDrawingToolConfig(jsonObj)
            }
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }

    /**
     * [선택 된] 추세선의 설정 값(설정창에서 설정한 값)들을 변경한다.(일부값만 넘어와도 넘어온 값만 변경한다)
     * 변경가능한 값 : DrawingToolConfig값들 중 변경가능한 속성들
     * @param _jsonObject
     * 추세선 설정 정보(DDrawingToolConfig)가 json형식으로 입력된 JSONObject
     */
    fun setSelectedDrawingToolConfig(_jsonObject: JSONObject) {
        var targetTool = selectedDrawingTool
        // 추세선이 선택되어 있지 않으면 drawingToolIndex에 해당하는 추세선을 변경한다.
        if (targetTool == null) {
            // get() throws JSONException when the key is absent. The String overload catches it,
            // but direct callers must. Only an Int value counts as an index; any other type gives
            // -1.
            val index = _jsonObject.get("drawingToolIndex") as? Int ?: -1
            if (index >= 0 && drawingTools.size > index) {
                targetTool = drawingTools[index]
            }
        }
        if (targetTool != null) {
            DChartUtil.setJSONObject(targetTool.config, _jsonObject)
            // Flag the rect for recalculation and reset derived values before redrawing, so the
            // new config is applied on the next draw.
            targetTool.needsUpdateRect = true
            targetTool.resetValues()
            requestDrawChart()
        }
    }

    /**
     * 설정값을 입력하여 추세선을 생성한다.
     * 저장된 설정값을 그대로 다시 불러오기 할 경우 대응
     * @param _jsonString
     * 추세선 설정 정보(DDrawingToolConfig)가 json형식으로 입력된 JSONArray
     */
    fun setDrawingToolConfig(_jsonString: String) {
        try {
            // The list is cleared before parsing, so an invalid string leaves no tools at all.
            drawingTools.clear()
            val jsonArr = JSONArray(_jsonString)
            for (i in 0 until jsonArr.length()) {
                // Entries that are not objects are skipped.
                val jsonObj = jsonArr[i] as? JSONObject ?: continue
                // A missing key makes get() throw. That ends the import with the earlier entries
                // kept and no redraw requested.
                val graphName = DChartUtil.getStringFromAny(jsonObj.get("graphName"))
                val graphType = DChartUtil.getStringFromAny(jsonObj.get("graphType")).toIntOrNull() ?: -1
                val duplicatedIndex = DChartUtil.getStringFromAny(jsonObj.get("duplicatedIndex")).toIntOrNull() ?: -1
                // An unparseable toolType falls back to 0 here, but to -1 in setDrawingTool.
                val toolType = DChartUtil.getStringFromAny(jsonObj.get("toolType")).toIntOrNull() ?: 0
                val drawingTool = DDrawingToolFactory.create(this, toolType) ?: continue
                drawingTool.build()
                // READY keeps loaded tools from being treated as unfinished and removed by
                // initDrawingToolState.
                drawingTool.toolState = DDrawingTool.ToolState.READY
                DChartUtil.setJSONObject(drawingTool.config, jsonObj)
                for (block in getBlocks()) {
                    val firstGraph = block.firstGraph ?: continue
                    val blockGraphName = firstGraph.config.graphName
                    val blockDuplicatedIndex = firstGraph.config.duplicatedIndex
                    // graphType 0 or 1 binds to the first block that has a firstGraph. Other types
                    // need a matching graphName and duplicatedIndex. With no match the tool is
                    // still added, without a block.
                    if (graphType == 0 || graphType == 1) {
                        drawingTool.setBlock(block)
                        break
                    } else if (blockGraphName == graphName && blockDuplicatedIndex == duplicatedIndex) {
                        drawingTool.setBlock(block)
                        break
                    }
                }
                drawingTools.add(drawingTool)
            }
            requestDrawChart()
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }

//--------------------------------------------------------------------------------------------------------
    /**
     * drawingTool가 가지고 있는 DrawingToolConfig JSON Object를 반환한다.
     * 그래프설정 저장시 필요한 정보를 추가하여 반환
     * @param _drawingTool
     * 추세선객체
     * @param _isTrim
     * DrawingToolConfig의 특정 값만 파싱할 필요가 있는 경우 설정
     * @return
     * JSON Object형태로 입력된 ToolConfig정보(추세선 정보 + 불러오기에 필요한 정보)
     */
    fun getDrawingToolConfigJSON(_drawingTool: DDrawingTool, _isTrim: Boolean): JSONObject? {
        var returnObj: JSONObject? = null
        // A tool with no graph yields null, so getDrawingToolConfig leaves it out of the array.
        val graph = _drawingTool.graph ?: return returnObj
        val graphName = graph.config.graphName
        val graphType = graph.config.graphType
        val duplicatedIndex = graph.config.duplicatedIndex
        val dataCode = _drawingTool.dataCode
        val toolType = _drawingTool.toolType

        if (_isTrim) {
            // Trimming compares against the config of a freshly created tool of the same type. If
            // the factory returns null, the result is null.
            val trimTool = DDrawingToolFactory.create(this, toolType)
            if (trimTool != null) {
                returnObj = DChartUtil.getTrimmedJSONObject(_drawingTool.config, trimTool.config)
            }
        } else {
            returnObj = DChartUtil.getJSONObject(_drawingTool.config)
        }

        if (returnObj == null) {
            return returnObj
        }

        // 불러오기를 위한 정보를 추가 생성한다.
        returnObj.put("toolType", toolType)
        returnObj.put("dataCode", dataCode)
        returnObj.put("graphName", graphName)
        returnObj.put("graphType", graphType)
        returnObj.put("duplicatedIndex", duplicatedIndex)
        // periodType is lateinit and throws if it was never set. getDrawingToolConfig catches this
        // per tool.
        returnObj.put("periodType", this.periodType.value)
        returnObj.put("periodVal", this.periodVal)
        // Position in drawingTools, or -1 if the tool is not in the list.
        // setSelectedDrawingToolConfig uses it when nothing is selected.
        returnObj.put("drawingToolIndex", drawingTools.indexOf(_drawingTool))
        return returnObj
    }

    fun getSelectedDrawingToolConfigJSON(): JSONObject? {
        if (this.selectedDrawingTool == null) {
            return null
        }
        // The !! only follows the null check above. selectedDrawingTool is a var, so the check is
        // repeated through the property.
        return getDrawingToolConfigJSON(this.selectedDrawingTool!!, false)
    }

    /**
     * 선택된 추세선의 설정 값 필요한 데이터를 JSON형식으로 반환 - 그래프설정 저장시 호출
     * 불러오기로 그래프 설정 추가시 필요한 정보를 추가하여 반환
     * @return
     * JSON형식으로 입력된 String(추세선 정보 + 불러오기에 필요한 정보)
     */
    fun getSelectedDrawingToolConfigString(): String {
        val jsonObj = getSelectedDrawingToolConfigJSON()
        if (jsonObj == null) {
            // An empty string means no tool is selected.
            return ""
        }
        return DChartUtil.getJSONString(jsonObj)
    }

    /**
     * 설정 된 그래프의 설정 값들을 모두 JSON 형태의 String으로 반환
     * 추세선/그래프의 설정값을 제외한 데이터들(주기, 좌표값 등)은 변경되어 있을 수 있으므로 값을 최신화 해준다.
     * @return
     * JSON형식으로 입력된 String(추세선 정보 + 불러오기에 필요한 정보(주기, 지표값))이 포함된 JSON Array - 추세선 순서대로 저장
     */
    fun getDrawingToolConfig(): String {
        val jsonArr = JSONArray()
        for (drawingTool in drawingTools) {
            // The try is per tool, so one failing tool does not drop the others from the array.
            try {
                val jsonObj = getDrawingToolConfigJSON(drawingTool, false)
                if (jsonObj != null) {
                    jsonArr.put(jsonObj)
                }
            } catch (e: NullPointerException) {
                Log.w("DMTSChart", e.stackTraceToString())
            } catch (e: Exception) {
                Log.w("DMTSChart", e.stackTraceToString())
            }
        }
        return DChartUtil.getJSONString(jsonArr)
    }
//--------------------------------------------------------------------------------------------------------
//* 추세선 좌표정보 전달
    /**
     * 추세선 (가까운)좌표 정보 전송
     * @param _point
     * 좌표 정보(null 가능)
     */
    fun sendDrawingToolViewPoint(_point: PointF?, _touchState: String = "") {
        val x: String
        val y: String
        val editable: String
        if (_point != null) {
            x = _point.x.toString()
            y = _point.y.toString()
            // isVisible is "1" only when a point is given and a tool is selected. A null point
            // sends "0.0" coordinates and "0".
            editable = if (selectedDrawingTool != null) "1" else "0"
        } else {
            x = "0.0"
            y = "0.0"
            editable = "0"
        }
        val pointMap = mapOf("xp" to x, "yp" to y, "isVisible" to editable, "touchState" to _touchState)
        chartListener?.onDrawingToolPointChanged(pointMap)
    }

    /**
     * 차트 Long press 이벤트
     * @param _point
     * 좌표 정보
     * @param _pressedArea
     * 눌려진 영역 정보
     * @param _touchState
     * 이벤트 종류 판단용(up down)
     */
    fun sendChartLongPressed(_point: PointF?, _pressedArea: String, _price: Double, _touchState: String = "") {
        val x: String
        val y: String
        // -1 when there is no inner view or tooltip view.
        val dataIndex = chartInnerView?.tooltipView?.dataIndex ?: -1
        val blockIndex: String
        if (_point != null) {
            x = _point.x.toString()
            y = _point.y.toString()
            // Blocks are matched by identity, and getBlockByPoint is evaluated for each block
            // checked. No matching block gives an empty blockIndex.
            blockIndex = blocks.indexOfFirst { it === getBlockByPoint(_point) }.let { if (it >= 0) it.toString() else "" }
        } else {
            x = "0.0"
            y = "0.0"
            blockIndex = ""
        }
        val pointMap = mapOf(
            "xp" to x, "yp" to y, "dataIndex" to dataIndex.toString(), "blockIndex" to blockIndex,
            "pressedArea" to _pressedArea, "price" to _price.toString(), "state" to _touchState
        )
        chartListener?.onChartLongPressed(pointMap)
    }
//--------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------
//* 추세선
    /**
     * 추세선 관련 변수들을 모두 초기화 한다.
     */
    fun initDrawingToolState() {
        // 선택 된 추세선 변수 초기화
        selectedDrawingTool = null
        // 툴팁을 숨긴다.
        chartInnerView?.hideTooltipView()
        // 생성중이었지만 완료되지 않은 추세선이 있을 경우 삭제한다.
        for (i in this.drawingTools.size - 1 downTo 0) {
            val drawingTool = this.drawingTools[i]
            if (drawingTool.toolState == DDrawingTool.ToolState.NONE) {
                this.drawingTools.removeAt(i)
            }
        }
        // 추세선 편집 상태 해제
        for (drawingTool in this.drawingTools) {
            // Every remaining tool leaves edit state, including the one that was selected.
            drawingTool.toolState = DDrawingTool.ToolState.READY
        }
    }

    fun copySelectedDrawingTool() {
        selectedDrawingTool?.apply {
            // The source tool is returned to READY and deselected before the copy is made.
            this.toolState = DDrawingTool.ToolState.READY
            this.selectedState = DDrawingTool.SelectedState.NONE
            val newDrawingTool = this.copy()
            if (newDrawingTool != null) {
                newDrawingTool.toolState = DDrawingTool.ToolState.READY
                // The copy is appended last and is not selected.
                drawingTools.add(newDrawingTool)
            }
        }
        requestDrawChart()
        // 추세선 선택 해제 이벤트 호출
        sendDrawingToolViewPoint(null, "copied")
        selectedDrawingTool = null
    }

    fun removeDrawingTool() {
        if (this.selectedDrawingTool != null) {
            // This removes every entry equal to the selected tool.
            drawingTools.removeAll { it == this.selectedDrawingTool }
        } else {
            if (this.drawingTools.size > 0)
                // With nothing selected, the most recently added tool is removed. An empty list is
                // left unchanged.
                this.drawingTools.removeAt(this.drawingTools.size - 1)
        }
        requestDrawChart()
        // 추세선 선택 해제 이벤트 호출
        sendDrawingToolViewPoint(null, "removed")
        this.selectedDrawingTool = null
    }

    fun removeAllDrawingTool() {
        // 툴팁을 숨긴다.
        chartInnerView?.hideTooltipView()
        this.drawingTools.clear()
        requestDrawChart()
        // 추세선 선택 해제 이벤트 호출
        sendDrawingToolViewPoint(null, "removed")
        this.selectedDrawingTool = null
    }
//--------------------------------------------------------------------------------------------------------
    /**
     * 전역 이미지 설정
     * @param _drawableMap
     * 전역적으로 통일되어 사용될 이미지 옵션 (key = 이미지용도, value = 이미지)
     */
    fun setGlobalImage(_drawableMap: HashMap<String, Drawable>) {
        // These are assigned on DChartGlobalImage, not on this view. A key missing from the map
        // assigns null and clears any earlier image.
        DChartGlobalImage.zoomInButtonDrawable = _drawableMap["zoomInButton"]
        DChartGlobalImage.zoomOutButtonDrawable = _drawableMap["zoomOutButton"]
        DChartGlobalImage.blockResizingIconDrawable = _drawableMap["blockResizingIcon"]
        DChartGlobalImage.blockRemoveButtonDrawable = _drawableMap["blockRemoveButton"]
        DChartGlobalImage.blockMovingHandleDrawable = _drawableMap["blockMovingHandle"]
        DChartGlobalImage.scrollEndButtonDrawable = _drawableMap["scrollEndButton"]
        DChartGlobalImage.tradingHistoryButtonDrawable = _drawableMap["tradingHistoryButton"]
        DChartGlobalImage.tradingHistoryBuyOnDrawable = _drawableMap["tradingHistoryBuyOn"]
        DChartGlobalImage.tradingHistoryBuyOffDrawable = _drawableMap["tradingHistoryBuyOff"]
        DChartGlobalImage.tradingHistorySellOnDrawable = _drawableMap["tradingHistorySellOn"]
        DChartGlobalImage.tradingHistorySellOffDrawable = _drawableMap["tradingHistorySellOff"]
        DChartGlobalImage.katchSignalDrawable1 = _drawableMap["katchSignal1"]
        DChartGlobalImage.katchSignalDrawable2 = _drawableMap["katchSignal2"]
        DChartGlobalImage.katchSignalDrawable3 = _drawableMap["katchSignal3"]
        DChartGlobalImage.katchSignalDrawable4 = _drawableMap["katchSignal4"]
        DChartGlobalImage.financeDrawTypeButtonDrawable = _drawableMap["financeDrawTypeButton"]
        DChartGlobalImage.touchableTitleFoldDrawable = _drawableMap["touchableTitleFold"]
        DChartGlobalImage.touchableTitleUnfoldDrawable = _drawableMap["touchableTitleUnfold"]
        DChartGlobalImage.touchableTitleShowDrawable = _drawableMap["touchableTitleShow"]
        DChartGlobalImage.touchableTitleHideDrawable = _drawableMap["touchableTitleHide"]
        DChartGlobalImage.touchableTitleSettingDrawable = _drawableMap["touchableTitleSetting"]
        DChartGlobalImage.touchableTitleRemoveDrawable = _drawableMap["touchableTitleRemove"]
    }

    /**
     * 전역 텍스트 설정
     * @param _jsonString
     * 전역적으로 통일되어 사용될 텍스트 옵션 (key = 텍스트사용처, value = 설정문자열)
     */
    fun setGlobalText(_jsonString: String) {
        try {
            val jsonObj = JSONObject(_jsonString)
            // Only keys that are present with the expected type are replaced. Everything else
            // keeps its previous value.
            if (jsonObj.length() != 0) {
                val weekdays = jsonObj.opt("weekdays") as? JSONArray
                if (weekdays != null) {
                    DChartGlobalText.weekdays = DChartGlobalText.getArrayFromJsonArray(weekdays)
                }
                val weekdaysAbbreviation = jsonObj.opt("weekdaysAbbreviation") as? JSONArray
                if (weekdaysAbbreviation != null) {
                    DChartGlobalText.weekdaysAbbreviation = DChartGlobalText.getArrayFromJsonArray(weekdaysAbbreviation)
                }
                val dateOutputFormat = jsonObj.opt("dateOutputFormat") as? JSONObject
                if (dateOutputFormat != null) {
                    DChartGlobalText.dateOutputFormatMap = dateOutputFormat
                }
                val simpleDateOutputFormat = jsonObj.opt("simpleDateOutputFormat") as? JSONObject
                if (simpleDateOutputFormat != null) {
                    DChartGlobalText.simpleDateOutputFormatMap = simpleDateOutputFormat
                }
                val graphDateOutputFormat = jsonObj.opt("graphDateOutputFormat") as? JSONObject
                if (graphDateOutputFormat != null) {
                    DChartGlobalText.graphDateOutputFormatMap = graphDateOutputFormat
                }
                val commonText = jsonObj.opt("commonText") as? JSONObject
                if (commonText != null) {
                    DChartGlobalText.commonTextMap = commonText
                }
                val graphText = jsonObj.opt("graphText") as? JSONObject
                if (graphText != null) {
                    DChartGlobalText.graphTextMap = graphText
                }
                val calcErrorMessage = jsonObj.opt("calcErrorMessage") as? JSONObject
                if (calcErrorMessage != null) {
                    DChartGlobalText.calcErrorMessageMap = DChartGlobalText.getHashMapFromJsonObject(calcErrorMessage)
                }
                val baselineTitle = jsonObj.opt("baselineTitle") as? JSONObject
                if (baselineTitle != null) {
                    DChartGlobalText.baselineTitleMap = DChartGlobalText.getHashMapFromJsonObject(baselineTitle)
                }
                val drawingToolTitle = jsonObj.opt("drawingToolTitle") as? JSONObject
                if (drawingToolTitle != null) {
                    DChartGlobalText.drawingToolTitleMap = DChartGlobalText.getHashMapFromJsonObject(drawingToolTitle)
                }
                val locale = jsonObj.opt("numberFormatLocale") as? String
                if (locale != null) {
                    // "ko_KR" splits into two parts and gives Locale("ko", "KR"). More than three
                    // parts leave the current locale unchanged.
                    val localeNameArr = locale.split("_")
                    if (localeNameArr.size == 1) {
                        DChartGlobalText.numberFormatLocale = Locale(localeNameArr[0])
                    } else if (localeNameArr.size == 2) {
                        DChartGlobalText.numberFormatLocale = Locale(localeNameArr[0], localeNameArr[1])
                    } else if (localeNameArr.size == 3) {
                        DChartGlobalText.numberFormatLocale = Locale(localeNameArr[0], localeNameArr[1], localeNameArr[2])
                    }
                }
            }
        } catch (e: NullPointerException) {
            Log.w("DMTSChart", e.stackTraceToString())
        } catch (e: Exception) {
            Log.w("DMTSChart", e.stackTraceToString())
        }
    }
//--------------------------------------------------------------------------------------------------------
}
