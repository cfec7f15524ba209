/*
 * Draws a card-shaped guide rectangle centred on the view, green once an edge is found and white
 * otherwise, and outlines four found corner points as a closed green quadrilateral.
 * foundEdgeCallBack stores the result and calls postInvalidate, which may be called from a thread
 * other than the UI thread.
 */
package com.quariro.mobile.view.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * 프리뷰 위 오버레이: 가이드 사각형과 찾은 모서리. 모서리를 찾으면 초록, 아니면 흰색 가이드.
 */
public class CameraOverlayView extends View {
    private final Paint guidePaint = new Paint();
    private final Paint edgePaint = new Paint();
    private Point[] edgePoints;
    private boolean found;

    public CameraOverlayView(Context context) {
        super(context);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(6);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(6);
        edgePaint.setColor(Color.GREEN);
    }

    /** The card-shaped guide in the middle: 90% of the width, ratio 1.586 (ID-1 card). */
    public Rect getGuideRect() {
        int w = getWidth();
        int h = getHeight();
        int gw = (int) (w * 0.9f);
        // Example: width 1000 gives a guide 900 wide and 567 high, since 900 / 1.586 is about
        // 567.5 and is truncated.
        int gh = (int) (gw / 1.586f);
        int left = (w - gw) / 2;
        int top = (h - gh) / 2;
        return new Rect(left, top, left + gw, top + gh);
    }

    public void foundEdgeCallBack(boolean found, Point[] points) {
        this.found = found;
        this.edgePoints = points;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        guidePaint.setColor(found ? Color.GREEN : Color.WHITE);
        canvas.drawRect(getGuideRect(), guidePaint);
        // Any point count other than four draws no outline; the modulo joins the last point back
        // to the first.
        if (edgePoints != null && edgePoints.length == 4) {
            for (int i = 0; i < 4; i++) {
                Point a = edgePoints[i];
                Point b = edgePoints[(i + 1) % 4];
                canvas.drawLine(a.x, a.y, b.x, b.y, edgePaint);
            }
        }
    }
}
