package com.quarira.transkey.pattern.zhanghai;

/** A dot of the grid as {@link PatternView2} reports it. */
public class PatternCell extends Cell {
    public PatternCell(int row, int column) {
        super(row, column);
    }
}
