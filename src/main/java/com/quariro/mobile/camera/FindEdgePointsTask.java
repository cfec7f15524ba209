/*
 * Runs edge detection for one preview frame off the UI thread and delivers the result on it.
 * doInBackground scales the guide rectangle from overlay coordinates to preview pixels and builds
 * an inner and an outer rectangle around it from the two threshold fractions. It then passes all
 * three rectangles and the frame to leader.findEdgePoints. On a zero return the four points are
 * also mapped back to overlay coordinates, and onPostExecute hands the result to the subclass's
 * onFindEdgeFinish.
 */
package com.quariro.mobile.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Pair;

import com.quariro.izmobilereader.IZMobileleader;

/**
 * 프리뷰 한 장에서 문서 모서리 네 점을 찾는다. 가이드 사각형은 오버레이 좌표에서 프리뷰 좌표로,
 * 찾은 점은 다시 오버레이 좌표로 옮긴다. threshold 는 가이드 안/밖으로 허용하는 비율이다.
 */
public abstract class FindEdgePointsTask extends AsyncTask<Void, Void, FindEdgeResult> {
    private final IZMobileleader leader;
    private final Point preview;
    private final Point view;
    private final Rect guide;
    private final Pair<Float, Float> threshold;
    private final byte[] data;

    public FindEdgePointsTask(IZMobileleader leader, Point preview, Point view, Rect guide,
                              Pair<Float, Float> threshold, byte[] data) {
        this.leader = leader;
        this.preview = preview;
        this.view = view;
        this.guide = guide;
        this.threshold = threshold;
        this.data = data;
    }

    public abstract void onFindEdgeFinish(FindEdgeResult result);

    @Override
    protected FindEdgeResult doInBackground(Void... voids) {
        // Math.max(..., 1) keeps a view with no size from causing division by zero; a 1280x720
        // preview over a 640x360 view gives sx = sy = 2.
        float sx = (float) preview.x / Math.max(view.x, 1);
        float sy = (float) preview.y / Math.max(view.y, 1);
        Rect guideOnPreview = new Rect((int) (guide.left * sx), (int) (guide.top * sy),
                (int) (guide.right * sx), (int) (guide.bottom * sy));
        // threshold.first shrinks the guide on every side: a guide 200 wide with first 0.1 gives
        // an inset of 20 per side, leaving an inner box 160 wide.
        int insetX = (int) (guideOnPreview.width() * threshold.first);
        int insetY = (int) (guideOnPreview.height() * threshold.first);
        Rect inner = new Rect(guideOnPreview.left + insetX, guideOnPreview.top + insetY,
                guideOnPreview.right - insetX, guideOnPreview.bottom - insetY);
        // threshold.second grows it: second 0.2 adds 40 per side, making the outer box 280 wide.
        int outsetX = (int) (guideOnPreview.width() * threshold.second);
        int outsetY = (int) (guideOnPreview.height() * threshold.second);
        Rect outer = new Rect(guideOnPreview.left - outsetX, guideOnPreview.top - outsetY,
                guideOnPreview.right + outsetX, guideOnPreview.bottom + outsetY);
        Point[] points = new Point[4];
        int ret = leader.findEdgePoints(1, data, data.length, preview.x, preview.y, guideOnPreview, inner, outer, points);
        // Any non-zero return counts as failure, and both point arrays in the result are then
        // null.
        if (ret != 0) {
            return new FindEdgeResult(false, null, null);
        }
        Point[] onView = new Point[4];
        for (int i = 0; i < 4; i++) {
            // Dividing by the same scale undoes the mapping, but the int cast truncates: a preview
            // x of 401 with sx 2 becomes 200.
            onView[i] = new Point((int) (points[i].x / sx), (int) (points[i].y / sy));
        }
        return new FindEdgeResult(true, points, onView);
    }

    @Override
    protected void onPostExecute(FindEdgeResult result) {
        onFindEdgeFinish(result);
    }
}
