/*
 * Moves the row whose nIndex equals nIndexFrom to the list position of the row whose nIndex equals
 * nIndexTo, and records both positions in the shared refs.
 */
package com.obvatro.component

import kotlin.jvm.internal.Ref

//그리드 행 이동
class DGridRowMoveHandler(
    val nRowFrom: Ref.IntRef,
    val nRowTo: Ref.IntRef,
    val nIndexFrom: Int,
    val nIndexTo: Int
) : Function1<ArrayList<DGrid.RowData>, Unit> {
    override fun invoke(arrGridData: ArrayList<DGrid.RowData>) {
        nRowFrom.element = -1
        nRowTo.element = -1
        for (i in 0 until arrGridData.size) {
            if (arrGridData[i].nIndex == nIndexFrom) {
                nRowFrom.element = i
            } else if (arrGridData[i].nIndex == nIndexTo) {
                nRowTo.element = i
            }
            if (nRowFrom.element != -1 && nRowTo.element != -1) {
                break
            }
        }
        // If either index is missing, or both indexes are equal, the list stays unchanged.
        // Example: moving from 1 to 3 removes first, so the moved row ends at position 3.
        if (nRowFrom.element != -1 && nRowTo.element != -1) {
            val data = arrGridData.removeAt(nRowFrom.element);
            arrGridData.add(nRowTo.element, data)
        }
    }
}
