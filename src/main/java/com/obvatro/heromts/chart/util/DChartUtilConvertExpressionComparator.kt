package com.obvatro.heromts.chart.util

/**
 * Pair 의 first 문자열 길이 기준 내림차순 정렬
 */
class DChartUtilConvertExpressionComparator<T> : Comparator<Pair<String, String>> {
    override fun compare(o: Pair<String, String>, o1: Pair<String, String>): Int {
        // Arguments are swapped so longer keys sort first: "abc" before "ab". Equal lengths return
        // 0.
        return compareValues(o1.first.length, o.first.length)
    }
}
