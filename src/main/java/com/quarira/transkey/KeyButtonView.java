/*
 * A button for one key that paints its label centred over its image, and holds two sets of
 * geometry: bounds that a self-drawing keypad assigns through layoutKey or setKeyInfo, and the
 * edges and centre the view system gives it in onLayout.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageButton;

/** One key of a keypad: its code (an index into the keypad's table, or a negative function code) and label. */
public class KeyButtonView extends ImageButton {

    public int keyCode;
    public int keyPosition;
    public String label = "";
    public int keyType;
    public int centerX;
    public int offsetX;
    public int originY;
    public int rightX;
    /** Bounds of a key that its keypad draws itself (KeypadViewDialog, KeypadViewPopover). */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int keyLeft;
    public int keyTop;
    public int keyRight;
    public int keyBottom;
    public int keyIndex;
    public int rowIndex;
    public int column;
    public String descriptor = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KeyButtonView(Context context, int keyCode, int keyPosition, String label) {
        super(context);
        this.keyCode = keyCode;
        this.keyPosition = keyPosition;
        this.label = label;
        setContentDescription(label);
        // Negative codes are function keys (the KEY_ constants in KeypadBase) and get a gray-blue
        // background; character keys are white.
        setBackgroundColor(keyCode < 0 ? Color.rgb(176, 190, 197) : Color.WHITE);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // An 18sp label: 18 times scaledDensity, e.g. 36 pixels at a scale of 2.
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public KeyButtonView(Context context, int keyCode) {
        this(context, keyCode, 0, "");
    }

    /** Places a key that its keypad draws itself. */
    public void layoutKey(int keyCode, int x, int y, int width, int height, int rowIndex, int keyIndex, String descriptor) {
        this.keyCode = keyCode;
        // Both bound sets hold the same rectangle; x 10, y 5, width 40, height 30 gives left 10,
        // top 5, right 50, bottom 35.
        this.left = this.keyLeft = x;
        this.top = this.keyTop = y;
        this.right = this.keyRight = x + width;
        this.bottom = this.keyBottom = y + height;
        this.rowIndex = rowIndex;
        this.keyIndex = keyIndex;
        this.column = keyIndex;
        this.descriptor = descriptor;
    }

    public void setKeyInfo(int keyIndex, int x, int y, int width, int height, int rowIndex, int columnIndex, String descriptor) {
        // Keeps the current keyCode, so only geometry changes; keyIndex is then overwritten
        // because layoutKey stored the column there.
        layoutKey(keyCode, x, y, width, height, rowIndex, columnIndex, descriptor);
        this.keyIndex = keyIndex;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        offsetX = left;
        rightX = right;
        centerX = (left + right) / 2;
        originY = top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Baseline that puts the text's middle at the view's middle: ascent is negative, so height
        // 100, ascent -14, descent 4 gives y 55.
        canvas.drawText(label, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
