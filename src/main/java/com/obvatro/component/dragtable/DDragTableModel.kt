/*
 * Holds one drag-table cell's key, label text, icon path and selection.
 */
package com.obvatro.component.dragtable

data class DDragTableModel(val key : String, val data : String, val labelIcon : String, var selected : Boolean = false)
