/*
 * Row-move callbacks taking a DGrid.GridTableView with source and target row indexes, a check on
 * whether a row may move, and per-position radius and boxed Integer background color lookups.
 */
package com.obvatro.component.grid;

import com.obvatro.component.DGrid;

public interface GridTableViewItemEditCallback {
	void moveRowAt(DGrid.GridTableView tableView, int fromRowIndex, int toRowIndex);
	void moveComplete(DGrid.GridTableView tableView, int fromRowIndex, int toRowIndex);
	boolean canMoveRowAt(DGrid.GridTableView tableView, int fromRowIndex);
	float getRadius(int pos);
	Integer getBgColor(int pos);
}
