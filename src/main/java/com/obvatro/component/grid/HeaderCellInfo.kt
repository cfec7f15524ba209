/*
 * Holds one header cell's mutable state: its title, current sort state, toggle index, attribute
 * and a list of RowCellInfo entries.
 */
package com.obvatro.component.grid

import com.obvatro.component.DGrid
import java.util.ArrayList

class HeaderCellInfo(attribute: HeaderCellAttribute) {

    var strTitle: String?       = null
    var sortState               = DGridDef.SortState.NORMAL
    var toggleIndex             = 0
    var attribute               = attribute
    var arrRowCellInfo          = ArrayList<DGrid.RowCellInfo>()
}
