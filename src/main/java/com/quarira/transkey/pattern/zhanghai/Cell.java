package com.quarira.transkey.pattern.zhanghai;

/** One dot of the 3x3 pattern grid; index = row * 3 + column. */
public class Cell {
    public final int row;
    public final int column;
    public final int index;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
        this.index = row * PatternView.SIZE + column;
    }
}
