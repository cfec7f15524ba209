/*
 * Turns touch movement into an ordered path through a 3x3 grid of dots and draws it. A new touch
 * clears the old pattern, hit maps each touch point to an unused cell inside that cell's hit
 * circle, and addCellToPattern records the cell in both the ordered list and the drawn matrix.
 * Lifting the finger hands a copy of the path to the listener. The list and the matrix must stay
 * in step, which is why clearPattern resets both; onDraw reads both to colour dots and join
 * consecutive cells with lines.
 */
package com.quarira.transkey.pattern.zhanghai;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A 3x3 pattern grid: a touch path through the dots is the pattern. */
public class PatternView extends View {

    /**
     * Cell derives its index from this as row * SIZE + column, so changing it changes every cell
     * index.
     */
    public static final int SIZE = 3;

    protected boolean talkBackEnabled;
    protected int patternColor = Color.BLUE;
    protected int ringColor = Color.GRAY;
    protected int fillColor = Color.DKGRAY;
    protected int gridColor = Color.LTGRAY;
    protected int accentColor = Color.GREEN;
    protected int errorColor = Color.RED;

    /**
     * A cell appears here at most once, because hit refuses any cell already marked in drawn.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] drawn = new boolean[SIZE][SIZE];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.CORRECT;
    private boolean stealthMode;
    /**
     * Dot radius is min(cell width, cell height) * ratio * SIZE / 2; with a 300x300 view that is
     * 100 * 0.1 * 3 / 2 = 15 pixels.
     */
    private float dotSizeRatio = 0.1f;
    /**
     * Line width is the smaller view side times this: 300 * 0.03 = 9 pixels.
     */
    private float lineSizeRatio = 0.03f;
    /**
     * Hit circle diameter as a fraction of the smaller cell side: 100 * 0.6 gives a 60-pixel
     * circle, radius 30.
     */
    private float hitFactor = 0.6f;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
    }

    public void setDisplayMode(DisplayMode mode) {
        // Only WRONG changes the drawing, turning the lines errorColor; CORRECT and ANIMATE draw
        // alike.
        displayMode = mode;
        invalidate();
    }

    public void setDotSizeRatio(float ratio) {
        // Zero or negative values are ignored and the previous ratio is kept; the same rule holds
        // for the line ratio and hit factor below.
        if (ratio > 0) {
            dotSizeRatio = ratio;
        }
    }

    public void setLineSizeRatio(float ratio) {
        if (ratio > 0) {
            lineSizeRatio = ratio;
        }
    }

    public void setHitFactor(float factor) {
        if (factor > 0) {
            hitFactor = factor;
        }
    }

    public List<Cell> getPattern() {
        // Callers and listeners get a copy, so keeping or changing it does not touch the view's
        // own list.
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : drawn) {
            java.util.Arrays.fill(row, false);
        }
        // Mode returns to CORRECT so a fresh drawing after a WRONG result does not start in the
        // error colour.
        displayMode = DisplayMode.CORRECT;
        invalidate();
        // On each new touch this runs from ACTION_DOWN, so the listener hears onPatternCleared
        // before onPatternStart.
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    /** Adds a dot to the pattern being drawn. */
    protected void addCellToPattern(Cell cell) {
        // Marked before it is added, so the next hit test already rejects this cell.
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(getPattern());
        }
        invalidate();
    }

    /** The finger is lifted: the pattern is complete. */
    protected void handleActionUp() {
        // A touch that never reached a dot fires no detection callback.
        if (!pattern.isEmpty() && listener != null) {
            listener.onPatternDetected(getPattern());
        }
    }

    /**
     * Column and row come from truncating the coordinate divided by the cell size, then the point
     * must lie inside the hit circle around that cell's centre. Example in a 300x300 view:
     * (160,140) gives column 1, row 1, centre (150,150), dx 10, dy -10, 200 <= 900, so cell (1,1);
     * (120,120) gives dx = dy = -30, 1800 > 900, so null.
     */
    private Cell hit(float x, float y) {
        float cw = getWidth() / (float) SIZE;
        float ch = getHeight() / (float) SIZE;
        int column = (int) (x / cw);
        int row = (int) (y / ch);
        // Points past the grid and cells already used give null, so the path never repeats a dot.
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE || drawn[row][column]) {
            return null;
        }
        float dx = x - (column + 0.5f) * cw;
        float dy = y - (row + 0.5f) * ch;
        float radius = Math.min(cw, ch) * hitFactor / 2;
        return dx * dx + dy * dy <= radius * radius ? new Cell(row, column) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (listener != null) {
                    listener.onPatternStart();
                }
                // fall through: the first dot may be under the finger
            case MotionEvent.ACTION_MOVE:
                // Only the event's current position is tested, not the points between two events,
                // so a fast stroke can pass over a dot without adding it.
                Cell cell = hit(event.getX(), event.getY());
                if (cell != null) {
                    addCellToPattern(cell);
                }
                // Returning true for ACTION_DOWN keeps the following MOVE and UP events coming to
                // this view.
                return true;
            case MotionEvent.ACTION_UP:
                handleActionUp();
                return true;
            // Other actions, ACTION_CANCEL among them, return false and leave the pattern as it
            // is.
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / (float) SIZE;
        float ch = getHeight() / (float) SIZE;
        float dot = Math.min(cw, ch) * dotSizeRatio * SIZE / 2;
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                // In stealth mode every dot takes gridColor, so the path cannot be read from the
                // dots.
                paint.setColor(drawn[r][c] && !stealthMode ? patternColor : gridColor);
                canvas.drawCircle((c + 0.5f) * cw, (r + 0.5f) * ch, dot, paint);
            }
        }
        // Stealth mode also skips the connecting lines.
        if (stealthMode) {
            return;
        }
        paint.setColor(displayMode == DisplayMode.WRONG ? errorColor : patternColor);
        paint.setStrokeWidth(Math.min(getWidth(), getHeight()) * lineSizeRatio);
        // Starting at 1 joins each cell to the one before it; a one-cell pattern draws no line.
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cw, (a.row + 0.5f) * ch, (b.column + 0.5f) * cw, (b.row + 0.5f) * ch, paint);
        }
    }
}
