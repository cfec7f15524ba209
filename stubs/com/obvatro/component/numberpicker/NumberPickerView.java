/*
 * Stand-in for the NumberPickerView wheel widget the app bundles under this package (an outside
 * widget; no file of it is in the first commit). A small working wheel: it shows shownCount rows
 * centred on the selected value, draws the hint (tail) text beside the centre row and the two
 * divider lines, and a vertical drag steps the value, reporting each change to the listener.
 */
package com.obvatro.component.numberpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener listener;
    private String[] displayedValues;
    private int minValue = 0, maxValue = 0, value = 0;
    private int shownCount = 3;
    private boolean wrapSelectorWheel = true;
    private int normalTextColor = 0xFF999999, selectedTextColor = 0xFF000000, hintTextColor = 0xFF000000;
    private int dividerColor = 0xFFCCCCCC;
    private int dividerHeight = 1;
    private float textSize = 40f;
    private String hintText = "";
    private String tailType = "";
    private float lastY;
    private float dragRemainder;

    public NumberPickerView(Context context) {
        super(context);
    }

    public void setOnValueChangedListener(OnValueChangeListener l) { listener = l; }
    public void setDisplayedValues(String[] values) { displayedValues = values; invalidate(); }
    public String[] getDisplayedValues() { return displayedValues; }
    public void setMinValue(int v) { minValue = v; value = Math.max(value, v); invalidate(); }
    public int getMinValue() { return minValue; }
    public void setMaxValue(int v) { maxValue = v; value = Math.min(value, v); invalidate(); }
    public int getMaxValue() { return maxValue; }
    public void setValue(int v) { value = Math.max(minValue, Math.min(v, maxValue)); invalidate(); }
    public int getValue() { return value; }
    public void setShownCount(int count) { shownCount = Math.max(1, count); requestLayout(); }
    public void setWrapSelectorWheel(boolean wrap) { wrapSelectorWheel = wrap; }
    public void setNormalTextColor(int c) { normalTextColor = c; invalidate(); }
    public void setSelectedTextColor(int c) { selectedTextColor = c; invalidate(); }
    public void setHintTextColor(int c) { hintTextColor = c; invalidate(); }
    public void setDividerColor(int c) { dividerColor = c; invalidate(); }
    public int getDividerHeight() { return dividerHeight; }
    public void setDividerHeight(int h) { dividerHeight = h; invalidate(); }
    public void setTextSize(int px) { textSize = px; requestLayout(); }
    public void setHintText(String hint) { hintText = hint == null ? "" : hint; invalidate(); }
    public String getHintText() { return hintText; }
    public void setTailType(String type) { tailType = type == null ? "" : type; }
    public String getTailType() { return tailType; }

    private String label(int v) {
        if (displayedValues != null && v - minValue >= 0 && v - minValue < displayedValues.length) return displayedValues[v - minValue];
        return String.valueOf(v);
    }

    private int rowHeight() { return (int) (textSize * 1.6f); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float widest = paint.measureText(hintText);
        for (int v = minValue; v <= maxValue; v++) widest = Math.max(widest, paint.measureText(label(v)) + paint.measureText(hintText));
        setMeasuredDimension(resolveSize((int) widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(rowHeight() * shownCount + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        int row = rowHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        int half = shownCount / 2;
        for (int i = -half; i <= half; i++) {
            int v = value + i;
            if (v < minValue || v > maxValue) {
                if (!wrapSelectorWheel) continue;
                int n = maxValue - minValue + 1;
                v = minValue + ((v - minValue) % n + n) % n;
            }
            paint.setColor(i == 0 ? selectedTextColor : normalTextColor);
            canvas.drawText(label(v), x, centerY + i * row + textSize / 3f, paint);
        }
        if (!hintText.isEmpty()) {
            paint.setColor(hintTextColor);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(hintText, x + paint.measureText(label(value)) / 2f, centerY + textSize / 3f, paint);
        }
        paint.setColor(dividerColor);
        canvas.drawRect(0, centerY - row / 2f, getWidth(), centerY - row / 2f + dividerHeight, paint);
        canvas.drawRect(0, centerY + row / 2f - dividerHeight, getWidth(), centerY + row / 2f, paint);
    }

    private void step(int delta) {
        int old = value;
        int next = value + delta;
        if (next < minValue || next > maxValue) {
            if (!wrapSelectorWheel) return;
            int n = maxValue - minValue + 1;
            next = minValue + ((next - minValue) % n + n) % n;
        }
        value = next;
        invalidate();
        if (listener != null && old != value) listener.onValueChange(this, old, value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragRemainder = 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragRemainder += lastY - event.getY();
                lastY = event.getY();
                int row = rowHeight();
                // Each full row height of drag steps the value by one, and the value changes only
                // in whole steps: there is no fling or animated settling here, unlike the bundled
                // widget, which scrolls smoothly and keeps moving after a fling.
                while (dragRemainder >= row) { dragRemainder -= row; step(1); }
                while (dragRemainder <= -row) { dragRemainder += row; step(-1); }
                return true;
            default:
                return true;
        }
    }
}
