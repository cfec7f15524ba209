@file:JvmName("DChartUtilKt")

package com.obvatro.heromts.chart.util

/**
 * MutableList<T> 의 확장 함수. 첫 번째 index 부터 n개를 삭제함.
 *
 * @param num: 삭제할 갯수
 * @return 삭제 후의 리스트
 *
 * 사용법
 * val list = mutableListOf("첫번째", "두번째", "세번째")
 * list.removeFirst(2) -> ["세번째"]
 */
fun <T> MutableList<T>.removeFirst(num: Int): MutableList<T> {
    // Zero, negative, or larger than size leaves the list unchanged and throws nothing.
    if (num in 1..this.size) {
        this.subList(0, num).clear()
    }
    // Returns this same list, changed in place.
    return this
}
