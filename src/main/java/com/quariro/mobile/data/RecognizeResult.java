/*
 * Keeps the last recognition in one shared instance: the decoded origin image, the raw reader
 * result with its type and time, an ID card view over that result, and flags for gray scale and
 * whether another shot is allowed. clean drops the image and both results but leaves the flags,
 * type and time as they were.
 */
package com.quariro.mobile.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.quariro.izmobilereader.IZMobileReaderResult;

import java.io.InputStream;

/**
 * 마지막 인식 결과: 원본 이미지, 인식 종류별 결과, 얼굴 사진
 */
public class RecognizeResult {
    private static final RecognizeResult INSTANCE = new RecognizeResult();

    private Bitmap originImage;
    private boolean enableNextShot;
    private boolean isGrayScale;
    private IDCardRecognizeResult idCardResult;
    private IZMobileReaderResult readerResult;
    private float recognizeTime;
    private int recognizeType;

    public static RecognizeResult getInstance() {
        return INSTANCE;
    }

    /**
     * decodeStream returns null when the stream holds no decodable image, so originImage can
     * become null here.
     */
    public void storeOrigin(Context context, InputStream stream) {
        originImage = BitmapFactory.decodeStream(stream);
    }

    public Bitmap getOriginImage() {
        return originImage;
    }

    public boolean enableNextShot() {
        return enableNextShot;
    }

    public void setEnableNextShot(boolean enable) {
        enableNextShot = enable;
    }

    public void clean() {
        originImage = null;
        idCardResult = null;
        readerResult = null;
    }

    public void setIsGrayScale(boolean grayScale) {
        isGrayScale = grayScale;
    }

    public void setRecognizeResult(Context context, int type, IZMobileReaderResult result, float time) {
        recognizeType = type;
        readerResult = result;
        recognizeTime = time;
        // Every stored result is also wrapped as an ID card result, whatever the type.
        idCardResult = new IDCardRecognizeResult(result, context);
    }

    public IDCardRecognizeResult getIDCardRecognizeResult() {
        return idCardResult;
    }

    public byte[] getPhotoFaceByte() {
        // Never returns null: with no result or no face image it gives an empty array.
        return readerResult == null || readerResult.faceImage == null ? new byte[0] : readerResult.faceImage;
    }

    public Rect getFaceRect() {
        // With no stored result this gives an empty Rect; otherwise the result's faceRect is
        // returned as it is.
        return readerResult == null ? new Rect() : readerResult.faceRect;
    }
}
