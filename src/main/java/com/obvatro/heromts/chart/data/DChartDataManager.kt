/*
 * Keeps in-memory chart series: candle records keyed by data code, period type and interval;
 * numeric columns derived from those candles; and per-code indicator, market, finance and extra
 * series. The candle setter, appender, last-record updater and front remover each change the
 * candle list and then change the derived columns the same way, so the columns stay aligned with
 * the candles. syncDateTime takes every candle series whose data code contains the origin suffix
 * and lays them onto one shared, sorted date or date-time axis. It fills gaps with blank records
 * and stores each result under the key with the suffix removed. The request and receive key
 * helpers build strings in one shared pattern, from the stored first record or from a packet's
 * first or last date and time.
 */
package com.obvatro.heromts.chart.data

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.DMTSChartView.PeriodType
import com.obvatro.heromts.chart.data.packet.DChartPacketData
import com.obvatro.heromts.chart.util.removeFirst
import kotlin.math.max

class DChartDataManager {

    /**
     * One candle record. Prices and volumes start as NaN and date and time start as -1, so a
     * record made with the no-arg constructor has no values until its fields are set.
     */
    class ChartData {
        var date = -1
        var time = -1
        var openPrice = Double.NaN
        var highPrice = Double.NaN
        var lowPrice = Double.NaN
        var closePrice = Double.NaN
        var volume = Double.NaN
        var value = Double.NaN
        var oi = Double.NaN
        var basis = Double.NaN
        var correctedPriceName = ""
        var correctedPriceRatio = ""
        var text = ""
        /**
         * Only syncDateTime's intraday and tick branches set this to true, on the placeholders
         * they insert. The daily branch leaves it false on its gap records.
         */
        var isEmpty = false

        constructor()

        /**
         * Copies each field one by one. All fields are numbers or strings, so the new record
         * shares no mutable state with the source. setChartDataArray uses this to keep its stored
         * list separate from the caller's.
         */
        constructor(_chartData: ChartData) {
            date = _chartData.date
            time = _chartData.time
            openPrice = _chartData.openPrice
            highPrice = _chartData.highPrice
            lowPrice = _chartData.lowPrice
            closePrice = _chartData.closePrice
            volume = _chartData.volume
            value = _chartData.value
            oi = _chartData.oi
            basis = _chartData.basis
            correctedPriceName = _chartData.correctedPriceName
            correctedPriceRatio = _chartData.correctedPriceRatio
            text = _chartData.text
            isEmpty = _chartData.isEmpty
        }

        /**
         * Compares date, time and the four prices only; volume, value, oi, basis and the text
         * fields are ignored. This is an overload that takes ChartData, not an override of
         * Any.equals, so == and collections still compare by reference. The prices are Double, and
         * NaN never equals NaN, so two records with any unset price always compare unequal, for
         * example two fresh ChartData() instances.
         */
        fun equals(_chartData: ChartData): Boolean {
            if (date != _chartData.date) {
                return false
            }
            if (time != _chartData.time) {
                return false
            }
            return openPrice == _chartData.openPrice &&
                    highPrice == _chartData.highPrice &&
                    lowPrice == _chartData.lowPrice &&
                    closePrice == _chartData.closePrice
        }
    }

    /**
     * Generic record of ten value strings and five text strings under a date and time. Date and
     * time start at Int.MIN_VALUE, not the -1 that ChartData uses.
     */
    class ExtraData {
        var date = Int.MIN_VALUE
        var time = Int.MIN_VALUE
        var value1 = ""
        var value2 = ""
        var value3 = ""
        var value4 = ""
        var value5 = ""
        var value6 = ""
        var value7 = ""
        var value8 = ""
        var value9 = ""
        var value10 = ""
        var text1 = ""
        var text2 = ""
        var text3 = ""
        var text4 = ""
        var text5 = ""

        constructor()

        /**
         * Copies all seventeen fields. setExtraData uses this so stored lists are separate from
         * the caller's.
         */
        constructor(_extraData: ExtraData) {
            date = _extraData.date
            time = _extraData.time
            value1 = _extraData.value1
            value2 = _extraData.value2
            value3 = _extraData.value3
            value4 = _extraData.value4
            value5 = _extraData.value5
            value6 = _extraData.value6
            value7 = _extraData.value7
            value8 = _extraData.value8
            value9 = _extraData.value9
            value10 = _extraData.value10
            text1 = _extraData.text1
            text2 = _extraData.text2
            text3 = _extraData.text3
            text4 = _extraData.text4
            text5 = _extraData.text5
        }
    }

    /**
     * A single financial value with a quarter label and an audit code and text. setFinanceData
     * stores these per data code and finance index, with no period or interval.
     */
    class FinanceData {
        var date = Int.MIN_VALUE
        var time = Int.MIN_VALUE
        var value = Double.NaN
        var quarter = ""
        var auditText = ""
        var auditCode = 0

        constructor()

        constructor(_financeData: FinanceData) {
            date = _financeData.date
            time = _financeData.time
            value = _financeData.value
            quarter = _financeData.quarter
            auditCode = _financeData.auditCode
            auditText = _financeData.auditText
        }
    }

    /**
     * A titled value with a description at a date and time. Stored per data code, market key,
     * period and interval.
     */
    class MarketData {
        var date = Int.MIN_VALUE
        var time = Int.MIN_VALUE
        var value = Double.NaN
        var title = ""
        var description = ""

        constructor()

        constructor(_marketData: MarketData) {
            date = _marketData.date
            time = _marketData.time
            value = _marketData.value
            title = _marketData.title
            description = _marketData.description
        }
    }

    companion object {
        /**
         * Marker inside a data code that flags a series as an unaligned original. syncDateTime
         * collects only the chart keys that contain it and writes each aligned result under the
         * same key with this text removed.
         */
        const val originalDataCodeSuffix = "_CHART_DATA_ORIGIN"

    }

    /**
     * Candle lists keyed by getChartDataKey; for example, code A with interval 1 gives
     * "A_<period>_1". The map holds both the suffixed originals and the aligned lists syncDateTime
     * derives from them.
     */
    private val chartDataMap = HashMap<String, ArrayList<ChartData>>()
    /**
     * Derived columns keyed by getCachedChartDataKey. Field indices 0 to 6 and 8 to 11 are filled;
     * index 7 is not written by any method here.
     */
    private val cachedChartDataMap = HashMap<String, ArrayList<Double>>()
    /**
     * Two levels: data code first, then dataName_period_interval, mapping to a value list stored
     * as given, without copying.
     */
    private val codeIndicatorDataMap = HashMap<String, HashMap<String, ArrayList<Double>>>()
    /**
     * Two levels: data code first, then marketKey_period_interval, mapping to copied MarketData
     * lists.
     */
    private val codeMarketDataMap = HashMap<String, HashMap<String, ArrayList<MarketData>>>()
    /**
     * Two levels: data code first, then finance index, mapping to copied FinanceData lists.
     */
    private val codeFinanceDataMap = HashMap<String, HashMap<String, ArrayList<FinanceData>>>()
    /**
     * Two levels: data code first, then data type, mapping to copied ExtraData lists.
     */
    private val codeExtraDataMap = HashMap<String, HashMap<String, ArrayList<ExtraData>>>()
    /**
     * The last merged axis built by syncDateTime for hour, minute, second or tick periods, as
     * date*1000000+time values. The daily branch does not change it.
     */
    private var mergedDatetimeArray = ArrayList<Long>()

    /**
     * Returns the stored list itself, so any change the caller makes to it changes the stored
     * candles without updating the derived columns.
     */
    fun getChartDataArray(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int): ArrayList<ChartData>? {
        val chartDataKey = getChartDataKey(_dataCode, _periodType, interval)
        return chartDataMap[chartDataKey]
    }

    /**
     * Stores copies of the records, but builds the columns from _dataList directly. The columns
     * hold plain Double values, so later edits to the caller's records affect neither the stored
     * list nor the columns. Any earlier list and columns under the same key are replaced.
     */
    fun setChartDataArray(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int, _dataList: ArrayList<ChartData>) {
        val chartDataKey = getChartDataKey(_dataCode, _periodType, interval)
        chartDataMap[chartDataKey] = ArrayList(_dataList.map { ChartData(it) })

        setCachedChartDataArray(_dataCode, _periodType, interval, _dataList)
    }

    fun getCachedChartDataArray(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int, fieldIndex: Int): ArrayList<Double>? {
        val cachedChartDataKey = getCachedChartDataKey(_dataCode, _periodType, interval, fieldIndex)
        return cachedChartDataMap[cachedChartDataKey]
    }

    /**
     * Rebuilds every column for the key from scratch: 0 close, 1 open, 2 high, 3 low, 4 the
     * midpoint of high and low, 5 the mean of high, low and close, 6 volume, 8 date, 9 time, 10
     * packed date-time, 11 date shifted by six digits. For high 12, low 8 and close 10, column 4
     * is 10.0 and column 5 is 10.0. addCachedChartData, updateChartData and
     * removeChartDataFromFirst repeat this same index-to-field mapping, so a change here must be
     * made in all four places.
     */
    private fun setCachedChartDataArray(dataCode: String, periodType: PeriodType, interval: Int, list: ArrayList<ChartData>) {
        setCachedChartDataArray(dataCode, periodType, interval, 0, ArrayList(list.map{ it.closePrice }))
        setCachedChartDataArray(dataCode, periodType, interval, 1, ArrayList(list.map{ it.openPrice }))
        setCachedChartDataArray(dataCode, periodType, interval, 2, ArrayList(list.map{ it.highPrice }))
        setCachedChartDataArray(dataCode, periodType, interval, 3, ArrayList(list.map{ it.lowPrice }))
        setCachedChartDataArray(dataCode, periodType, interval, 4, ArrayList(list.map{ (it.lowPrice + it.highPrice) / 2.0 }))
        setCachedChartDataArray(dataCode, periodType, interval, 5, ArrayList(list.map{ (it.highPrice + it.lowPrice + it.closePrice) / 3.0 }))
        setCachedChartDataArray(dataCode, periodType, interval, 6, ArrayList(list.map{ it.volume }))
        setCachedChartDataArray(dataCode, periodType, interval, 8, ArrayList(list.map{ it.date.toDouble() }))
        setCachedChartDataArray(dataCode, periodType, interval, 9, ArrayList(list.map{ it.time.toDouble() }))
        // Packs date and time into one number, with time in the low six digits. Date 7 and time
        // 93000 give 7093000.0; syncDateTime splits this back by dividing by 1000000 and taking
        // the remainder.
        setCachedChartDataArray(dataCode, periodType, interval, 10, ArrayList(list.map{ it.date.toDouble() * 1000000.0 + it.time.toDouble() }))
        setCachedChartDataArray(dataCode, periodType, interval, 11, ArrayList(list.map{ it.date.toDouble() * 1000000.0 }))
    }

    private fun setCachedChartDataArray(dataCode: String, periodType: PeriodType, interval: Int, fieldIndex: Int, list: ArrayList<Double>) {
        val cachedChartDataKey = getCachedChartDataKey(dataCode, periodType, interval, fieldIndex)
        cachedChartDataMap[cachedChartDataKey] = list
    }

    /**
     * Appends the given instance without copying, and only when a list already exists for the key;
     * before setChartDataArray has been called, this does nothing. Putting the same list back into
     * the map changes nothing.
     */
    fun addChartData(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int, _chartData: ChartData) {
        val chartDataKey = getChartDataKey(_dataCode, _periodType, interval)
        val list = chartDataMap[chartDataKey]
        if (list != null) {
            list.add(_chartData)
            chartDataMap[chartDataKey] = list

            addCachedChartData(_dataCode, _periodType, interval, _chartData)
        }
    }

    /**
     * Appends one value to each column using the bulk builder's mapping, so every existing column
     * grows by one along with the candle list.
     */
    private fun addCachedChartData(dataCode: String, periodType: PeriodType, interval: Int, data: ChartData) {
        addCachedChartData(dataCode, periodType, interval, 0, data.closePrice)
        addCachedChartData(dataCode, periodType, interval, 1, data.openPrice)
        addCachedChartData(dataCode, periodType, interval, 2, data.highPrice)
        addCachedChartData(dataCode, periodType, interval, 3, data.lowPrice)
        addCachedChartData(dataCode, periodType, interval, 4, (data.lowPrice + data.highPrice) / 2.0)
        addCachedChartData(dataCode, periodType, interval, 5, (data.highPrice + data.lowPrice + data.closePrice) / 3.0)
        addCachedChartData(dataCode, periodType, interval, 6, data.volume)
        addCachedChartData(dataCode, periodType, interval, 8, data.date.toDouble())
        addCachedChartData(dataCode, periodType, interval, 9, data.time.toDouble())
        addCachedChartData(dataCode, periodType, interval, 10, data.date.toDouble() * 1000000.0 + data.time)
        addCachedChartData(dataCode, periodType, interval, 11, data.date.toDouble() * 1000000.0)
    }

    /**
     * Skips a column whose list was never created, so columns only grow after setChartDataArray
     * has made them.
     */
    private fun addCachedChartData(dataCode: String, periodType: PeriodType, interval: Int, fieldIndex: Int, d: Double) {
        val cachedChartDataKey = getCachedChartDataKey(dataCode, periodType, interval, fieldIndex)
        val list = cachedChartDataMap[cachedChartDataKey]
        if (list != null) {
            list.add(d)
            cachedChartDataMap[cachedChartDataKey] = list
        }
    }

    /**
     * Replaces the last candle with the given instance and rewrites the last entry of each column
     * to match. A missing or empty list leaves everything unchanged, and nothing is appended.
     */
    fun updateChartData(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int, _chartData: ChartData) {
        val chartDataKey = getChartDataKey(_dataCode, _periodType, interval)
        val list = chartDataMap[chartDataKey]
        if (list != null) {
            val lastIndex = list.lastIndex
            if (lastIndex >= 0) {
                list[lastIndex] = _chartData
                chartDataMap[chartDataKey] = list

                updateCachedChartData(_dataCode, _periodType, interval, 0, _chartData.closePrice)
                updateCachedChartData(_dataCode, _periodType, interval, 1, _chartData.openPrice)
                updateCachedChartData(_dataCode, _periodType, interval, 2, _chartData.highPrice)
                updateCachedChartData(_dataCode, _periodType, interval, 3, _chartData.lowPrice)
                updateCachedChartData(_dataCode, _periodType, interval, 4, (_chartData.lowPrice + _chartData.highPrice) / 2.0)
                updateCachedChartData(_dataCode, _periodType, interval, 5, (_chartData.highPrice + _chartData.lowPrice + _chartData.closePrice) / 3.0)
                updateCachedChartData(_dataCode, _periodType, interval, 6, _chartData.volume)
                updateCachedChartData(_dataCode, _periodType, interval, 8, _chartData.date.toDouble())
                updateCachedChartData(_dataCode, _periodType, interval, 9, _chartData.time.toDouble())
                updateCachedChartData(_dataCode, _periodType, interval, 10, _chartData.date.toDouble() * 1000000.0 + _chartData.time)
                updateCachedChartData(_dataCode, _periodType, interval, 11, _chartData.date.toDouble() * 1000000.0)
            }
        }
    }

    /**
     * Drops count records from the front of the candle list with the util removeFirst, then trims
     * each column by the same count. Each column is checked separately, so the columns are trimmed
     * even when the candle list is missing or empty.
     */
    fun removeChartDataFromFirst(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int, count: Int = 1) {
        val chartDataKey = getChartDataKey(_dataCode, _periodType, interval)
        val list = chartDataMap[chartDataKey]
        if (list != null && list.size > 0) {
            list.removeFirst(count)
            chartDataMap[chartDataKey] = list
        }

        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 0, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 1, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 2, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 3, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 4, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 5, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 6, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 8, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 9, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 10, count)
        removeCachedChartDataFromFirst(_dataCode, _periodType, interval, 11, count)
    }

    /**
     * Overwrites only the last entry. A missing or empty column is left as it is.
     */
    private fun updateCachedChartData(dataCode: String, periodType: PeriodType, interval: Int, fieldIndex: Int, d: Double) {
        val cachedChartDataKey = getCachedChartDataKey(dataCode, periodType, interval, fieldIndex)
        val list = cachedChartDataMap[cachedChartDataKey]
        if (list != null) {
            val lastIndex = list.lastIndex
            if (lastIndex >= 0) {
                list[lastIndex] = d
                cachedChartDataMap[cachedChartDataKey] = list
            }
        }
    }

    /**
     * With the default count of 1, only the oldest entry is dropped. Missing or empty columns are
     * skipped.
     */
    private fun removeCachedChartDataFromFirst(dataCode: String, periodType: PeriodType, interval: Int, fieldIndex: Int, count: Int = 1) {
        val cachedChartDataKey = getCachedChartDataKey(dataCode, periodType, interval, fieldIndex)
        val list = cachedChartDataMap[cachedChartDataKey]
        if (list != null && list.size > 0) {
            list.removeFirst(count)
            cachedChartDataMap[cachedChartDataKey] = list
        }
    }

    /**
     * Looks up the code's inner map first. Returns null when the code has no indicators or this
     * name, period and interval were never set; otherwise returns the stored list itself.
     */
    fun getIndicatorData(_dataCode: String, _dataName: String, _periodType: DMTSChartView.PeriodType, interval: Int): ArrayList<Double>? {
        val indicatorDataKey = getIndicatorDataKey(_dataName, _periodType, interval)
        val tmp = codeIndicatorDataMap[_dataCode]
        if (tmp != null) {
            return tmp[indicatorDataKey]
        }
        return null
    }

    /**
     * Creates the code's inner map on first use, then stores _dataList by reference, so later
     * changes the caller makes to it show up in later reads. A repeat call with the same name,
     * period and interval replaces the stored list.
     */
    fun setIndicatorData(_dataCode: String, _dataName: String, _periodType: DMTSChartView.PeriodType, interval: Int, _dataList: ArrayList<Double>) {
        if (codeIndicatorDataMap[_dataCode] == null) {
            codeIndicatorDataMap[_dataCode] = HashMap()
        }

        val indicatorDataKey = getIndicatorDataKey(_dataName, _periodType, interval)
        val tmp = codeIndicatorDataMap[_dataCode]
        if (tmp != null) {
            tmp[indicatorDataKey] = _dataList
        }
    }

    /**
     * Returns null when the code or the key, period and interval combination has no entry.
     */
    fun getMarketData(_dataCode: String, _marketDataKey: String, _periodType: DMTSChartView.PeriodType, interval: Int): ArrayList<MarketData>? {
        val marketDataKey = getMarketDataKey(_marketDataKey, _periodType, interval)
        val tmp = codeMarketDataMap[_dataCode]
        if (tmp != null) {
            return tmp[marketDataKey]
        }
        return null
    }

    /**
     * Creates the code's inner map on first use and stores copies made by the MarketData copy
     * constructor, replacing any list under the same key.
     */
    fun setMarketData(_dataCode: String, _marketDataKey: String, _periodType: DMTSChartView.PeriodType, interval: Int, _dataList: ArrayList<MarketData>) {
        if (codeMarketDataMap[_dataCode] == null) {
            codeMarketDataMap[_dataCode] = HashMap()
        }

        val marketDataKey = getMarketDataKey(_marketDataKey, _periodType, interval)
        val tmp = codeMarketDataMap[_dataCode]
        if (tmp != null) {
            tmp[marketDataKey] = ArrayList(_dataList.map { MarketData(it) })
        }
    }

    /**
     * Keyed only by code and finance index; returns null when either level is missing.
     */
    fun getFinanceData(_dataCode: String, _financeIndex: String): ArrayList<FinanceData>? {
        val tmp = codeFinanceDataMap[_dataCode]
        if (tmp != null) {
            return tmp[_financeIndex]
        }
        return null
    }

    /**
     * Creates the inner map on first use and stores FinanceData copies, replacing any earlier list
     * for the index.
     */
    fun setFinanceData(_dataCode: String, _financeIndex: String, _dataList: ArrayList<FinanceData>) {
        if (codeFinanceDataMap[_dataCode] == null) {
            codeFinanceDataMap[_dataCode] = HashMap()
        }

        val tmp = codeFinanceDataMap[_dataCode]
        if (tmp != null) {
            tmp[_financeIndex] = ArrayList(_dataList.map { FinanceData(it) })
        }
    }

    /**
     * Keyed only by code and data type; returns null when either level is missing.
     */
    fun getExtraData(_dataCode: String, _dataType: String): ArrayList<ExtraData>? {
        val tmp = codeExtraDataMap[_dataCode]
        if (tmp != null) {
            return tmp[_dataType]
        }
        return null
    }

    /**
     * Creates the inner map on first use and stores ExtraData copies, replacing any earlier list
     * for the type.
     */
    fun setExtraData(_dataCode: String, _dataType: String, _dataList: ArrayList<ExtraData>) {
        if (codeExtraDataMap[_dataCode] == null) {
            codeExtraDataMap[_dataCode] = HashMap()
        }

        val tmp = codeExtraDataMap[_dataCode]
        if (tmp != null) {
            tmp[_dataType] = ArrayList(_dataList.map { ExtraData(it) })
        }
    }

    /**
     * Removes only the entry for this key, period and interval. The code's inner map stays, even
     * when it becomes empty.
     */
    fun clearMarketData(_dataCode: String, _marketDataKey: String, _periodType: DMTSChartView.PeriodType, interval: Int) {
        val marketDataKey = getMarketDataKey(_marketDataKey, _periodType, interval)
        val tmp = codeMarketDataMap[_dataCode]
        if (tmp != null) {
            tmp.remove(marketDataKey)
        }
    }

    /**
     * Removes the list for one finance index. Other indices and the code's inner map stay.
     */
    fun clearFinanceData(_dataCode: String, _financeIndex: String) {
        val tmp = codeFinanceDataMap[_dataCode]
        if (tmp != null) {
            tmp.remove(_financeIndex)
        }
    }

    /**
     * Removes the code's indicator entries whose key starts with the prefix. Keys begin with the
     * data name, so the prefix matches by name: prefix "X" removes both "X1_..." and "X2_...".
     * filter first copies the matching keys into a separate list, so removal does not change the
     * key set while it is being iterated.
     */
    fun clearGraphData(_dataCode: String, _dataNamePrefix: String) {
        val indicatorDataMap = codeIndicatorDataMap[_dataCode]
        if (indicatorDataMap != null) {
            val keys = indicatorDataMap.keys.filter { it.startsWith(_dataNamePrefix) }
            for (key in keys) {
                codeIndicatorDataMap[_dataCode]?.remove(key)
            }
        }
    }

    /**
     * Empties all six maps. Any list a caller still holds from an earlier get stays as it was.
     */
    fun clearData() {
        chartDataMap.clear()
        cachedChartDataMap.clear()
        codeIndicatorDataMap.clear()
        codeMarketDataMap.clear()
        codeFinanceDataMap.clear()
        codeExtraDataMap.clear()
    }

    /**
     * Format code_period_interval. A code that contains the origin suffix yields a key that
     * syncDateTime treats as an original.
     */
    private fun getChartDataKey(dataCode: String, periodType: PeriodType, interval: Int): String {
        return "${dataCode}_${periodType}_$interval"
    }

    /**
     * The chart key plus the field index, so each derived column has its own entry.
     */
    private fun getCachedChartDataKey(dataCode: String, periodType: PeriodType, interval: Int, fieldIndex: Int): String {
        return "${dataCode}_${periodType}_${interval}_${fieldIndex}"
    }

    private fun getIndicatorDataKey(dataName: String, periodType: PeriodType, interval: Int): String {
        return "${dataName}_${periodType}_$interval"
    }

    private fun getMarketDataKey(marketDataKey: String, periodType: PeriodType, interval: Int): String {
        return "${marketDataKey}_${periodType}_$interval"
    }

    /**
     * Builds chartDataKey_date_time from the packet: the last date and time entries when
     * isReversed is set, otherwise the first, each trimmed. A missing entry gives an empty part,
     * so an empty packet yields "A_<period>_1__". The result uses the same pattern as
     * getChartDataRequestKey.
     */
    fun getChartDataReceiveKey(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int, _packet: DChartPacketData): String {
        val chartDataKey = getChartDataKey(_dataCode, _periodType, interval)
        val date= if (_packet.isReversed) {
            _packet.dateArray.lastOrNull()
        } else {
            _packet.dateArray.firstOrNull()
        }?.trim()?.toString() ?: ""
        val time = if (_packet.isReversed) {
            _packet.timeArray.lastOrNull()
        } else {
            _packet.timeArray.firstOrNull()
        }?.trim()?.toString() ?: ""
        return "${chartDataKey}_${date}_${time}"
    }

    /**
     * Builds the same pattern from the first stored record. A date or time equal to Int.MIN_VALUE
     * becomes an empty part. Returns an empty string when no list exists for the key or the list
     * is empty.
     */
    fun getChartDataRequestKey(_dataCode: String, _periodType: DMTSChartView.PeriodType, interval: Int): String {
        val chartDataKey = getChartDataKey(_dataCode, _periodType, interval)
        val list = chartDataMap[chartDataKey]
        if (list != null) {
            val chartData = list.firstOrNull()
            if (chartData != null) {
                return chartDataKey +
                        "_" + (if (chartData.date != Int.MIN_VALUE) "${chartData.date}" else "") +
                        "_" + (if (chartData.time != Int.MIN_VALUE) "${chartData.time}" else "")
            }
        }
        return ""
    }

    /**
     * The largest list size across all candle entries, counting suffixed originals and aligned
     * lists alike. Returns 0 when the map is empty.
     */
    fun getMaxDataCount(): Int {
        var result = 0
        for (key in chartDataMap.keys) {
            val data = chartDataMap[key] ?: continue
            result = max(result, data.size)
        }
        return result
    }

    /**
     * Aligns all origin-suffixed series onto one axis when the map holds more than one entry,
     * choosing the daily, intraday or tick branch by period type. Keys are gathered by suffix
     * alone, so suffixed entries for any period or interval take part. Each aligned list replaces
     * whatever the stripped key held before.
     */
    fun syncDateTime(_periodType: DMTSChartView.PeriodType, interval: Int) {
        if (chartDataMap.size > 1) {
            if (_periodType == DMTSChartView.PeriodType.PERIOD_DAY ||
                _periodType == DMTSChartView.PeriodType.PERIOD_WEEK ||
                _periodType == DMTSChartView.PeriodType.PERIOD_MONTH ||
                _periodType == DMTSChartView.PeriodType.PERIOD_YEAR ||
                _periodType == DMTSChartView.PeriodType.PERIOD_QUARTER) {
                // Daily, weekly, monthly, yearly and quarterly periods align by date only: the
                // dates from every original are pooled, de-duplicated and sorted.
                val dateArray = ArrayList<Int>()

                val keyList = chartDataMap.keys.filter { it.contains(originalDataCodeSuffix) }
                for (key in keyList) {
                    val list = chartDataMap[key] ?: continue
                    for (item in list) {
                        dateArray.add(item.date)
                    }
                }

                // For each original, walks the merged dates and scans the list forward from the
                // last match. The scan stops at the first later date, so each list must be sorted
                // by ascending date. Example: original dates [1, 3] against merged [1, 2, 3] give
                // [record 1, a blank with date 2, record 3].
                dateArray.distinct().sorted().let { sortedList ->
                    for (key in keyList) {
                        val list = chartDataMap[key] ?: continue
                        val listIndices = IntRange(0, list.lastIndex)
                        val tmp = ArrayList<ChartData>()
                        // Index of the last matched record. The next scan starts there rather than
                        // after it, which works because the merged dates are distinct and
                        // increasing.
                        var prevIndex = 0
                        for (i in sortedList.indices) {
                            var willBeEmptyItem = true
                            for (j in listIndices) {
                                if (j < prevIndex) {
                                    continue
                                }
                                if (list.size <= prevIndex) {
                                    break
                                }
                                val item = list[j]
                                if (item.date == sortedList[i]) {
                                    tmp.add(item)
                                    prevIndex = j
                                    willBeEmptyItem = false
                                    break
                                } else if (item.date > sortedList[i]) {
                                    break
                                }
                            }
                            // A gap record sets only its date. Time stays -1, prices stay NaN and
                            // isEmpty stays false, unlike the placeholders in the intraday and
                            // tick branches.
                            if (willBeEmptyItem) {
                                tmp.add(ChartData().apply {
                                    date = sortedList[i]
                                })
                            }
                        }
                        // Writes under the key with the suffix removed and keeps the original. The
                        // stripped key no longer contains the suffix, so later calls do not
                        // collect it as an original.
                        chartDataMap[key.replace(originalDataCodeSuffix, "")] = tmp
                    }
                }
            }

            if (_periodType == DMTSChartView.PeriodType.PERIOD_HOUR || _periodType == DMTSChartView.PeriodType.PERIOD_MINUTE || _periodType == DMTSChartView.PeriodType.PERIOD_SECOND)    //시세 주기가 시, 분, 초이면
            {
                // Hour, minute and second periods align on packed date-time. Records with time 0
                // or less are left out of both the axis and the aligned lists.
                var dateArray = ArrayList<Long>()

                val keyList = chartDataMap.keys.filter { it.contains(originalDataCodeSuffix) }
                for (key in keyList) {
                    val list = chartDataMap[key] ?: continue
                    for (item in list) {
                        if (item.time > 0) {
                            val date = item.date
                            val time = item.time
                            // date is Int, but the 1000000L literal makes the product a Long, so
                            // the packed value does not overflow Int.
                            val dt = date * 1000000L + time
                            dateArray.add(dt)
                        }
                    }
                }

                dateArray = ArrayList(dateArray.distinct().sorted())
                mergedDatetimeArray = dateArray

                for (key in keyList) {
                    val list = chartDataMap[key] ?: continue
                    val currentTimeArray = ArrayList<ChartData>()
                    for (item in list) {
                        if (item.time > 0) {
                            currentTimeArray.add(item)
                        }
                    }

                    // Sorting by packed date-time lets the walk below compare one candle against
                    // one axis point at a time.
                    var listCandle = ArrayList(currentTimeArray.sortedBy { ((it.date * 1000000L) + it.time) })

                    var candleArray = ArrayList<ChartData>()

                    var candleIndex = 0
                    var i = 0
                    // Two-pointer merge. When the candle equals the axis point, it is taken and
                    // both indices advance. When the candle is later, this list has no bar at that
                    // point, so an isEmpty placeholder is added and only the axis advances. A
                    // candle earlier than the axis point can only repeat a date-time already
                    // taken, so it is skipped and the same point is tried again. Example: axis
                    // [7093000, 7093100] with candles [7093100] gives [a placeholder with date 7
                    // and time 93000, the candle].
                    while (i < dateArray.size) {
                        var addEmptyItem = true
                        var dt = dateArray[i]

                        if (candleIndex < listCandle.size) {
                            val candle = listCandle[candleIndex]

                            val dt2 = (candle.date * 1000000L) + candle.time

                            if (dt2 == dt) {
                                candleArray.add(candle)
                                addEmptyItem = false
                                candleIndex++
                            } else if (dt2 > dt) {
                                var date2 = (dt / 1000000L).toInt()
                                var time2 = (dt % 1000000L).toInt()

                                candleArray.add(ChartData().apply {
                                    date = date2
                                    time = time2
                                    isEmpty = true
                                })
                                addEmptyItem = false
                            } else {
                                // skip the earlier candle and retry the same datetime
                                candleIndex++
                                continue
                            }
                        }

                        // Reached once this list's candles are used up, so every remaining axis
                        // point becomes a placeholder.
                        if (addEmptyItem) {
                            val date2 = (dt / 1000000L).toInt()
                            val time2 = (dt % 1000000L).toInt()

                            candleArray.add(ChartData().apply {
                                date = date2
                                time = time2
                                isEmpty = true
                            })
                        }
                        i++
                    }
                    chartDataMap[key.replace(originalDataCodeSuffix, "")] = candleArray
                }
            }
            // Several ticks can share a date-time, so the axis keeps repeats: each original counts
            // its records per date-time, and the axis keeps the highest count found in any list.
            if (_periodType == DMTSChartView.PeriodType.PERIOD_TICK) {
                val dateArray = LinkedHashMap<Long, Int>()
                val keyList = chartDataMap.keys.filter { it.contains(originalDataCodeSuffix) }
                for (key in keyList) {
                    val list = chartDataMap[key] ?: continue
                    val tmpDateArray = LinkedHashMap<Long, Int>()
                    for (item in list) {
                        if (item.time > 0) {
                            val date = item.date
                            val time = item.time
                            val dt = date * 1000000L + time
                            val n = tmpDateArray[dt] ?: 0
                            tmpDateArray[dt] = n + 1
                        }
                    }

                    for ((key, value) in tmpDateArray) {
                        dateArray[key] = max(dateArray[key] ?: 0, value)
                    }
                }

                // Expands each count into that many copies, then sorts. If list A has two ticks at
                // d and list B has one, the axis holds d twice.
                val dateArray2 = ArrayList<Long>()
                for ((key, value) in dateArray) {
                    for (i in 0 until value) {
                        dateArray2.add(key)
                    }
                }

                val mergedDateTimeArray2 = ArrayList(dateArray2.sorted())
                mergedDatetimeArray = mergedDateTimeArray2

                for (key in keyList) {
                    val list = chartDataMap[key] ?: continue
                    val currentTimeArray = ArrayList<ChartData>()
                    for (item in list) {
                        if (item.time > 0) {
                            currentTimeArray.add(item)
                        }
                    }

                    val listCandle = ArrayList(currentTimeArray.sortedBy { (it.date * 1000000L) + it.time })

                    val candleArray = ArrayList<ChartData>()

                    var candleIndex = 0
                    var i = 0
                    // Same merge as the intraday branch. With axis [d, d], list B's single tick
                    // matches the first d, and the second d becomes a placeholder because B has no
                    // candles left.
                    while (i < mergedDateTimeArray2.size) {
                        var addEmptyItem = true
                        val dt = mergedDateTimeArray2[i]

                        if (candleIndex < listCandle.size) {
                            val candle = listCandle[candleIndex]
                            val dt2 = (candle.date * 1000000L) + candle.time

                            if (dt2 == dt) {
                                candleArray.add(candle)
                                addEmptyItem = false
                                candleIndex++
                            } else if (dt2 > dt) {
                                // Splits the value using Double division. For 7093000 this gives
                                // date 7 and time 93000, the same result as the Long split in the
                                // intraday branch.
                                val date2 = (dt / 1000000.0).toInt()

                                candleArray.add(ChartData().apply {
                                    date = date2
                                    time = (dt - (date2 * 1000000.0)).toInt()
                                    isEmpty = true
                                })
                                addEmptyItem = false
                            } else {
                                // skip the earlier candle and retry the same datetime
                                candleIndex++
                                continue
                            }
                        }

                        if (addEmptyItem) {
                            val date2 = (dt / 1000000.0).toInt()

                            candleArray.add(ChartData().apply {
                                date = date2
                                time = (dt - (date2 * 1000000.0)).toInt()
                                isEmpty = true
                            })
                        }
                        i++
                    }
                    chartDataMap[key.replace(originalDataCodeSuffix, "")] = candleArray
                }
            }
        } else {
            // With at most one chart entry there is nothing to align. For interval 1, a single
            // original is stored again under the stripped key, and both keys then hold the same
            // list object, so changes through either key show up in both. The map then holds two
            // entries, so the next call takes the aligning branch.
            if (interval == 1) {
                val keyList = chartDataMap.keys.filter { it.contains(originalDataCodeSuffix) }
                if (keyList.size == 1) {
                    val key = keyList.firstOrNull() ?: return
                    val list = chartDataMap[key] ?: return
                    chartDataMap[key.replace(originalDataCodeSuffix, "")] = list
                }
            }

        }
    }
}
