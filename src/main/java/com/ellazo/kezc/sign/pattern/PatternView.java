/*
 * Draws a 3x3 dot grid and turns touch input into an ordered list of cells. Touch points map to
 * cells through hit and are recorded by add. The used matrix and the pattern list stay in step, so
 * each cell is added once. The listener hears cleared then start on finger down, each new cell as
 * it is added, and the finished pattern on finger up, always as a copy of the list. onDraw colours
 * the path by display mode, and stealth mode hides the lines and the highlighted dots.
 */
package com.ellazo.kezc.sign.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; a finger drawn across them makes a pattern, a list of cells in the order they
 * were touched, each cell at most once. The listener hears the start, each added cell and the end.
 */
public class PatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public enum DisplayMode { Correct, Wrong }

    /**
     * Row and column are each 0 to 2. A new instance is made for every hit, so cells are compared
     * by their values, not by identity.
     */
    public static final class Cell {
        private final int row;
        private final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() { return row; }

        public int getColumn() { return column; }
    }

    private final List<Cell> pattern = new ArrayList<>();
    /**
     * used[r][c] is true exactly when the cell at that row and column is already in pattern.
     * clearPattern resets both together.
     */
    private final boolean[][] used = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean stealth;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStrokeWidth(12f);
    }

    public void setOnPatternListener(OnPatternListener listener) { this.listener = listener; }

    /**
     * Does not invalidate, so the change shows on the next redraw.
     */
    public void setInStealthMode(boolean stealth) { this.stealth = stealth; }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Also puts the display mode back to Correct, so a new drawing never starts red.
     */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] r : used) java.util.Arrays.fill(r, false);
        displayMode = DisplayMode.Correct;
        invalidate();
        if (listener != null) listener.onPatternCleared();
    }

    private Cell hit(float x, float y) {
        float cw = getWidth() / 3f, ch = getHeight() / 3f;
        // Before layout the size is zero, and every touch misses.
        if (cw <= 0 || ch <= 0) return null;
        int col = (int) (x / cw), row = (int) (y / ch);
        if (col < 0 || col > 2 || row < 0 || row > 2) return null;
        // only the inner part of a cell counts, so a path between two dots does not pick up a third
        float dx = x - (col + 0.5f) * cw, dy = y - (row + 0.5f) * ch;
        // The hit radius is a third of the cell width, for rows too. In a 300x300 view, cw is 100,
        // so (150,160) is 10 from the centre of cell (1,1) and counts, while (190,150) is 40 away
        // and misses, since 1600 > 1111.
        if (dx * dx + dy * dy > (cw * cw) / 9f) return null;
        return new Cell(row, col);
    }

    private void add(Cell c) {
        if (c == null || used[c.getRow()][c.getColumn()]) return;
        used[c.getRow()][c.getColumn()] = true;
        pattern.add(c);
        // Listeners get a copy, so they cannot change the view's own list.
        if (listener != null) listener.onPatternCellAdded(new ArrayList<>(pattern));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the events unconsumed while the view is disabled.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing first means the listener hears onPatternCleared before onPatternStart.
                clearPattern();
                if (listener != null) listener.onPatternStart();
                add(hit(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                // Batched historical points are fed in time order, so a fast swipe still picks up
                // every cell it crossed.
                for (int i = 0; i < event.getHistorySize(); i++) add(hit(event.getHistoricalX(i), event.getHistoricalY(i)));
                add(hit(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                add(hit(event.getX(), event.getY()));
                // A stroke that touched no cell reports nothing.
                if (!pattern.isEmpty() && listener != null) listener.onPatternDetected(new ArrayList<>(pattern));
                return true;
            default:
                // Other actions such as a cancel reach the default handling and leave the pattern
                // as it is.
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 3f, ch = getHeight() / 3f;
        int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x20, 0x60, 0xD0);
        linePaint.setColor(color);
        if (!stealth) {
            for (int i = 1; i < pattern.size(); i++) {
                Cell a = pattern.get(i - 1), b = pattern.get(i);
                canvas.drawLine((a.getColumn() + .5f) * cw, (a.getRow() + .5f) * ch,
                        (b.getColumn() + .5f) * cw, (b.getRow() + .5f) * ch, linePaint);
            }
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                dotPaint.setColor(used[r][c] && !stealth ? color : Color.GRAY);
                // The dot radius is an eighth of the smaller cell side; a 300x300 view gives 12.5.
                canvas.drawCircle((c + .5f) * cw, (r + .5f) * ch, Math.min(cw, ch) / 8f, dotPaint);
            }
        }
    }
}
