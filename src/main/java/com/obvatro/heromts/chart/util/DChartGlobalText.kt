/*
 * Holds the chart's replaceable display text and date patterns in process-wide companion state:
 * weekday names, a number-format locale, three period-keyed date-pattern maps, two enum-keyed
 * label maps and three integer-keyed title or message maps. The init block fills every map with
 * defaults when the companion is first touched, so getters work before any configuration arrives.
 * The set* methods merge JSON objects whose keys are decimal strings into the enum-keyed maps,
 * overwriting only the keys present. The integer-keyed maps and the weekday arrays are public and
 * are replaced whole, and getHashMapFromJsonObject and getArrayFromJsonArray build values of the
 * matching types.
 */
package com.obvatro.heromts.chart.util

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Never needs an instance; every member sits in the companion and is shared by all callers.
 */
class DChartGlobalText {

    companion object {
        /**
         * Ordered Sunday first at index 0 to Saturday at index 6, matching weekdaysAbbreviation
         * entry for entry.
         */
        var weekdays: Array<String> = arrayOf("일요일", "월요일", "화요일", "수요일", "목요일", "금요일", "토요일")
        var weekdaysAbbreviation: Array<String> = arrayOf("일", "월", "화", "수", "목", "금", "토")
        /**
         * Assigning this rebuilds the shared number formatter in DChartUtil. The initial Korean
         * locale is written straight to the backing field, so the custom setter does not run for
         * it, and DChartUtil.numberFormatter is not touched from here until the first explicit
         * assignment.
         */
        var numberFormatLocale: Locale = Locale("ko", "KR")
            set(value) {
                field = value
                // The cast needs the locale's number instance to be a DecimalFormat; otherwise it
                // throws ClassCastException, and by then field already holds the new locale.
                DChartUtil.numberFormatter = NumberFormat.getNumberInstance(value) as DecimalFormat
            }

        /**
         * Full date patterns per period, read by getDateOutputFormat and merged by
         * setDateOutputFormatMap. Periods from tick to hour have separate DATE and TIME entries,
         * while day and longer periods use one entry each.
         */
        private var dateOutputFormatMap: HashMap<DateOutputFormatType, String>
            private set
        /**
         * Shorter patterns for the same keys as dateOutputFormatMap; for example, month and
         * quarter use a two-digit year.
         */
        private var simpleDateOutputFormatMap: HashMap<DateOutputFormatType, String>
            private set
        /**
         * Graph patterns for the same keys. Month and quarter keep the four-digit year, while the
         * minute and hour DATE entries are empty strings where dateOutputFormatMap has MM/dd.
         */
        private var graphDateOutputFormatMap: HashMap<DateOutputFormatType, String>
            private set
        /**
         * Price and market-session labels, plus PRICE_PREFIX and PRICE_SUFFIX, which start as
         * empty strings.
         */
        private var commonTextMap: HashMap<CommonTextType, String>
            private set
        /**
         * Labels for specific graph types, merged by setGraphTextMap.
         */
        private var graphTextMap: HashMap<GraphTextType, String>
            private set
        /**
         * Calculation error text keyed by numeric code. It is public so a caller can replace the
         * whole map, for instance with the output of getHashMapFromJsonObject.
         */
        var calcErrorMessageMap: HashMap<Int, String>
        /**
         * Baseline titles keyed in groups by tens: 11–18, 21–28, 31–33, 41–45 and 101–104. Other
         * keys have no default entry.
         */
        var baselineTitleMap: HashMap<Int, String>
        /**
         * Drawing-tool titles keyed 0 to 37, with every value in that range present. The literal
         * lists them out of numeric order, which makes no difference in a HashMap.
         */
        var drawingToolTitleMap: HashMap<Int, String>


        /**
         * Runs once when the companion is initialized, after the property initializers above it.
         * It must assign every map because their declarations carry no initializer of their own.
         */
        init {
            // hashMapOf yields a mutable HashMap, which the set* methods below write into in
            // place.
            dateOutputFormatMap = hashMapOf(
                DateOutputFormatType.PERIOD_TICK_DATE to "",
                DateOutputFormatType.PERIOD_TICK_TIME to "HH:mm:ss",
                DateOutputFormatType.PERIOD_SECOND_DATE to "",
                DateOutputFormatType.PERIOD_SECOND_TIME to "HH:mm:ss",
                DateOutputFormatType.PERIOD_MINUTE_DATE to "MM/dd",
                DateOutputFormatType.PERIOD_MINUTE_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_HOUR_DATE to "MM/dd",
                DateOutputFormatType.PERIOD_HOUR_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_DAY to "yyyy/MM/dd",
                DateOutputFormatType.PERIOD_WEEK to "yyyy/MM/dd",
                DateOutputFormatType.PERIOD_MONTH to "yyyy/MM",
                DateOutputFormatType.PERIOD_QUARTER to "yyyy/MM",
                DateOutputFormatType.PERIOD_YEAR to "yyyy"
            )

            // Same thirteen keys as dateOutputFormatMap. NONE is absent from all three date maps,
            // so looking it up returns the caller's default.
            simpleDateOutputFormatMap = hashMapOf(
                DateOutputFormatType.PERIOD_TICK_DATE to "",
                DateOutputFormatType.PERIOD_TICK_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_SECOND_DATE to "",
                DateOutputFormatType.PERIOD_SECOND_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_MINUTE_DATE to "",
                DateOutputFormatType.PERIOD_MINUTE_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_HOUR_DATE to "",
                DateOutputFormatType.PERIOD_HOUR_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_DAY to "MM/dd",
                DateOutputFormatType.PERIOD_WEEK to "MM/dd",
                DateOutputFormatType.PERIOD_MONTH to "yy/MM",
                DateOutputFormatType.PERIOD_QUARTER to "yy/MM",
                DateOutputFormatType.PERIOD_YEAR to "yyyy"
            )

            graphDateOutputFormatMap = hashMapOf(
                DateOutputFormatType.PERIOD_TICK_DATE to "",
                DateOutputFormatType.PERIOD_TICK_TIME to "HH:mm:ss",
                DateOutputFormatType.PERIOD_SECOND_DATE to "",
                DateOutputFormatType.PERIOD_SECOND_TIME to "HH:mm:ss",
                DateOutputFormatType.PERIOD_MINUTE_DATE to "",
                DateOutputFormatType.PERIOD_MINUTE_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_HOUR_DATE to "",
                DateOutputFormatType.PERIOD_HOUR_TIME to "HH:mm",
                DateOutputFormatType.PERIOD_DAY to "MM/dd",
                DateOutputFormatType.PERIOD_WEEK to "MM/dd",
                DateOutputFormatType.PERIOD_MONTH to "yyyy/MM",
                DateOutputFormatType.PERIOD_QUARTER to "yyyy/MM",
                DateOutputFormatType.PERIOD_YEAR to "yyyy"
            )

            commonTextMap = hashMapOf(
                CommonTextType.HIGHEST_PRICE to "최고",
                CommonTextType.LOWEST_PRICE to "최저",
                CommonTextType.OPEN_PRICE to "시가",
                CommonTextType.HIGH_PRICE to "고가",
                CommonTextType.LOW_PRICE to "저가",
                CommonTextType.CLOSE_PRICE to "종가",
                CommonTextType.TRADING_VOLUME to "거래량",
                CommonTextType.TRADING_VALUE to "거래대금",
                CommonTextType.BULL_PATTERN to "강세패턴",
                CommonTextType.BEAR_PATTERN to "약세패턴",
                CommonTextType.MARKET_OPEN to "장시작",
                CommonTextType.MARKET_ON_CLOSE to "장마감",
                CommonTextType.MARKET_CLOSE to "장종료",
                CommonTextType.PRICE_PREFIX to "",
                CommonTextType.PRICE_SUFFIX to ""
            )

            graphTextMap = hashMapOf(
                GraphTextType.COUNTER_CLOCK_GRAPH_START to  "시작",
                GraphTextType.COUNTER_CLOCK_GRAPH_END to  "종료",
                GraphTextType.FINANCE_GRAPH_YEAR to "년",
                GraphTextType.FINANCE_GRAPH_QUARTER to "분기",
                GraphTextType.FINANCE_GRAPH_MONTH to "월",
                GraphTextType.FINANCE_GRAPH_PERIOD to "기간",
                GraphTextType.FINANCE_GRAPH_NOT_APPLICABLE to "N/A",
                GraphTextType.FINANCE_GRAPH_RELEASE_MONTH to "발표월",
                GraphTextType.HISTORICAL_PRICE_GRAPH_DAILY_CLOSE_TITLE to "Price",
                GraphTextType.HISTORICAL_PRICE_GRAPH_VOLUME_TITLE to "Volume"
            )

            // Codes run from 1 through 25 with no gaps.
            calcErrorMessageMap = hashMapOf(
                1 to "변수 정의에 오류가 있습니다.",
                2 to "HighestSince의 첫번째 파라미터는 1이상의 값이어야 합니다.",
                3 to "LowestSince의 첫번째 파라미터는 1이상의 값이어야 합니다.",
                4 to "ValueWhen의 첫번째 인자는 1이상의 정수를 사용하여야 합니다.",
                5 to "1이상의 정수를 사용하여야 합니다.",
                6 to "연산자가 필요합니다.",
                7 to ")가 필요합니다.",
                8 to "함수의 정의에 오류가 있습니다.",
                9 to "음수값을 사용할 수 없습니다.",
                10 to "수식이 불완전합니다. 필요한 변수나 연산자가 없습니다.",
                11 to "bad token",
                12 to "기간은 1이상이어야 합니다.",
                13 to "알 수 없는 오류입니다.",
                14 to "이동평균 기간이 1보다 작습니다.",
                15 to "CCI 함수의 기간에는 1이상의 정수를 사용하여야 합니다.",
                16 to "LinearRegressionValue의 기간에는 1이상의 값을 사용하여야 합니다.",
                17 to "Correlation 함수는 기간은 1이상의 값을 사용하여야 합니다.",
                18 to "RSquared의 기간에는 1이상의 값을 사용하여야 합니다.",
                19 to "함수식이 너무 복잡합니다.",
                20 to "함수를 찾을 수 없습니다.",
                21 to "Index Out Of Range",
                22 to "SVector dimensions do not match",
                23 to "Out of memory trying to create SVector",
                24 to "기간이 1보다 작음",
                25 to "최대 크기는 음수가 될 수 없음"
            )

            baselineTitleMap = hashMapOf(
                11 to "당일시가",
                12 to "당일고가",
                13 to "당일저가",
                14 to "당일종가",
                15 to "당일시고저/3",
                16 to "당일고저/2",
                17 to "당일시종/2",
                18 to "당일시고/2",
                21 to "전일시가",
                22 to "전일고가",
                23 to "전일저가",
                24 to "전일종가",
                25 to "전일시고저/3",
                26 to "전일고저/2",
                27 to "전일시종/2",
                28 to "전일시고/2",
                31 to "디마크기준선",
                32 to "디마크고가",
                33 to "디마크저가",
                41 to "피봇기준선",
                42 to "피봇1차저항",
                43 to "피봇2차저항",
                44 to "피봇1차지지",
                45 to "피봇2차지지",
                101 to "상한가",
                102 to "하한가",
                103 to "VI상승",
                104 to "VI하락"
            )

            drawingToolTitleMap = hashMapOf(
                0 to "추세선 생성 해제",
                1 to "직선추세선",
                2 to "추세선 복사",
                3 to "피보나치 아크",
                4 to "피보나치 팬라인",
                5 to "피보나치 시간대",
                6 to "피보나치 조정대",
                34 to "피보나치 목표치",
                7 to "삼등분선 자동", 32 to "삼등분선",
                8 to "사등분선 자동", 33 to "사등분선",
                36 to "N등분선", 37 to "N등분선 자동",
                9 to "직선회귀선",
                10 to "직선회귀채널",
                11 to "지지저항선",
                12 to "사이클 구간", 13 to "간앵글",
                28 to "간라인",
                14 to "조정백분율",
                15 to "앤드류 피치포크",
                16 to "엘리어트 파동선",
                17 to "십자선", 18 to "추세선 삭제",
                19 to "추세선 모두 삭제", 20 to "수평선",
                21 to "수직선", 22 to "사각형",
                23 to "타원",
                24 to "가속저항 팬라인",
                25 to "가속저항 호", 26 to "간팬",
                27 to "글상자", 29 to "가격 변화선",
                30 to "연필", 31 to "도형삽입",
                35 to "봉중심선"
            )
        }

        /**
         * Returns the stored pattern for _type, or _default only when no entry exists. For
         * example, getDateOutputFormat(NONE, "yyyy") yields "yyyy" because init never stores NONE.
         * A key stored with an empty pattern returns that stored value rather than _default, since
         * the elvis only reacts to null.
         */
        fun getDateOutputFormat(_type: DateOutputFormatType, _default: String = ""): String {
            return dateOutputFormatMap[_type] ?: _default
        }

        /**
         * Same lookup rule as getDateOutputFormat, applied to the simple patterns.
         */
        fun getSimpleDateOutputFormat(_type: DateOutputFormatType, _default: String = ""): String {
            return simpleDateOutputFormatMap[_type] ?: _default
        }

        /**
         * Same lookup rule, applied to the graph patterns.
         */
        fun getGraphDateOutputFormat(_type: DateOutputFormatType, _default: String = ""): String {
            return graphDateOutputFormatMap[_type] ?: _default
        }

        /**
         * Merges patterns from a JSON object keyed by the enum's numeric value as text. For
         * example, {"8":"dd.MM.yyyy"} replaces only the PERIOD_DAY pattern and leaves the other
         * twelve unchanged.
         */
        fun setDateOutputFormatMap(_jsonObject: JSONObject) {
            for (key in _jsonObject.keys()) {
                // Keys that do not parse as Int, such as "day", are skipped silently instead of
                // failing the whole merge.
                val intKey = key.toIntOrNull() ?: continue

                // DateOutputFormatType.init throws NoSuchElementException for an integer with no
                // matching constant, such as 13, which ends the loop with earlier keys already
                // written. The key "-1" is accepted and stores an entry under NONE.
                dateOutputFormatMap[DateOutputFormatType.init(intKey)] = DChartUtil.getStringFromAny(_jsonObject[key])
            }
        }

        /**
         * Same merge rules as setDateOutputFormatMap, applied to the simple patterns.
         */
        fun setSimpleDateOutputFormatMap(_jsonObject: JSONObject) {
            for (key in _jsonObject.keys()) {
                val intKey = key.toIntOrNull() ?: continue

                simpleDateOutputFormatMap[DateOutputFormatType.init(intKey)] = DChartUtil.getStringFromAny(_jsonObject[key])
            }
        }

        /**
         * Same merge rules, applied to the graph patterns.
         */
        fun setGraphDateOutputFormatMap(_jsonObject: JSONObject) {
            for (key in _jsonObject.keys()) {
                val intKey = key.toIntOrNull() ?: continue

                graphDateOutputFormatMap[DateOutputFormatType.init(intKey)] = DChartUtil.getStringFromAny(_jsonObject[key])
            }
        }

        /**
         * Returns the label for _type, or _default when absent. PRICE_PREFIX and PRICE_SUFFIX are
         * stored by default, so they return their stored value rather than _default.
         */
        fun getCommonText(_type: CommonTextType, _default: String = ""): String {
            return commonTextMap[_type] ?: _default
        }

        /**
         * Merges labels by CommonTextType numeric key; for example, {"13":"$"} sets only
         * PRICE_PREFIX. An unknown integer throws from CommonTextType.init partway through the
         * loop.
         */
        fun setCommonTextMap(_jsonObject: JSONObject) {
            for (key in _jsonObject.keys()) {
                val intKey = key.toIntOrNull() ?: continue

                commonTextMap[CommonTextType.init(intKey)] = DChartUtil.getStringFromAny(_jsonObject[key])
            }
        }

        /**
         * Returns the graph label for _type, falling back to _default only when no entry exists.
         */
        fun getGraphText(_type: GraphTextType, _default: String = ""): String {
            return graphTextMap[_type] ?: _default
        }

        /**
         * Merges by GraphTextType numeric key under the same rules as setCommonTextMap; valid keys
         * run from -1 to 9.
         */
        fun setGraphTextMap(_jsonObject: JSONObject) {
            for (key in _jsonObject.keys()) {
                val intKey = key.toIntOrNull() ?: continue

                graphTextMap[GraphTextType.init(intKey)] = DChartUtil.getStringFromAny(_jsonObject[key])
            }
        }

        /**
         * Copies a JSON array into a String array of the same length and order, reading each slot
         * with optString so that non-string elements are converted rather than rejected. An empty
         * array gives an empty result, and the result type fits weekdays and weekdaysAbbreviation.
         */
        fun getArrayFromJsonArray(_jsonArray: JSONArray): Array<String> {
            val list: ArrayList<String> = arrayListOf()
            val size: Int = _jsonArray.length()

            for (i: Int in 0 until size) {
                list.add(_jsonArray.optString(i))
            }

            return list.toTypedArray()
        }

        /**
         * Builds a new map instead of merging, so assigning its result to calcErrorMessageMap,
         * baselineTitleMap or drawingToolTitleMap drops every default not in the JSON. Keys that
         * do not parse as Int are skipped, and no enum check applies, so any integer key is kept.
         */
        fun getHashMapFromJsonObject(_jsonObject: JSONObject): HashMap<Int, String> {
            val map: HashMap<Int, String> = hashMapOf()

            for (key in _jsonObject.keys()) {
                val intKey = key.toIntOrNull() ?: continue

                map[intKey] = DChartUtil.getStringFromAny(_jsonObject[key])
            }

            return map
        }

        /**
         * Keys of the three date-pattern maps. The value is the integer whose text form the set*
         * methods expect as a JSON key.
         */
        enum class DateOutputFormatType(val value: Int) {

            /**
             * Not stored by init, so lookups with it return the caller's default.
             */
            NONE(-1),

            /** 틱 날짜 형식 */
            PERIOD_TICK_DATE(0),

            /** 틱 시간 형식 */
            PERIOD_TICK_TIME(1),

            /** 초 날짜 형식 */
            PERIOD_SECOND_DATE(2),

            /** 초 시간 형식 */
            PERIOD_SECOND_TIME(3),

            /** 분 날짜 형식 */
            PERIOD_MINUTE_DATE(4),

            /** 분 시간 형식 */
            PERIOD_MINUTE_TIME(5),

            /** 시 날짜 형식 */
            PERIOD_HOUR_DATE(6),

            /** 시 시간 형식 */
            PERIOD_HOUR_TIME(7),

            /** 일 날짜 형식 */
            PERIOD_DAY(8),

            /** 주 날짜 형식 */
            PERIOD_WEEK(9),

            /** 월 날짜 형식 */
            PERIOD_MONTH(10),

            /** 분기 날짜 형식 */
            PERIOD_QUARTER(11),

            /** 년 날짜 형식 */
            PERIOD_YEAR(12);



            companion object {
                /**
                 * Scans the constants in order for the one whose value matches. first throws
                 * NoSuchElementException when none does; for example, init(12) gives PERIOD_YEAR
                 * while init(13) throws.
                 */
                fun init(value: Int): DateOutputFormatType {
                    return enumValues<DateOutputFormatType>().first { it.value == value }
                }
            }
        }

        /**
         * Keys of commonTextMap, numbered -1 to 14 for the JSON form read by setCommonTextMap.
         */
        enum class CommonTextType(val value: Int) {

            NONE(-1),

            /** 최고 */
            HIGHEST_PRICE(0),

            /** 최저 */
            LOWEST_PRICE(1),

            /** 시가 */
            OPEN_PRICE(2),

            /** 고가 */
            HIGH_PRICE(3),

            /** 저가 */
            LOW_PRICE(4),

            /** 종가 */
            CLOSE_PRICE(5),

            /** 거래량 */
            TRADING_VOLUME(6),

            /** 거래대금 */
            TRADING_VALUE(7),

            /** 강세패턴 */
            BULL_PATTERN(8),

            /** 약세패턴 */
            BEAR_PATTERN(9),

            /** 장시작 */
            MARKET_OPEN(10),

            /** 장마감 */
            MARKET_ON_CLOSE(11),

            /** 장종료 */
            MARKET_CLOSE(12),

            /** 가격 앞에 붙는 텍스트 */
            PRICE_PREFIX(13),

            /** 가격 뒤에 붙는 텍스트 */
            PRICE_SUFFIX(14);



            companion object {
                /**
                 * Same lookup and exception rule as DateOutputFormatType.init; valid inputs run
                 * from -1 to 14.
                 */
                fun init(value: Int): CommonTextType {
                    return enumValues<CommonTextType>().first { it.value == value }
                }
            }
        }

        /**
         * Keys of graphTextMap, numbered -1 to 9.
         */
        enum class GraphTextType(val value: Int) {

            NONE(-1),

            /** 시계반대방향 그래프 시작 */
            COUNTER_CLOCK_GRAPH_START(0),

            /** 시계반대방향 그래프 종료 */
            COUNTER_CLOCK_GRAPH_END(1),

            /** 재무 그래프 n년 */
            FINANCE_GRAPH_YEAR(2),

            /** 재무 그래프 n분기 */
            FINANCE_GRAPH_QUARTER(3),

            /** 재무 그래프 n월 */
            FINANCE_GRAPH_MONTH(4),

            /** 재무 그래프 n기간 */
            FINANCE_GRAPH_PERIOD(5),

            /** 재무 그래프 미산정 */
            FINANCE_GRAPH_NOT_APPLICABLE(6),

            /** 재무 그래프 발표월 */
            FINANCE_GRAPH_RELEASE_MONTH(7),

            /** HistoricalPriceGraph Daily Close 타이틀 */
            HISTORICAL_PRICE_GRAPH_DAILY_CLOSE_TITLE(8),

            /** HistoricalPriceGraph 거래량 타이틀 */
            HISTORICAL_PRICE_GRAPH_VOLUME_TITLE(9);



            companion object {
                /**
                 * Same lookup and exception rule; init(9) gives
                 * HISTORICAL_PRICE_GRAPH_VOLUME_TITLE and init(10) throws.
                 */
                fun init(value: Int): GraphTextType {
                    return enumValues<GraphTextType>().first { it.value == value }
                }
            }
        }
    }
}
