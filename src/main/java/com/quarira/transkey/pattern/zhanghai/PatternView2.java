/*
 * Adapts PatternView so that listeners receive PatternCell lists.
 * setOnPatternListener(PatternListener) wraps the listener in an OnPatternListener that forwards
 * each call, casting the cells in the lists. The addCellToPattern override turns any plain Cell
 * into a PatternCell before it enters the pattern, which keeps those casts from failing.
 * handleActionUp is overridden only to make it public.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/** The pattern grid of the second pattern screens: its dots are {@link PatternCell}s. */
public class PatternView2 extends PatternView {

    protected int secondaryRingColor;
    protected int secondaryFillColor;

    public PatternView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPatternListener(final PatternListener listener) {
        // A null listener clears the registration instead of being wrapped.
        setOnPatternListener(listener == null ? null : new OnPatternListener() {
            @Override
            public void onPatternStart() {
                listener.onPatternStart();
            }

            @Override
            public void onPatternCleared() {
                listener.onPatternCleared();
            }

            @Override
            public void onPatternCellAdded(List<Cell> pattern) {
                listener.onPatternCellAdded(cells(pattern));
            }

            @Override
            public void onPatternDetected(List<Cell> pattern) {
                listener.onPatternDetected(cells(pattern));
            }
        });
    }

    /**
     * Builds a new list; each cast holds because addCellToPattern stores only PatternCells.
     */
    private static List<PatternCell> cells(List<Cell> pattern) {
        List<PatternCell> out = new ArrayList<>();
        for (Cell c : pattern) {
            out.add((PatternCell) c);
        }
        return out;
    }

    @Override
    protected final void addCellToPattern(Cell cell) {
        // Final so subclasses cannot skip the conversion; hit creates plain Cells, so every
        // touched cell is converted here.
        addCellToPattern(cell instanceof PatternCell ? (PatternCell) cell : new PatternCell(cell.row, cell.column));
    }

    public void addCellToPattern(PatternCell cell) {
        super.addCellToPattern(cell);
    }

    @Override
    public void handleActionUp() {
        super.handleActionUp();
    }
}
