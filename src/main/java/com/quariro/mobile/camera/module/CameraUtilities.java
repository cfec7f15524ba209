/*
 * Static helpers for the android.hardware.Camera API: finding a camera id by facing, turning
 * Camera.Size lists into Points, choosing picture and preview sizes by pixel count and aspect
 * ratio, and converting images (YUV to JPEG, rotation, downsampled JPEG decoding). The size
 * choosers work on Point lists, so Camera.Size lists go through convertCameraSizeToPoint first. No
 * state is kept between calls.
 */
package com.quariro.mobile.camera.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 카메라 장치 찾기, 해상도 고르기, 이미지 변환
 */
public class CameraUtilities {

    /** The id of the first camera facing that way (0 back, 1 front). */
    public static int findCameraId(int facing) {
        // One CameraInfo is refilled for each id rather than allocated per camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        // Reached only when no camera has that facing.
        throw new IllegalStateException("no camera facing " + facing);
    }

    public static List<Point> convertCameraSizeToPoint(List<Camera.Size> sizes) {
        List<Point> points = new ArrayList<>();
        // A null list gives an empty result rather than an exception.
        if (sizes != null) {
            for (Camera.Size size : sizes) points.add(new Point(size.width, size.height));
        }
        return points;
    }

    public static Point getMaximumPictureSize(List<Point> sizes) {
        Point best = null;
        for (Point p : sizes) {
            // Ties keep the earlier entry; an empty list returns null.
            if (best == null || p.x * p.y > best.x * best.y) best = p;
        }
        return best;
    }

    /**
     * The size within [min, max] pixels with the preview's aspect ratio that is nearest the desired
     * pixel count; the largest size when none fits.
     */
    public static Point determineBestPictureSize(List<Point> sizes, int desire, int min, int max, int previewWidth, int previewHeight) {
        // A previewHeight of 0 turns off the ratio test: every ratioDiff is then 0 and only
        // closeness to the desired pixel count decides.
        float previewRatio = previewHeight == 0 ? 0 : (float) previewWidth / previewHeight;
        Point best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        int bestDiff = Integer.MAX_VALUE;
        for (Point p : sizes) {
            int pixels = p.x * p.y;
            // Sizes outside [min, max] are never chosen here, only by the fallback below.
            if (pixels < min || pixels > max) continue;
            float ratioDiff = previewRatio == 0 ? 0 : Math.abs((float) p.x / p.y - previewRatio);
            int diff = Math.abs(pixels - desire);
            // A ratio closer by more than 0.01 wins outright; within 0.01, the pixel count nearer
            // desire wins. Example: preview 1920x1080 (1.778), desire 7,990,272: 3264x2448 (diff
            // 0.444) is taken first, then 3840x2160 (diff 0) replaces it, although 3264x2448 is
            // nearer in pixels.
            if (ratioDiff < bestRatioDiff - 0.01f || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01f && diff < bestDiff)) {
                best = p;
                bestRatioDiff = ratioDiff;
                bestDiff = diff;
            }
        }
        // If no size falls inside the range, the largest size is used; an empty list yields null.
        return best != null ? best : getMaximumPictureSize(sizes);
    }

    /** The widest size up to maxWidth with the picture's aspect ratio (rotated when asked). */
    public static Point determineBestPreviewSize(List<Point> sizes, int maxWidth, int pictureWidth, int pictureHeight, boolean rotated) {
        // rotated swaps the sides: a 3264x2448 picture gives 0.75 rotated and 1.333 otherwise.
        float pictureRatio = rotated ? (float) pictureHeight / pictureWidth : (float) pictureWidth / pictureHeight;
        Point best = null;
        for (Point p : sizes) {
            if (p.x > maxWidth) continue;
            // Ratios within 0.05 count as a match.
            boolean sameRatio = Math.abs((float) p.x / p.y - pictureRatio) <= 0.05f;
            if (best == null) {
                best = p;
                continue;
            }
            boolean bestSameRatio = Math.abs((float) best.x / best.y - pictureRatio) <= 0.05f;
            // A matching ratio beats any non-matching one, and within the same class more pixels
            // win. Example: maxWidth 1920, 4:3 picture, sizes 1920x1080, 1440x1080 and 640x480:
            // 1920x1080 is taken first, then 1440x1080 replaces it as a match, and 640x480 is
            // smaller, so 1440x1080.
            if ((sameRatio && !bestSameRatio) || (sameRatio == bestSameRatio && p.x * p.y > best.x * best.y)) best = p;
        }
        // When every size is wider than maxWidth the first entry is returned; an empty list throws
        // IndexOutOfBoundsException.
        return best != null ? best : sizes.get(0);
    }

    public static byte[] convertYUVtoJPEG(byte[] data, int format, Point size) {
        // YuvImage accepts only NV21 and YUY2 formats; null strides mean tightly packed rows.
        YuvImage image = new YuvImage(data, format, size.x, size.y, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole frame is compressed at a fixed quality of 90.
        image.compressToJpeg(new Rect(0, 0, size.x, size.y), 90, out);
        return out.toByteArray();
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        // A new bitmap is returned; positive degrees turn clockwise and the filter flag smooths
        // the result.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Decodes a JPEG, halving it until it has at most maxPixels pixels. */
    public static Bitmap makeBitmap(byte[] jpeg, int maxPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads the image size without decoding any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        // sample doubles until the scaled size fits, with a long product to avoid int overflow.
        // Example: 4000x3000 with maxPixels 2,000,000: 12,000,000 at 1, 3,000,000 at 2, 750,000 at
        // 4, so sample 4 and a 1000x750 result.
        int sample = 1;
        while ((long) (options.outWidth / sample) * (options.outHeight / sample) > maxPixels) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    }
}
