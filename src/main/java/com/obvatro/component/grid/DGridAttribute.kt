/*
 * Extends the base grid attribute by post-processing the parsed JSON. When there are several row
 * definitions, only rows whose cell in the row-type column is a ROW_TYPE cell are kept, and
 * grouping is turned off. Horizontal scrolling is turned off when the header is not used. Lookups
 * find a row definition by its rowType string.
 */
package com.obvatro.component.grid

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.manager.DLog

import org.json.JSONException
import org.json.JSONObject

class DGridAttribute : DBaseGridAttribute {
    val dragLegacyColorString = "#BBBBBB40"

    constructor() : super()
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    // Utility Method(String 받아서 apply처리)
    fun apply(jsonString: String): DGridAttribute {
        try {
            val jsonObject = JSONObject(jsonString)     // String을 JSON Object로 변환처리.
            return apply(jsonObject)
        } catch (e: JSONException) {
            DLog.e(this, "DGridAttribute.apply() - Exception:" + e.localizedMessage)
        } catch (e: Exception) {
            DLog.e(this, "DGridAttribute.apply() - Exception:" + e.localizedMessage)
        }
        // Reached only when parsing or applying failed, so the caller gets a fresh default
        // attribute instead of this one.
        return DGridAttribute()
    }

    public override fun apply(jsonObject: JSONObject): DGridAttribute {
        super.apply(jsonObject)

        if (this.rowAttrList.size > 1) {
            // With several rows and no row-type column set, column 0 is treated as the row-type
            // column.
            if (indexOfRowType == -1) indexOfRowType = 0

            // Row Grouping 사용하지 않는데, Row Group 타입이 있으면 row Group 타입이 아니면은 삭제.
            val removeRowList: MutableList<RowAttribute> = mutableListOf<RowAttribute>()
            for (i in this.rowAttrList.indices) {
                val rowAttr: RowAttribute = this.rowAttrList.get(i)
                val rCellAttr = rowAttr.cellAttrList.get(indexOfRowType) // Row Type Cell Atr Get.
                if (rCellAttr.cellType == DGridDef.CellType.ROW_TYPE) {
                    // Row Type Cell은 그냥 넘어가기.
                } else { // ROW Type Cell 이 아니면 RemoveList에 넣기.
                    removeRowList.add(rowAttr)
                }
            }

            // Rows are removed only after the scan, so the indexed loop above never sees the list
            // shrink while it walks it.
            for (removeRowAttr in removeRowList) {
                this.rowAttrList.remove(removeRowAttr)
            }
            this.usingGroup = false
        }

        if (this.usingHorizontalScroll && usingHeader == false) {
            this.usingHorizontalScroll = false       // 가로 스크롤 사용하면 Header는 사용해야함.
        }
        return this;
    }

    fun indexOfRowType(rowType: String): Int {
        for (i in 0 until this.rowAttrList.size) {
            // An empty rowType matches the first row and gives 0; an empty list gives -1.
            if(rowType.isEmpty()) return i
            val rowAttr: RowAttribute = this.rowAttrList.get(i)
            if ((rowAttr.rowType == rowType)) {
                return i
            }
        }
        return -1
    }

    fun rowAttr(rowType: String): RowAttribute? {
        for (i in 0 until this.rowAttrList.size) {
            if (rowType.isEmpty() || this.rowAttrList.get(i).rowType == rowType) return this.rowAttrList.get(i)
        }
        return null
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        // Runs this class's row filtering and scroll rule on top of the base attribute handling.
        this.apply(_attributes!!)
    }
}
