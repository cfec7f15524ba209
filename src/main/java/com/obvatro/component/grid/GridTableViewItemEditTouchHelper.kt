package com.obvatro.component.grid

import androidx.recyclerview.widget.ItemTouchHelper

//그리드 row edit시 좌우 swipe 무시 및 드래그 동작 처리
class GridTableViewItemEditTouchHelper(val itemEditCallback: GridTableViewItemEditCallback)
    : ItemTouchHelper(GridTableViewItemEditTouchHelperCallback(itemEditCallback))
