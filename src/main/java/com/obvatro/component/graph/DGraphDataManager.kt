/*
 * Keeps process-wide caches of chart candle lists, per-code data and JSON properties for graphs,
 * each keyed by data code, period type and period. Callers store data with the set methods and
 * read it back with the matching getters, passing the same three values. The maps start null and
 * the first setter that needs one creates it, so before that every getter returns null. clearData
 * empties the maps that exist but keeps them allocated.
 */
package com.obvatro.component.graph

import com.obvatro.component.graph.DSimpleCandleGraph.CandleData
import com.obvatro.component.graph.DSimpleCandleGraph.CodeData
import com.obvatro.component.graph.DSimpleCandleGraph.PeriodType

import org.json.JSONObject

object DGraphDataManager {
    @JvmField
    var graphDataMap: HashMap<String, ArrayList<CandleData>>? = null
    @JvmField
    var codeDataMap: HashMap<String,CodeData>? = null
    @JvmField
    var propertyMap: HashMap<String, JSONObject>? = null

    /**
     * Joins the three parts with underscores, using the string form of periodType; for example,
     * code "A" and period 5 give "A_" + periodType + "_5".
     */
    private fun getChartDataKey(
        dataCode : String,
        periodType: PeriodType,
        period: Int
    ): String {
        return dataCode + "_" + periodType + "_" + period
    }

    /**
     * Builds the same string as getChartDataKey, so one triple addresses matching entries in all
     * three maps.
     */
    private fun getCodeDataKey(
        dataCode : String,
        periodType: PeriodType,
        period: Int
    ): String {
        return dataCode + "_" + periodType + "_" + period
    }

    fun clearData() {
        graphDataMap?.clear()
        codeDataMap?.clear()
        propertyMap?.clear()
    }
    
    fun getChartDataArray(
        _dataCode : String,
        _periodType: PeriodType,
        _period: Int
    ): ArrayList<CandleData>? {
        val key = getChartDataKey(_dataCode, _periodType, _period)
        return graphDataMap?.get(key)
    }

    fun getCodeData(
        _dataCode : String,
        _periodType: PeriodType,
        _period: Int
    ): CodeData? {
        val key = getCodeDataKey(_dataCode, _periodType, _period)
        return codeDataMap?.get(key)
    }

    fun getProperty(
        _dataCode : String,
        _periodType: PeriodType,
        _period: Int
    ): JSONObject? {
        val key = getChartDataKey(_dataCode, _periodType, _period)
        return propertyMap?.get(key)
    }

    fun setChartDataArray(
        _dataCode : String,
        _periodType: PeriodType,
        _period: Int,
        _dataList: ArrayList<CandleData>
    ) {
        val key = getChartDataKey(_dataCode, _periodType, _period)

        if (graphDataMap == null) graphDataMap = HashMap()
        // Stores a new list built by passing each element to the CandleData constructor, so later
        // changes to the caller's list do not change which items are cached.
        graphDataMap?.set(key, ArrayList(_dataList.map { CandleData(it) }))
    }

    fun setCodeData(
        _dataCode : String,
        _periodType: PeriodType,
        _period: Int,
        _data: CodeData
    ) {
        val key = getCodeDataKey(_dataCode, _periodType, _period)

        if (codeDataMap == null) codeDataMap = HashMap()
        codeDataMap?.set(key, _data)
    }

    fun setProperty(
        _dataCode : String,
        _periodType: PeriodType,
        _period: Int,
        _property: JSONObject
    ) {
        val key = getChartDataKey(_dataCode, _periodType, _period)

        if (propertyMap == null) propertyMap = HashMap()
        propertyMap?.set(key, _property)
    }
}
