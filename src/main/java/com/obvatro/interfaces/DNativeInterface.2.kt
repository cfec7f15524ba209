package com.obvatro.interfaces

import com.obvatro.App
import com.obvatro.common.jsonArrayToStringArray
import com.obvatro.common.jsonArrayToStringArrayOfArray
import com.obvatro.component.DBalanceGaugeGraph
import com.obvatro.component.DBody
import com.obvatro.component.DButton
import com.obvatro.component.DCandle
import com.obvatro.component.DChart
import com.obvatro.component.DCheckBox
import com.obvatro.component.DDiv
import com.obvatro.component.DDragtable
import com.obvatro.component.DGrid
import com.obvatro.component.DImage
import com.obvatro.component.DInput
import com.obvatro.component.DLabel
import com.obvatro.component.DPWInput
import com.obvatro.component.DPopup
import com.obvatro.component.DScrollView
import com.obvatro.component.DSelect
import com.obvatro.component.DSelectFooter
import com.obvatro.component.DSelectHeader
import com.obvatro.component.DTab
import com.obvatro.component.DTabbar
import com.obvatro.component.DToggleButton
import com.obvatro.component.DWebView
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.manager.DAnimationManager
import com.obvatro.manager.DCalculateManager
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DFormatManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPermissionManager
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DPushManager
import com.obvatro.manager.DSensorManager
import org.json.JSONArray

// Dispatches a direct method call onto the matching native component by class
// name and function name, stores the result, and logs the call timing when enabled.
class DNativeInterface {
    /**
     * Start of the current call in System.nanoTime() units. It is written only when isReleaseOnly
     * is set, and it is a single field on the instance, so nested or concurrent calls on the same
     * instance overwrite each other's start time.
     */
    @JvmField
    var speed_direct_method_tick_begin: Long = 0

    /**
     * Routes one call to the target object by its runtime class name and then by function name.
     * Each element of params is a JSONArray whose index 1 holds an argument value, so argument i
     * is read as params[i][1]. The result type is always set from pi, and the method returns null
     * when that type is VOID. An unknown class or function name does nothing and still returns
     * result with only its type set. arg is used only by DAnimationManager.
     */
    fun callDirectMethod(_nativeObject: Any, _functionName: String, params: JSONArray, pi: DirectMethodInfo, result: DFunctionResult, arg: Any?): DFunctionResult? {
        // compid is never reassigned, so it is the log id for every object that does not implement
        // DCommonCompProtocol.
        var compid = ""
        // Matching uses the exact simple name of the runtime class. A subclass has its own simple
        // name and falls through to the no-op else branch.
        val componentName = _nativeObject.javaClass.simpleName

        // The start time and the log at the end are both gated on isReleaseOnly. The elapsed time
        // is only meaningful while both checks use the same condition.
        if (App.globalState.isReleaseOnly) {
            // nanoTime is monotonic, so the difference taken at the end is not affected by changes
            // to the wall clock.
            speed_direct_method_tick_begin = System.nanoTime()
        }

        // Only the first argument is read here; functions that take more read them from params directly.
        var functionParams: Any = ""
        // Only params[0] is checked against paramCnt. Later arguments are read by index in each
        // branch and are not validated here.
        if (pi.paramCnt > 0) {
            // getJSONArray(0) throws JSONException if params is empty or its first element is not
            // a JSONArray.
            if (params.getJSONArray(0).length() >= 2) {
                // The value can be any JSON type: String, Number, Boolean, JSONArray or
                // JSONObject.NULL. Branches that use `as String` throw ClassCastException on a
                // number. Branches that use toString() accept both a number and a string.
                functionParams = params.getJSONArray(0).get(1)
            } else {
                // This throws before result.resultType is assigned, so the caller gets no
                // partially filled result.
                throw Exception()
            }
        }

        // This is set before dispatch because the VOID check at the end reads it. A branch that
        // stores a value still returns null if pi declares VOID.
        result.resultType = pi.rtnType
        // There is no error for an unmatched class or function name. The call is silently a no-op.
        when (componentName) {
            "DDiv" -> {
                // Boolean arguments go through parseBoolean or toBoolean. Both give true only for
                // a case-insensitive "true", so "1", "yes" or a JSON null all become false.
                when (_functionName) {

                    "setBackgroundColor" -> (_nativeObject as DDiv).backgroundColorD = functionParams as String
                    "setBackgroundImage" -> (_nativeObject as DDiv).backgroundImageD = functionParams as String
                    "setStyle" -> (_nativeObject as DDiv).styleD = functionParams as String
                    "setHeight" -> (_nativeObject as DDiv).heightD = functionParams as String
                    "getHeight" -> {
                        // The height is returned as the component's own string value, not as a
                        // number.
                        result.setResultString((_nativeObject as DDiv).getHeightD())
                    }
                    "setWidth" -> (_nativeObject as DDiv).widthD = functionParams as String
                    "setTop" -> (_nativeObject as DDiv).topD = functionParams as String
                    "setDisplay" -> (_nativeObject as DDiv).displayD = functionParams as String
                    "getRect" -> result.setResultString((_nativeObject as DDiv).getRectD())
                    "getVisible" -> result.setResultBool((_nativeObject as DDiv).getVisibleD())
                    "setVisible" -> (_nativeObject as DDiv).visibleD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    "setBorderColor" -> (_nativeObject as DDiv).borderColorD = functionParams as String
                    "setBorderRightColor" -> (_nativeObject as DDiv).borderRightColorD = functionParams as String
                    "setBorderWidth" -> (_nativeObject as DDiv).borderWidthD = functionParams as String
                    "setOrderChangeView" -> (_nativeObject as DDiv).setOrderChangeViewD(jsonArrayToStringArray(functionParams as JSONArray))

                    "setEnable" -> (_nativeObject as DDiv).enableD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    "updateView" -> (_nativeObject as DDiv).updateViewD()
                    "updateBodyView" ->{
                        (_nativeObject as DDiv).updateBodyViewD()
                    }
                    "setUseFlickingEvent" -> (_nativeObject as DDiv).useFlickingEventD = java.lang.Boolean.parseBoolean(functionParams.toString())

                }
            }
            "DGrid" -> {
                // Several functions here pick an overload by params.length(). When the extra
                // argument is present, the first argument stays a String and the index comes from
                // params[1][1]. When it is absent, the single first argument is parsed as an int.
                // For example, setCellAttr with three arguments calls the (String, Int, String)
                // form, and with two it calls (Int, String).
                when (_functionName) {

                    /**GridDataList Set**/
                    "setGridDataList" -> {
                        // Only a JSONArray is accepted. Any other type is ignored without changing
                        // the grid.
                        if(functionParams is JSONArray){
                            // A non-empty list must be nested, with rows as arrays. A flat array
                            // such as ["a","b"] is ignored.
                            if(functionParams.length() > 0 && functionParams.get(0) is JSONArray){
                                // A null conversion drops the input and leaves the grid unchanged.
                                val arrs = jsonArrayToStringArrayOfArray(functionParams)
                                if (arrs != null) {
                                    // The grid receives this second conversion, taken from a new
                                    // JSONArray built over the first result.
                                    val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                    (_nativeObject as DGrid).setGridDataListD(datas)
                                }
                            }else if(functionParams.length() == 0){
                                (_nativeObject as DGrid).setGridDataListD(arrayOf())
                            }
                        }
                    }
                    "setGridDataListDelay" -> {
                        // Unlike setGridDataList, an empty array here is ignored rather than
                        // clearing the grid.
                        if(functionParams is JSONArray ){
                            // Only the nested form is handled. A flat array is ignored.
                            if(functionParams.length() > 0 && functionParams.get(0) is JSONArray){
                                val arrs = jsonArrayToStringArrayOfArray(functionParams)
                                if (arrs != null) {
                                    val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                    (_nativeObject as DGrid).setGridDataListDelayD(datas)
                                }
                            }
                        }
                    }
                    "setRealtimeDataList" -> (_nativeObject as DGrid).setRealtimeDataListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setCheckStateList" -> {
                        // The second argument must itself be a JSONArray. A string there throws
                        // ClassCastException.
                        val jsArrCheckArrFun = params.getJSONArray(1).get(1) as JSONArray
                        (_nativeObject as DGrid).setCheckStateListD(Integer.parseInt(functionParams.toString()),jsonArrayToStringArray(jsArrCheckArrFun))
                    }
                    "setVisible" -> (_nativeObject as DGrid).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setDisplay" -> (_nativeObject as DGrid).setDisplayD(functionParams as String)
                    "setHeight" -> (_nativeObject as DGrid).setHeightD(functionParams as String)
                    "setEnable" -> (_nativeObject as DGrid).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrFixedRowCount" -> (_nativeObject as DGrid).setAttrFixedRowCountD(Integer.parseInt(functionParams.toString()))
                    "setAttrUsingPullToRefresh" -> (_nativeObject as DGrid).setAttrUsingPullToRefreshD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrUsingEditGrid" -> (_nativeObject as DGrid).setAttrUsingEditGridD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrGridContentWidth" -> (_nativeObject as DGrid).setAttrGridContentWidthD(functionParams as String, params.getJSONArray(1).get(1) as String)
                    "setAttrUsingGroup"-> (_nativeObject as DGrid).setAttrUsingGroupD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrGroupIdList" -> (_nativeObject as DGrid).setAttrGroupIdListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setAttrGroupWidthList" -> (_nativeObject as DGrid).setAttrGroupWidthListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setAttrGroupLayout" -> (_nativeObject as DGrid).setAttrGroupLayoutD(functionParams as String)
                    "setHdrCellAttrUsingSort" -> (_nativeObject as DGrid).setHdrCellAttrUsingSortD(Integer.parseInt(functionParams.toString()),java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String))
                    "setHdrAttrFixedColCount"-> (_nativeObject as DGrid).setHdrAttrFixedColCountD(Integer.parseInt(functionParams.toString()))
                    "setRowAttrFixedColCount"-> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 1){
                            (_nativeObject as DGrid).setRowAttrFixedColCountD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String))
                        }else{
                            (_nativeObject as DGrid).setRowAttrFixedColCountD(Integer.parseInt(functionParams.toString()))
                        }
                    }
                    "setHdrCellAttr" -> (_nativeObject as DGrid).setHdrCellAttrD(Integer.parseInt(functionParams.toString()),params.getJSONArray(1).get(1) as String)
                    "setCellAttr" -> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setCellAttrD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String), params.getJSONArray(2).get(1) as String)
                        }else{
                            (_nativeObject as DGrid).setCellAttrD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                        }
                    }
                    "setCellTextAttribute" -> (_nativeObject as DGrid).setCellTextAttributeD(Integer.parseInt(functionParams.toString()), Integer.parseInt(params.getJSONArray(1).get(1) as String),params.getJSONArray(2).get(1) as String)
                    "setCellAttrSubCompAttr" -> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setCellAttrSubCompAttrD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String), params.getJSONArray(2).get(1) as String)
                        }else{
                            (_nativeObject as DGrid).setCellAttrSubCompAttrD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                        }
                    }
                    "setCellAttrHeaderCellIndex"-> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setCellAttrHeaderCellIndexD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String), Integer.parseInt(params.getJSONArray(2).get(1) as String))
                        }else{
                            (_nativeObject as DGrid).setCellAttrHeaderCellIndexD(Integer.parseInt(functionParams.toString()), Integer.parseInt(params.getJSONArray(1).get(1) as String))
                        }
                    }
                    "setVerticalScrollEnable" -> (_nativeObject as DGrid).setVerticalScrollEnableD(functionParams.toString().toBoolean())

                    "setScrollToRow" ->(_nativeObject as DGrid).setScrollToRowD(Integer.parseInt(functionParams.toString()))
                    "setHeaderTitle" ->(_nativeObject as DGrid).setHeaderTitleD(Integer.parseInt(functionParams.toString()),params.getJSONArray(1).get(1) as String)

                    // GUI method
                    "refreshGrid" -> (_nativeObject as DGrid).refreshGridD()
                    "clearGrid" -> (_nativeObject as DGrid).clearGridD()
                    "clearGridWithoutReload" -> (_nativeObject as DGrid).clearGridD()

                    "setRowDataList" -> (_nativeObject as DGrid).setRowDataListD(Integer.parseInt(functionParams.toString()),jsonArrayToStringArray(params.getJSONArray(1).get(1) as JSONArray))

                    "setCellData" -> (_nativeObject as DGrid).setCellDataD(Integer.parseInt(functionParams.toString()),
                                                        Integer.parseInt(params.getJSONArray(1).get(1) as String),
                                                        jsonArrayToStringArray(params.getJSONArray(2).get(1) as JSONArray)
                                                        )
                    "setSelectedRowIndex" -> (_nativeObject as DGrid).setSelectedRowIndexD(Integer.parseInt(functionParams.toString()), java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String))
                    "setHdrCellAttrGroupId" ->{
                        (_nativeObject as DGrid).setHdrCellAttrGroupIdD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                    }
                    "setRowBackColor" ->{
                        (_nativeObject as DGrid).setRowBackColorD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                    }

                    "clearGridData" ->{
                        (_nativeObject as DGrid).clearGridDataD()
                    }
                    "clearGridDataWithoutReload" ->{
                        (_nativeObject as DGrid).clearGridDataWithoutReloadD()
                    }
                    "getSelectedRowIndex" ->{
                        // The index is returned as it comes from the grid, with no range check
                        // here.
                        result.setResultInt((_nativeObject as DGrid).getSelectedRowIndexD())
                    }
                    "removeRow" ->{
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 1){
                            (_nativeObject as DGrid).removeRowD(Integer.parseInt(functionParams.toString()), java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String))
                        }else{
                            (_nativeObject as DGrid).removeRowD(Integer.parseInt(functionParams.toString()))
                        }
                    }
                    "insertRow" ->{
                        (_nativeObject as DGrid).insertRowD(Integer.parseInt(functionParams.toString()), jsonArrayToStringArray(params.getJSONArray(1).get(1) as JSONArray))
                    }
                    "getRowDataList" ->{
                        // If the grid returns null, `!!` throws NullPointerException and nothing
                        // is stored in result.
                        result.setResultStringArray((_nativeObject as DGrid).getRowDataListD(Integer.parseInt(functionParams.toString()))!!)
                    }
                    "getCellAttr" ->{
                        // With two arguments the first is a String key and the second is an int
                        // index. With one argument that argument is the int index.
                        if(params.length() > 1){
                            // Casting a null attribute to String throws, so a missing attribute is
                            // never returned as an empty string.
                            result.setResultString((_nativeObject as DGrid).getCellAttrD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String)) as String)
                        }else{
                            // The same cast applies here: a null attribute throws instead of
                            // returning a value.
                            result.setResultString((_nativeObject as DGrid).getCellAttrD(Integer.parseInt(functionParams.toString())) as String)
                        }
                    }
                    "getHdrCellAttr" ->{
                        // A null header attribute makes the `as String` cast throw.
                        result.setResultString((_nativeObject as DGrid).getHdrCellAttrD(Integer.parseInt(functionParams.toString())) as String)
                    }

                    "setCheckState" ->{
                        (_nativeObject as DGrid).setCheckStateD(Integer.parseInt(functionParams.toString()),
                            Integer.parseInt(params.getJSONArray(1).get(1) as String),
                            java.lang.Boolean.parseBoolean(params.getJSONArray(2).get(1) as String)
                        )
                    }
                    "setHeaderCheckState" ->{
                        // The optional third boolean selects the three-argument overload.
                        // Otherwise only the index and one boolean are passed.
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setHeaderCheckStateD(Integer.parseInt(functionParams.toString()),
                                java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String),
                                java.lang.Boolean.parseBoolean(params.getJSONArray(2).get(1) as String)
                            )
                        }else{
                            (_nativeObject as DGrid).setHeaderCheckStateD(Integer.parseInt(functionParams.toString()),
                                java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String)
                            )
                        }

                    }
                    "getGridDataList" -> {
                        // The row arrays are copied into an ArrayList because that is the form
                        // setResultStringArrayArray receives.
                        result.setResultStringArrayArray((_nativeObject as DGrid).getGridDataListD().toCollection(java.util.ArrayList()))
                    }
                    "getGridDataListCount" -> {
                        // This is the count of data rows as reported by the grid.
                        result.setResultInt((_nativeObject as DGrid).getGridDataListCountD())
                    }
                    "getCheckStateList" -> result.setResultStringArray((_nativeObject as DGrid).getCheckStateListD(Integer.parseInt(functionParams.toString()))!!)
                    "getCheckedRowCount" -> result.setResultInt((_nativeObject as DGrid).getCheckedRowCountD(Integer.parseInt(functionParams.toString())))
                    "getCheckedIndexList" -> result.setResultStringArray((_nativeObject as DGrid).getCheckedIndexListD(Integer.parseInt(functionParams.toString()))!!)



                    // otherpropertys
                    "setRealtimeDKey" -> (_nativeObject as DGrid).setRealtimeDKeyD(functionParams as String)


                    "updateBodyView" -> (_nativeObject as DGrid).updateBodyViewD()
                }
            }
            "DLabel" -> {
                // Label setters assign the raw string. Formatting strings are passed through
                // without parsing.
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DLabel).styleD = functionParams as String
                    "setColor" -> (_nativeObject as DLabel).colorD = functionParams as String
                    "setPlaceholder" -> (_nativeObject as DLabel).setPlaceholderD(functionParams as String, (params.getJSONArray(1).get(1) as String), (params.getJSONArray(2).get(1) as String))

                    "setPaddingTop" -> (_nativeObject as DLabel).paddingTopD = functionParams as String

                    "setHeight" -> (_nativeObject as DLabel).heightD = functionParams as String

                    "setDisplay" -> (_nativeObject as DLabel).displayD = functionParams as String
                    "getRect" -> result.setResultString((_nativeObject as DLabel).getRectD())
                    "setVisible" -> (_nativeObject as DLabel).visibleD = java.lang.Boolean.parseBoolean(functionParams.toString())

                    "getEnable" -> result.setResultBool((_nativeObject as DLabel).getEnableD())
                    "setEnable" -> (_nativeObject as DLabel).enableD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    "setBorderBottomWidth" -> (_nativeObject as DLabel).borderBottomWidthD = functionParams as String
                    "setBorderBottomColor" -> (_nativeObject as DLabel).borderBottomColorD = functionParams as String
                    "setBackgroundImage" -> (_nativeObject as DLabel).backgroundImageD = functionParams as String



                    "setText" -> (_nativeObject as DLabel).textD = functionParams as String
                    "getText" -> result.setResultString((_nativeObject as DLabel).getTextD())
                    "setColorFormatter" -> (_nativeObject as DLabel).setColorFormatterD(functionParams as String)
                    "setNumberFormatter" -> (_nativeObject as DLabel).setNumberFormatterD(functionParams as String)
                    "setSignFormatter" -> (_nativeObject as DLabel).setSignFormatterD(functionParams as String)

                    "updateView" -> (_nativeObject as DLabel).updateViewD()
                }
            }
            "DImage" -> {
                // setUseClickEvent takes a boolean, with the same "true"-only rule as the other
                // boolean arguments.
                when (_functionName) {

                    "setSrc" -> (_nativeObject as DImage).srcD = functionParams as String
                    "setDisplay" -> (_nativeObject as DImage).displayD = functionParams as String
                    "getVisible" -> result.setResultBool((_nativeObject as DImage).getVisibleD())
                    "setVisible" -> (_nativeObject as DImage).visibleD = java.lang.Boolean.parseBoolean(functionParams.toString())



                    "setBackgroundImage" -> (_nativeObject as DImage).backgroundImageD = functionParams as String

                    "setEnable" -> (_nativeObject as DImage).enableD = java.lang.Boolean.parseBoolean(functionParams.toString())

                    "setUseClickEvent" -> (_nativeObject as DImage).useClickEventD = java.lang.Boolean.parseBoolean(functionParams.toString())
                }
            }
            "DButton" -> {
                // setMaxLine parses its argument as an int, so a non-numeric string throws
                // NumberFormatException.
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DButton).styleD = functionParams as String
                    "setWidth" -> (_nativeObject as DButton).widthD = functionParams as String
                    "setHeight" -> (_nativeObject as DButton).heightD = functionParams as String
                    "setDisplay" -> (_nativeObject as DButton).displayD = functionParams as String
                    "getRect" -> result.setResultString((_nativeObject as DButton).getRectD())
                    "setVisible" -> (_nativeObject as DButton).visibleD = java.lang.Boolean.parseBoolean(functionParams.toString())


                    "setColor" -> (_nativeObject as DButton).colorD = functionParams as String
                    "setFontWeight" -> (_nativeObject as DButton).fontWeightD = functionParams as String
                    "setTextAlign" -> (_nativeObject as DButton).textAlignD = functionParams as String
                    "setMaxLine" -> (_nativeObject as DButton).setMaxLineD(Integer.parseInt(functionParams.toString()))
                    "setPressedColor" -> (_nativeObject as DButton).setPressedColorD(functionParams as String)
                    "setDisableTextColor" -> (_nativeObject as DButton).setDisableTextColorD(functionParams as String)
                    "setPressedTextColor" -> (_nativeObject as DButton).setPressedTextColorD(functionParams as String)

                    "setBackgroundColor" -> (_nativeObject as DButton).backgroundColorD = functionParams as String
                    "setBackgroundImage" -> (_nativeObject as DButton).backgroundImageD = functionParams as String
                    "setBackgroundImageList" -> (_nativeObject as DButton).setBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "getBackgroundImageList" -> result.setResultStringArray((_nativeObject as DButton).backgroundImageListD)

                    "setBorderBottomWidth" -> (_nativeObject as DButton).borderBottomWidthD = functionParams as String
                    "setBorderLeftColor" -> (_nativeObject as DButton).borderLeftColorD = functionParams as String
                    "setBorderRightColor" -> (_nativeObject as DButton).borderRightColorD = functionParams as String


                    "setPaddingRight" -> (_nativeObject as DButton).paddingRightD = functionParams as String


                    "setIconImageList" -> (_nativeObject as DButton).setIconImageListD(jsonArrayToStringArray(functionParams as JSONArray))

                    "setEnable" -> (_nativeObject as DButton).enableD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    "setRight" -> (_nativeObject as DButton).rightD = functionParams as String

                    "setText" -> (_nativeObject as DButton).textD = functionParams as String
                    "getText" -> result.setResultString((_nativeObject as DButton).getTextD())

                    "getCaption" -> result.setResultString((_nativeObject as DButton).getCaptionD())

                }
            }
            "DInput" -> {
                // getText takes no argument. setText requires a String, not a number.
                when (_functionName) {

                    "setText" -> (_nativeObject as DInput).setTextD(functionParams as String)
                    "getText" -> result.setResultString((_nativeObject as DInput).getTextD())

                    "hideKeyboard" -> {
                        (_nativeObject as DInput).hideKeyboardD()
                    }
                    "showKeyboard" -> {
                        (_nativeObject as DInput).showKeyboardD()
                    }
                    "setEnable" -> (_nativeObject as DInput).setEnableD(functionParams.toString().toBoolean())
                }
            }
            "DPWInput" -> {
                // setMaxLength and setPWTextMark parse ints. The timing log at the end never
                // prints this component's arguments.
                when (_functionName) {

                    "setText" -> (_nativeObject as DPWInput).setTextD(functionParams as String)
                    "setType" -> (_nativeObject as DPWInput).setTypeD(functionParams as String)
                    "setEnable" -> (_nativeObject as DPWInput).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setMaxLength" -> (_nativeObject as DPWInput).setMaxLengthD(Integer.parseInt(functionParams.toString()))
                    "setPWTextMark" -> (_nativeObject as DPWInput).setPWTextMarkD(Integer.parseInt(functionParams.toString()))

                    "setShowTransKey" -> (_nativeObject as DPWInput).setShowTransKeyD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "isShowTransKey" -> result.setResultBool((_nativeObject as DPWInput).isShowTransKeyD())
                    "onTransKeyDone" -> (_nativeObject as DPWInput).onTransKeyDoneD()

                    "getEncData" -> result.setResultString((_nativeObject as DPWInput).getEncDataD())
                    "setEncData" -> (_nativeObject as DPWInput).setEncDataD(functionParams as String)
                    "getDecData" -> result.setResultString((_nativeObject as DPWInput).getDecDataD())
                }
            }
            "DCheckBox" -> {
                // setSelectNoEvent and setSelect both take a boolean. Only the method each one
                // calls differs.
                when (_functionName) {

                    "setText" -> (_nativeObject as DCheckBox).setTextD(functionParams as String)
                    "getSelect" -> result.setResultBool((_nativeObject as DCheckBox).getSelectD())
                    "setSelect" -> (_nativeObject as DCheckBox).selectD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    "setSelectNoEvent" -> (_nativeObject as DCheckBox).setSelectNoEventD(java.lang.Boolean.parseBoolean(functionParams.toString()))


                    "setVisible" -> (_nativeObject as DCheckBox).visibleD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    "setEnable" -> (_nativeObject as DCheckBox).enableD = java.lang.Boolean.parseBoolean(functionParams.toString())




                }
            }
            "DSelect" -> {
                // Index arguments are parsed as ints and passed on with no range check here.
                when (_functionName) {

                    "setSelectedIndex" -> (_nativeObject as DSelect).setSelectedIndexD(Integer.parseInt(functionParams.toString()))
                    "setSelectedIndexNoEvent" -> (_nativeObject as DSelect).setSelectedIndexNoEventD(Integer.parseInt(functionParams.toString()))
                    "getSelectedIndex" -> result.setResultInt((_nativeObject as DSelect).getSelectedIndexD())

                    "setList" -> (_nativeObject as DSelect).setListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "getList" -> result.setResultStringArray((_nativeObject as DSelect).getListD())

                    "setItemShowCount" -> (_nativeObject as DSelect).setItemShowCountD(Integer.parseInt(functionParams.toString()))

                    "setVisible" -> (_nativeObject as DSelect).setVisibleD(functionParams.toString().toBoolean())

                    "setIconImageList" -> (_nativeObject as DSelect).setIconImageListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setEnable" -> (_nativeObject as DSelect).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setEnableButtonCombo" -> (_nativeObject as DSelect).setEnableButtonComboD(java.lang.Boolean.parseBoolean(functionParams.toString()))


                    "getSelectedItem" -> result.setResultString((_nativeObject as DSelect).getSelectedItemD())

                    "getId" -> result.setResultString((_nativeObject as DSelect).getIdD())


                    "setMainBackgroundImageList" -> (_nativeObject as DSelect).setMainBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))


                    "closeList" -> (_nativeObject as DSelect).closeListD()

                    "getItemCount" -> result.setResultInt((_nativeObject as DSelect).getItemCountD())

                    "getEnable" -> result.setResultBool((_nativeObject as DSelect).getEnableD())

                    "getEnableButtonCombo" -> result.setResultBool((_nativeObject as DSelect).getEnableButtonComboD())



                }
            }
            "DToggleButton" -> {
                // getEnable reads the enableD property directly, while setEnable goes through
                // setEnableD.
                when (_functionName) {


                    "setToggleIndex" -> (_nativeObject as DToggleButton).setToggleIndexD(Integer.parseInt(functionParams.toString()))
                    "setToggleIndexNoEvent" -> (_nativeObject as DToggleButton).setToggleIndexNoEventD(Integer.parseInt(functionParams.toString()))
                    "getToggleIndex" -> result.setResultInt((_nativeObject as DToggleButton).getToggleIndexD())

                    "setToggleMaxCount" -> (_nativeObject as DToggleButton).setToggleMaxCountD(Integer.parseInt(functionParams.toString()))
                    "setTextList" -> (_nativeObject as DToggleButton).setTextListD(jsonArrayToStringArray(functionParams as JSONArray))

                    "setVisible" -> (_nativeObject as DToggleButton).setVisibleD(functionParams.toString().toBoolean())

                    "setIconImageList" -> (_nativeObject as DToggleButton).setIconImageListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setBackgroundImageList" -> (_nativeObject as DToggleButton).setBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setEnable" -> (_nativeObject as DToggleButton).setEnableD(functionParams.toString().toBoolean())
                    "getEnable" -> result.setResultBool((_nativeObject as DToggleButton).enableD)

                    "setColor" -> (_nativeObject as DToggleButton).colorD = functionParams as String
                    "setStyle" -> (_nativeObject as DToggleButton).styleD = functionParams as String
                    "setHeight" -> (_nativeObject as DToggleButton).heightD = functionParams as String
                    "setDisplay" -> (_nativeObject as DToggleButton).displayD = functionParams as String

                }
            }
            "DWebView" -> {
                // setScrollTop and clearWebView ignore any argument. setZoomLevel parses a float,
                // so "1.5" is accepted and a non-numeric string throws.
                when (_functionName) {
                    "setUrl" -> (_nativeObject as DWebView).setUrlD(functionParams as String)
                    "setHtmlString" -> (_nativeObject as DWebView).setHtmlStringD(functionParams as String)
                    "setZoomLevel" -> (_nativeObject as DWebView).setZoomLevelD(java.lang.Float.parseFloat(functionParams.toString()))
                    "clearWebView" -> (_nativeObject as DWebView).clearWebViewD()
                    "setScrollTop" -> (_nativeObject as DWebView).setScrollTopD()
                }
            }
            "DDragtable" -> {
                // setRowCnt and setSelectedItemIndexNoEvent parse ints. The data list must be a
                // JSONArray.
                when (_functionName) {
                    "setDataList" -> (_nativeObject as DDragtable).setDataListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setHeight" -> (_nativeObject as DDragtable).setHeightD(functionParams as String)
                    "setRowCnt" -> (_nativeObject as DDragtable).setRowCntD(Integer.parseInt(functionParams.toString()))
                    "refresh" -> (_nativeObject as DDragtable).refreshD()
                    "setSelectedItemIndexNoEvent" -> (_nativeObject as DDragtable).setSelectedItemIndexNoEventD(Integer.parseInt(functionParams.toString()))
                }
            }
            "DChart" -> {
                // Config and data arguments are passed through as raw strings. This class does not
                // parse them.
                when (_functionName) {
                    "setFinanceGraphList" -> (_nativeObject as DChart).setFinanceGraphListD(functionParams as String)
                    "setMarketGraphList" -> (_nativeObject as DChart).setMarketGraphListD(functionParams as String)

                    "getBlockConfig" -> result.setResultString((_nativeObject as DChart).getBlockConfigD())
                    "setBlockConfig" -> (_nativeObject as DChart).setBlockConfigD(functionParams as String)
                    "getChartConfig" -> result.setResultString((_nativeObject as DChart).getChartConfigD())
                    "setChartConfig" -> (_nativeObject as DChart).setChartConfigD(functionParams as String)
                    "setChartSubConfig" -> (_nativeObject as DChart).setChartSubConfigD(functionParams as String)

                    "setGridLineConfig" -> (_nativeObject as DChart).setGridLineConfigD(functionParams as String)
                    "setDrawingToolConfig" -> (_nativeObject as DChart).setDrawingToolConfigD(functionParams as String)

                    "setCalculatorType" -> (_nativeObject as DChart).setCalculatorTypeD(functionParams as String)

                    "setFinanceData" -> (_nativeObject as DChart).setFinanceDataD(functionParams as String)

                    "setChartData" -> (_nativeObject as DChart).setChartDataD(functionParams as String)
                    "setRealData" -> (_nativeObject as DChart).setRealDataD(functionParams as String)
                    "setCodePriceData" -> (_nativeObject as DChart).setCodePriceDataD(functionParams as String)



                    "clearData" -> (_nativeObject as DChart).clearDataD()

                    "setGlobalImagePath" -> (_nativeObject as DChart).setGlobalImagePathD(functionParams as String)
                    "setGlobalText" -> (_nativeObject as DChart).setGlobalTextD(functionParams as String)

                    "redraw" -> (_nativeObject as DChart).redrawD()

                    "setVisible" -> (_nativeObject as DChart).visibleD = java.lang.Boolean.parseBoolean(functionParams.toString())

                    "getDrawDataCountConfig" -> {
                        // The draw count is returned as an int result.
                        result.setResultInt((_nativeObject as DChart).getDrawDataCountConfigD())
                    }

                    "setDrawDataCountConfig" -> {
                        (_nativeObject as DChart).setDrawDataCountConfigD(Integer.parseInt(functionParams.toString()))
                    }

                    "getId" -> {
                        // The chart id is returned as a string.
                        result.setResultString((_nativeObject as DChart).getIdD())
                    }


                }
            }
            "DCandle" -> {
                // setPriceData needs seven arguments in order. The first, functionParams, comes
                // before low in the call.
                when (_functionName) {

                    "setPriceData" -> {
                        // Arguments 1 to 6 must be strings. Each is then parsed as a float, and a
                        // non-numeric value throws NumberFormatException.
                        val low = params.getJSONArray(1).get(1) as String
                        // open is argument 2 and is parsed as a float.
                        val open = params.getJSONArray(2).get(1) as String
                        // close is argument 3 and is parsed as a float.
                        val close = params.getJSONArray(3).get(1) as String
                        // up_limit is argument 4 and is parsed as a float.
                        val up_limit = params.getJSONArray(4).get(1) as String
                        // low_limit is argument 5 and is parsed as a float.
                        val low_limit = params.getJSONArray(5).get(1) as String
                        // ref is argument 6 and is parsed as a float.
                        val ref = params.getJSONArray(6).get(1) as String
                        (_nativeObject as DCandle).setPriceDataD(java.lang.Float.parseFloat(functionParams.toString()),
                                                                java.lang.Float.parseFloat(low),
                                                                java.lang.Float.parseFloat(open),
                                                                java.lang.Float.parseFloat(close),
                                                                java.lang.Float.parseFloat(up_limit),
                                                                java.lang.Float.parseFloat(low_limit),
                                                                java.lang.Float.parseFloat(ref))
                    }

                }
            }
            "DTabbar" -> {
                // Index and count arguments are parsed as ints and passed with no range check
                // here.
                when (_functionName) {

                    "setScrollIndex" -> {
                        (_nativeObject as DTabbar).setScrollIndexD(Integer.parseInt(functionParams.toString()))
                    }
                    "setScreenShowCount" -> {
                        (_nativeObject as DTabbar).setScreenShowCountD(Integer.parseInt(functionParams.toString()))
                    }

                    "setTextList" -> {
                        (_nativeObject as DTabbar).setTextListD(jsonArrayToStringArray(functionParams as JSONArray))
                    }

                    "getTextList" -> {
                        // The text list is returned as a string array.
                        result.setResultStringArray((_nativeObject as DTabbar).getTextListD())
                    }

                    "setSelectedItemIndex" -> {
                        (_nativeObject as DTabbar).setSelectedItemIndexD(Integer.parseInt(functionParams.toString()))
                    }

                    "setSelectedItemIndexNoEvent" -> {
                        (_nativeObject as DTabbar).setSelectedItemIndexNoEventD(Integer.parseInt(functionParams.toString()))
                    }

                    "getSelectedItemIndex" -> {
                        // The selected index is returned as an int.
                        result.setResultInt((_nativeObject as DTabbar).getSelectedItemIndexD())
                    }


                    "getVisible" ->{
                        // The visibility state is returned as a boolean.
                        result.setResultBool((_nativeObject as DTabbar).getVisibleD())
                    }

                    "setVisible" ->{
                        (_nativeObject as DTabbar).setVisibleD(functionParams.toString().toBoolean())
                    }

                    "updateView" ->{
                        (_nativeObject as DTabbar).updateViewD()
                    }
                    "setCount" ->{
                        (_nativeObject as DTabbar).setCountD(Integer.parseInt(functionParams.toString()))
                    }
                    "baseTabList" ->{
                        // Only a JSONArray is accepted. Any other type is ignored.
                        if(functionParams is JSONArray){
                            // An empty array or a flat array is ignored. It does not clear the
                            // existing tabs.
                            if(functionParams.length() > 0 && functionParams.get(0) is JSONArray){
                                // The input is converted to an array of string arrays before it is
                                // handed on.
                                val arrs = jsonArrayToStringArrayOfArray(functionParams)
                                // A null conversion leaves the tab bar unchanged.
                                if (arrs != null) {
                                    // The tab bar receives this second conversion, taken from a
                                    // new JSONArray built over the first result.
                                    val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                    (_nativeObject as DTabbar).baseTabListD(datas)
                                }
                            }
                        }
                    }
                }
            }
            "DTab" -> {
                // setEnable uses toBoolean, so only a case-insensitive "true" enables the tab.
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DTab).styleD = functionParams as String
                    "getHeight" -> {
                        // The height is returned as the tab's string value.
                        result.setResultString((_nativeObject as DTab).getHeightD())
                    }
                    "setText" -> (_nativeObject as DTab).textD = functionParams as String

                    "setColor" -> (_nativeObject as DTab).colorD = functionParams as String

                    "setBackgroundImageList" -> (_nativeObject as DTab).setBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))

                    "setEnable" -> (_nativeObject as DTab).enableD = functionParams.toString().toBoolean()


                }
            }
            "DSelectHeader" -> {
                // Only setHeight is handled for this component. Any other name is a no-op.
                when (_functionName) {

                    "setHeight" -> (_nativeObject as DSelectHeader).setHeightD(functionParams as String)
                }
            }
            "DSelectFooter" -> {
                // Only setHeight is handled for this component. Any other name is a no-op.
                when (_functionName) {

                    "setHeight" -> (_nativeObject as DSelectFooter).setHeightD(functionParams as String)
                }
            }
            "DScrollView" -> {
                // getScrollRect takes a String argument, while getRect takes none.
                when (_functionName) {
                    "getRect" ->{
                        // The rect is returned in the string form produced by the component.
                        result.setResultString((_nativeObject as DScrollView).getRectD())
                    }

                    "getScrollRect" ->{
                        // The String argument is passed to getScrollRectD unchanged.
                        result.setResultString((_nativeObject as DScrollView).getScrollRectD(functionParams as String))
                    }
                    "setHeight" ->{
                        (_nativeObject as DScrollView).setHeightD(functionParams as String)
                    }

                    "setScrollFrameOffset" ->{
                        // The offset is always read from argument 1, so this function needs at
                        // least two arguments.
                        val offset = params.getJSONArray(1).get(1) as String

                        // The flag is only passed in the three-argument branch. The two-argument
                        // overload does not receive it.
                        var isAnimated = false

                        // The third argument is optional. Its presence selects the overload that
                        // takes the animation flag.
                        if(params.length() > 2){
                            // The animation argument must be a string. A JSON boolean makes the
                            // `as String` cast throw.
                            val animated = params.getJSONArray(2).get(1) as String
                            // Only a case-insensitive "true" turns animation on.
                            isAnimated = java.lang.Boolean.parseBoolean(animated)
                            (_nativeObject as DScrollView).setScrollFrameOffsetD(functionParams as String, offset, isAnimated)
                        }else{
                            (_nativeObject as DScrollView).setScrollFrameOffsetD(functionParams as String, offset)
                        }

                    }
                    "setCenterPos" ->{
                        (_nativeObject as DScrollView).setCenterPosD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setVisible" ->{
                        (_nativeObject as DScrollView).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setUseOnScroll" ->{
                        (_nativeObject as DScrollView).setUseOnScrollD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }

                    "updateView" ->{
                        (_nativeObject as DScrollView).updateViewD()
                    }


                }
            }
            "DPopup" -> {
                // Position and size setters pass strings through. setUseAnimation parses a
                // boolean.
                when (_functionName) {
                    "getUseAnimation" ->{
                        // The animation flag is returned as a boolean.
                        result.setResultBool((_nativeObject as DPopup).getUseAnimationD())
                    }

                    "setHeight" ->{
                        (_nativeObject as DPopup).setHeightD(functionParams as String)
                    }
                    "setTop" ->{
                        (_nativeObject as DPopup).setTopD(functionParams as String)
                    }
                    "setBackgroundImage" ->{
                        (_nativeObject as DPopup).setBackgroundImageD(functionParams as String)
                    }
                    "setUseAnimation" ->{
                        (_nativeObject as DPopup).setUseAnimationD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setLeft" ->{
                        (_nativeObject as DPopup).setLeftD(functionParams as String)
                    }
                    "setPosition" ->{
                        (_nativeObject as DPopup).setPositionD(functionParams as String)
                    }
                    "updateView" ->{
                        (_nativeObject as DPopup).updateViewD()
                    }

                    "isShowPopup" ->{
                        // The current shown state is returned as a boolean.
                        result.setResultBool((_nativeObject as DPopup).isShowPopupD())
                    }

                    "showPopup" ->{
                        (_nativeObject as DPopup).showPopupD()
                    }
                    "hidePopup" ->{
                        (_nativeObject as DPopup).hidePopupD()
                    }


                }
            }
            "DBalanceGaugeGraph" -> {
                // This is read before the function name is checked, so every call to this
                // component needs at least two arguments. Otherwise getJSONArray(1) throws
                // JSONException.
                val secondArg = params.getJSONArray(1).get(1) as String
                // setValue parses the first argument as a float and the second as a boolean.
                when (_functionName) {

                    "setValue" -> (_nativeObject as DBalanceGaugeGraph).setValueD(java.lang.Float.parseFloat(functionParams.toString()), java.lang.Boolean.parseBoolean(secondArg))
                }
            }
            "DBody" -> {
                // Body setters assign the raw string. setVisible follows the "true"-only boolean
                // rule.
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DBody).styleD = functionParams as String

                    "setHeight" -> (_nativeObject as DBody).heightD = functionParams as String

                    "updateBodyView" -> (_nativeObject as DBody).updateBodyViewD()

                    "updateView" -> (_nativeObject as DBody).updateViewD()

                    "setVisible" -> {
                        (_nativeObject as DBody).visibleD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    }

                }
            }
            "DGlobalManager" -> {
                // These calls ignore any argument and produce no result value.
                when (_functionName) {
                    "preloadChart" -> (_nativeObject as DGlobalManager).preloadChartD()

                    "showContactsPick" -> (_nativeObject as DGlobalManager).showContactsPickD()

                    "setRemoveLauncherView" -> (_nativeObject as DGlobalManager).setRemoveLauncherViewD()
                }
            }
            "DCalculateManager" -> {
                // calculation needs six arguments, and every one after the first must be a string.
                when (_functionName) {
                    "calculation" -> {
                        // decimalNum is passed on as a string, without parsing.
                        val decimalNum = params.getJSONArray(1).get(1) as String
                        // roundCal is also passed on as a string.
                        val roundCal = params.getJSONArray(2).get(1) as String
                        // digitCal is parsed as an int when the call is made below.
                        val digitCal = params.getJSONArray(3).get(1) as String
                        // roundDraw is parsed as an int when the call is made below.
                        val roundDraw = params.getJSONArray(4).get(1) as String
                        // Only a case-insensitive "true" enables the separator.
                        val appendSeparation = params.getJSONArray(5).get(1) as String
                        // Any NumberFormatException from the two int arguments is thrown here,
                        // before a result is stored.
                        result.setResultString((_nativeObject as DCalculateManager).calculationD(functionParams as String, decimalNum, roundCal, Integer.parseInt(digitCal), Integer.parseInt(roundDraw), java.lang.Boolean.parseBoolean(appendSeparation)))
                    }

                }
            }
            "DFormatManager" -> {
                // numberFormatter needs five string arguments. A number in any position makes the
                // `as String` cast throw.
                when (_functionName) {
                    "numberFormatter" -> result.setResultString((_nativeObject as DFormatManager).numberFormatterD(
                        functionParams as String,
                        params.getJSONArray(1).get(1) as String,
                        params.getJSONArray(2).get(1) as String,
                        params.getJSONArray(3).get(1) as String,
                        params.getJSONArray(4).get(1) as String
                    ))
                }
            }
            "DPopupManager" -> {
                // showToastPopup's second argument is parsed as an int. Every other function takes
                // at most one string.
                when (_functionName) {
                    "showProgress" ->{ (_nativeObject as DPopupManager).showProgressD() }
                    "hideProgress" ->{ (_nativeObject as DPopupManager).hideProgressD() }
                    "setProgressLoadingText" ->{ (_nativeObject as DPopupManager).setProgressLoadingTextD(functionParams as String) }
                    "showFloatingButton" ->{ (_nativeObject as DPopupManager).showFloatingButtonD(functionParams as String) }
                    "hideFloatingButton" ->{ (_nativeObject as DPopupManager).hideFloatingButtonD(functionParams as String) }
                    "showIndicator" ->{ (_nativeObject as DPopupManager).showIndicatorD(functionParams as String) }
                    "hideIndicator" ->{ (_nativeObject as DPopupManager).hideIndicatorD() }
                    "showToastPopup" ->{ (_nativeObject as DPopupManager).showToastPopupD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String)) }

                }
            }
            "DAnimationManager" -> {
                // All three values are read before the function name is checked, so any call to
                // this component needs at least four arguments.
                val fromPosition = params.getJSONArray(1).get(1) as String
                // toPosition is argument 2 and is passed on as a string.
                val toPosition = params.getJSONArray(2).get(1) as String
                // duration is parsed as a float only inside the matching branch.
                val duration = params.getJSONArray(3).get(1) as String
                // startTranslateAnimation is the only function handled for this component.
                when (_functionName) {
                    "startTranslateAnimation" -> {
                        // Without arg the animation is silently skipped. arg is passed on untyped.
                        if (arg != null) {
                            (_nativeObject as DAnimationManager).startTranslateAnimationD(functionParams as String, fromPosition, toPosition, java.lang.Float.parseFloat(duration), arg)
                        }
                    }
                }
            }
            "DDeviceManager" -> {
                // Getters here ignore functionParams. Only setRotate and extendScreenVisible read
                // it.
                when (_functionName) {
                    "getScreenSize" -> {
                        // The screen size is returned in the manager's string form.
                        result.setResultString((_nativeObject as DDeviceManager).getScreenSizeD())
                    }
                    "getPhoneScaledScreenSize" -> {
                        // The scaled size is returned in the manager's string form.
                        result.setResultString((_nativeObject as DDeviceManager).getPhoneScaledScreenSizeD())
                    }
                    "setRotate" -> {
                        (_nativeObject as DDeviceManager).setRotateD(functionParams as String)
                    }
                    "getOrientation" -> {
                        // The orientation is returned as a string.
                        result.setResultString((_nativeObject as DDeviceManager).getOrientationD())
                    }
                    "getDeviceName" -> {
                        // The device name is returned as a string.
                        result.setResultString((_nativeObject as DDeviceManager).getDeviceNameD())
                    }
                    "getDeviceId" -> {
                        // The device id is returned as a string.
                        result.setResultString((_nativeObject as DDeviceManager).getDeviceIdD())
                    }
                    "getMemoryStat" -> {
                        // The memory statistics are returned as a string.
                        result.setResultString((_nativeObject as DDeviceManager).getMemoryStatD())
                    }
                    "getOsVer" -> {
                        // The OS version is returned as a string.
                        result.setResultString((_nativeObject as DDeviceManager).getOsVerD())
                    }
                    "getDeviceIDForEzcert" -> {
                        // This id is returned as a string, separate from getDeviceId.
                        result.setResultString((_nativeObject as DDeviceManager).getDeviceIDForEzcertD())
                    }
                    "extendScreenVisible" -> {
                        // This call both takes a boolean argument and returns a boolean.
                        result.setResultBool((_nativeObject as DDeviceManager).extendScreenVisibleD((functionParams.toString().toBoolean())))
                    }
                    "getNavigationBar" -> {
                        // The navigation bar state is returned as a boolean.
                        result.setResultBool((_nativeObject as DDeviceManager).getNavigationBarD())
                    }
                    "startV3" -> {
                        (_nativeObject as DDeviceManager).startV3D()
                    }
                    "startV3Threat" -> {
                        (_nativeObject as DDeviceManager).startV3ThreatD()
                    }
                    "isNeedUpdateV3" -> {
                        // The update check is returned as a boolean.
                        result.setResultBool((_nativeObject as DDeviceManager).isNeedUpdateV3D())
                    }
                    "isTablet" -> {
                        // The tablet check is returned as a boolean.
                        result.setResultBool((_nativeObject as DDeviceManager).isTabletD())
                    }

                }
            }
            "DSensorManager" -> {
                // stateLock and setRotateEvent parse a boolean. The other functions take no
                // argument.
                when (_functionName) {
                    "lockRotate" -> {
                        (_nativeObject as DSensorManager).lockRotateD()
                    }
                    "unlockRotate" -> {
                        (_nativeObject as DSensorManager).unlockRotateD()
                    }
                    "stateLock" -> {
                        (_nativeObject as DSensorManager).stateLockD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setRotateEvent" -> {
                        (_nativeObject as DSensorManager).setRotateEventD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "getRotateLock" -> {
                        // The rotation lock state is returned as a boolean.
                        result.setResultBool((_nativeObject as DSensorManager).getRotateLockD())
                    }
                    "getDeviceAutoRotate" -> {
                        // The device setting is returned as a boolean.
                        result.setResultBool((_nativeObject as DSensorManager).getDeviceAutoRotateD())
                    }
                }
            }
            "DPermissionManager" -> {
                // This is the only function handled for this manager, and it returns a boolean.
                when (_functionName) {
                    "checkAllPermissionsAreGranted" -> {
                        // The combined permission check is returned as a boolean.
                        result.setResultBool((_nativeObject as DPermissionManager).checkAllPermissionsAreGrantedD())
                    }
                }
            }
            "DPushManager" -> {
                // ignoreForegroundPushEffect requires a JSONArray argument. A string throws
                // ClassCastException.
                when (_functionName) {
                    "clearPushParseInfo" -> {
                        (_nativeObject as DPushManager).clearPushParseInfoD()
                    }
                    "setPushParseInfo" -> {
                        // The argument is read without a cast so its type can be tested before any
                        // conversion.
                        val jsonData = functionParams
                        // An empty array, a flat array or a non-array is ignored. It does not
                        // clear existing info, which is done only by clearPushParseInfo.
                        if (jsonData is JSONArray && jsonData.length() > 0 && jsonData.get(0) is JSONArray) {
                            // The input is converted to an array of string arrays before it is
                            // handed on.
                            val arrs = jsonArrayToStringArrayOfArray(jsonData)
                            // A null conversion leaves the existing info unchanged.
                            if (arrs != null) {
                                // The manager receives this second conversion, taken from a new
                                // JSONArray built over the first result.
                                val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                (_nativeObject as DPushManager).setPushParseInfoD(datas)
                            }
                        }
                    }
                    "getBadgeCount" -> {
                        // The badge count is returned as an int.
                        result.setResultInt((_nativeObject as DPushManager).getBadgeCountD())
                    }
                    "ignoreForegroundPushEffect" -> {
                        (_nativeObject as DPushManager).ignoreForegroundPushEffectD(jsonArrayToStringArray(functionParams as JSONArray))
                    }

                }
            }
            else -> {
            }
        }

        // This must use the same condition as the start-time check, or the elapsed time is
        // measured from a stale start.
        if (App.globalState.isReleaseOnly) {
            // The nanoseconds are converted to seconds as a float. For example, 2,500,000 ns gives
            // 0.0025 and logs as "0.002500".
            val tick = (System.nanoTime() - speed_direct_method_tick_begin) / 1000000000.0f
            // The component id is used when the object implements DCommonCompProtocol. Otherwise
            // compid is used.
            val tag = if (_nativeObject is DCommonCompProtocol) (_nativeObject as DCommonCompProtocol).getIdD() else compid
            // Arguments sent to a password input are kept out of the log
            val loggedData: Any = if (_nativeObject is DPWInput) "[hidden]" else params
            // The function name is left-aligned and padded to 30 characters. String.format uses
            // the default locale, so the decimal separator follows the device locale.
            DLog.i(this, "Direct Speed Check - Function Call, tick: [" + String.format("%.6f", tick) +
                    "], Name: [" + String.format("%-30s", _functionName) +
                    "], ctrl: [" + _nativeObject.javaClass.simpleName +
                    "}], id: [" + tag + "] jsonData : [" + loggedData)
        }

        // A void call returns null even if a branch wrote into result. Callers must treat null as
        // "no return value".
        if (result.getResultType() == DFunctionResult.Type.VOID.id) {
            // The result object has still been changed: its resultType is set.
            return null
        }

        // This is the same instance the caller passed in. If no branch matched, only its type has
        // been set.
        return result
    }

}
