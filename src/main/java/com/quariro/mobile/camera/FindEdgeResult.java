/*
 * Carries one edge search's outcome: a success flag plus four corners in preview pixels and in
 * overlay coordinates. On failure the task stores null arrays, so callers check isSuccess first.
 */
package com.quariro.mobile.camera;

import android.graphics.Point;

/** 모서리 찾기 결과: 프리뷰 좌표와 오버레이 좌표의 네 점 */
public class FindEdgeResult {
    private final boolean success;
    private final Point[] edgePoints;
    private final Point[] edgePointsOnOverlayView;

    public FindEdgeResult(boolean success, Point[] edgePoints, Point[] edgePointsOnOverlayView) {
        this.success = success;
        this.edgePoints = edgePoints;
        this.edgePointsOnOverlayView = edgePointsOnOverlayView;
    }

    public boolean isSuccess() {
        return success;
    }

    public Point[] getEdgePoints() {
        return edgePoints;
    }

    public Point[] getEdgePointsOnOverlayView() {
        return edgePointsOnOverlayView;
    }
}
