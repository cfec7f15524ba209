package com.obvatro.heromts.chart.util

/**
 * Pair 의 first 문자열 길이 기준 내림차순 정렬
 */
class DChartUtilPutVariablesComparator<T> : Comparator<Pair<String, String>> {
    override fun compare(o: Pair<String, String>, o1: Pair<String, String>): Int {
        // Swapped arguments put longer keys first. Ties return 0 and keep no set order.
        return compareValues(o1.first.length, o.first.length)
    }
}
