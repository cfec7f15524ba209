/*
 * A SurfaceView that, once given a positive preview aspect ratio, reshapes its measured size to
 * that ratio. It keeps the longer measured side and recomputes the shorter one. Until a positive
 * ratio is set, it measures like a plain SurfaceView. Every size change is passed on to the
 * response listener.
 */
package com.quariro.mobile.camera.module;

import android.content.Context;
import android.view.SurfaceView;

/**
 * 카메라 프리뷰 SurfaceView: 프리뷰 비율(가로/세로)에 맞춰 크기를 잡는다.
 */
public class CameraPreview extends SurfaceView {
    private final CameraInterfaceModule.CameraResponseListener responseListener;
    private double aspectRatio;

    public CameraPreview(Context context, CameraInterfaceModule.CameraResponseListener responseListener) {
        super(context);
        this.responseListener = responseListener;
    }

    public void setAspectRatio(double ratio) {
        // A layout pass is requested only when the value actually changes.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) return;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The longer side of the view follows the longer side of the preview.
        double ratio = aspectRatio >= 1 ? aspectRatio : 1 / aspectRatio;
        // Example: 4/3 and 3/4 both give ratio 1.333; a portrait measure of 1080x1920 becomes
        // 1440x1920, and a landscape 1920x1080 becomes 1920x1440, so the result can be larger than
        // the measured size. A square measure takes the else branch.
        if (height > width) {
            setMeasuredDimension((int) (height / ratio), height);
        } else {
            setMeasuredDimension(width, (int) (width / ratio));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        responseListener.notifyPreviewChanged(w, h);
    }
}
