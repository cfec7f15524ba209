package com.quariro.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.quariro.mobile.data.MIDReaderProfile;
import com.quariro.mobile.data.RecognizeResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 로그, 데이터 파일 복사, 이미지 저장, 좌표 변환
 */
public class CommonUtils {
    private static final String TAG = "OCR";
    private static float displayRatio;

    public static void log(String level, String msg) {
        switch (level) {
            case "e": Log.e(TAG, msg); break;
            case "w": Log.w(TAG, msg); break;
            case "i": Log.i(TAG, msg); break;
            case "v": Log.v(TAG, msg); break;
            default: Log.d(TAG, msg);
        }
    }

    /** Copies the asset into the files folder (again when overwrite) and returns its path. */
    public static String saveDataFile(Context context, String name, boolean overwrite) {
        File file = new File(context.getFilesDir(), name);
        if (file.exists() && !overwrite) return file.getPath();
        try (InputStream in = context.getAssets().open(name); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new IllegalStateException("data file " + name + " not copied", e);
        }
        return file.getPath();
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static String saveFile(Context context, byte[] data, String folder, String name) {
        File dir = new File(context.getFilesDir(), folder);
        if (!dir.exists() && !dir.mkdirs()) return null;
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file.getPath();
        } catch (IOException e) {
            log("e", "saveFile " + e);
            return null;
        }
    }

    public static void saveOriginRawImage(Context context) {
        Bitmap origin = RecognizeResult.getInstance().getOriginImage();
        if (origin != null) {
            saveFile(context, bitmapToByteArray(origin), MIDReaderProfile.getInstance().SAVE_IMAGE_FOLDER, "origin_raw.jpg");
        }
    }

    public static void setDisplayRatio(float ratio) {
        displayRatio = ratio;
    }

    /**
     * A rect on the display (overlay) mapped onto the picture: display to preview to picture, by
     * each side's scale.
     */
    public static Rect convertDisplayROIToPictureROI(Point display, Point preview, Point picture, Rect roi) {
        float sx = (float) picture.x / display.x;
        float sy = (float) picture.y / display.y;
        return new Rect((int) (roi.left * sx), (int) (roi.top * sy), (int) (roi.right * sx), (int) (roi.bottom * sy));
    }

    /** Fits the camera size into the display, keeping its aspect ratio, and sets it on lp. */
    public static void getCameraScreenSize(int cameraWidth, int cameraHeight, int displayWidth, int displayHeight, ViewGroup.LayoutParams lp) {
        if (cameraWidth <= 0 || cameraHeight <= 0) return;
        float scale = Math.min((float) displayWidth / cameraWidth, (float) displayHeight / cameraHeight);
        lp.width = (int) (cameraWidth * scale);
        lp.height = (int) (cameraHeight * scale);
    }

    /**
     * Samples every spacing-th pixel of the RGB data inside an outer margin; the image is gray
     * when at least ratio of the samples have nearly equal channels.
     */
    public static boolean isGrayScaleImageExceptOuter(byte[] rgb, int outerPercent, int spacing, float ratio, int width, int height) {
        int mx = width * outerPercent / 100;
        int my = height * outerPercent / 100;
        int gray = 0;
        int total = 0;
        for (int y = my; y < height - my; y += spacing) {
            for (int x = mx; x < width - mx; x += spacing) {
                int i = (y * width + x) * 3;
                if (i + 2 >= rgb.length) continue;
                int r = rgb[i] & 0xff, g = rgb[i + 1] & 0xff, b = rgb[i + 2] & 0xff;
                if (Math.abs(r - g) < 16 && Math.abs(g - b) < 16) gray++;
                total++;
            }
        }
        return total > 0 && (float) gray / total >= ratio;
    }
}
