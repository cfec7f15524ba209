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
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KeyButtonView(Context context, int keyCode, int keyPosition, String label) {
        super(context);
        this.keyCode = keyCode;
        this.keyPosition = keyPosition;
        this.label = label;
        setContentDescription(label);
        setBackgroundColor(keyCode < 0 ? Color.rgb(176, 190, 197) : Color.WHITE);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText(label, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
