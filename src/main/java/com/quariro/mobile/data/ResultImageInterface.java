/*
 * Holds a scanned identity document image and produces copies with sensitive regions covered, plus
 * cropped face photos. Subclasses provide storage and encryption of the origin, recognized,
 * backside and face images through the abstract methods. The concrete methods here work out mask
 * rectangles from the field rectangles in the recognition result. They then pass those rectangles
 * to CommonUtils.addMasking for Bitmaps, or to CommonUtils.getMaskingImageByte for byte arrays.
 * The document kind arrives as an int capture mode: 10 to 12 take the ID-card path, 60 to 64 take
 * the alien path and 50 takes the passport path, and any other mode returns the image unmasked.
 * Face crops read the face or passport photo rectangle from the RecognizeResult singleton, so
 * recognition must fill it before these methods run, and the crop width must be set before any
 * byte-array masking that reads it.
 */
package com.quariro.mobile.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.quariro.izmobilereader.IZMobileReaderResult;
import com.quariro.izmobilereader.IZMobileReaderResultRgb;
import com.quariro.mobile.util.AndroidBmpUtil;
import com.quariro.mobile.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Objects;

public abstract class ResultImageInterface {
    private static final float OFFSET = 0.5f;
    private static final float CARD_WIDTH = 86F;
    private static final float CARD_HEIGHT = 54F;
    private static final float ID_CARD_RRN_X = 9.7f;
    private static final float ID_CARD_RRN_Y = 21.5f;
    private static final float ID_CARD_RRN_WIDTH = 34.5f;
    
    private static final float LICENSE_RRN_X = 32.8f;
    private static final float LICENSE_RRN_Y = 18.5f;
    private static final float LICENSE_RRN_WIDTH = 28f;
    private static final float LICENSE_NUMBER_X = 32f;
    private static final float LICENSE_NUMBER_Y = 8f;
    private static final float LICENSE_NUMBER_WIDTH = 43f;
    private static final float LICENSE_NUMBER_CHAR_HEIGHT = 7f;
    private static final float LICENSE_KR_NUMBER_WIDTH = 49f;
    
    private static final float CARD_RRN_CHAR_HEIGHT = 5f;
    
    // 운전면하에서 KR 영역이 추가 된 이후 기존 영역 offset
    private static final float LICENSE_OLDER_KR_RRN_MARGIN_START = 48F;
    private static final float LICENSE_OLDER_KR_RRN_MARGIN_END = 55F;
    private static final float LICENSE_OLDER_KR_OFFSET_X = 16.5F;

    /**
     * Width passed to every byte-array masking and face-crop helper except the passport branch,
     * which uses the decoded width instead. It stays 0 until setCropImageWidth is called.
     */
    private int cropImageWidth, cropImageHeight;

    /**
     * set recognize result
     * call from set result
     *
     * @param rst ({@link IZMobileReaderResult}
     */
    public abstract void setRecognizeResult(IZMobileReaderResult rst);

    /**
     * @param rst {@link com.quariro.izmobilereader.IZMobileReaderResultRgb} result of success to scan backside id card
     */
    public abstract void setRecognizeResultBackside(IZMobileReaderResultRgb rst);

    /**
     * @param rst {@link com.quariro.izmobilereader.IZMobileReaderResultRgb} result of failed to scan backside id card
     */
    public abstract void setRecognizeResultFail(IZMobileReaderResultRgb rst);

    /**
     * set recognized bitmap
     * call from set result
     */
    public abstract void setRecognizedBitmap();

    /**
     * replace recoged bitmap
     */
    public abstract void replaceRecogedBitmap(Bitmap bmp);

    /**
     * @param backRect (back side area)
     *
     * set bitmap of back side for id card
     */
    public abstract void setBacksideBitmap(Rect backRect);

    /**
     * clean all data
     */
    public abstract void clean();

    /**
     * clean original image (raw data)
     */
    public abstract void cleanOriginByte();

    /**
     * set edited bitmap
     *
     * @param bmp (bitmap to setting)
     */
    public abstract void setEditedBitmap(Bitmap bmp);

    /**
     * clean byte array (erase all byte)
     *
     * @param byteData (byte data to clear)
     */
    public void clearByteImg(byte[] byteData) {
        // Overwrites each byte of the caller's own array in place instead of allocating a new one.
        // A null array does nothing.
        if(byteData != null) {
            for(int i = 0; i < byteData.length; i++) {
                byteData[i] = 0;
            }
        }
    }

    /**
     * @param resultImage (set Original Image byte data(BMP Type fixed))
     */
    public abstract void storeOrigin(byte[] resultImage);

    public abstract void storeOrigin(ByteArrayInputStream byteArrayInputStream);

    /**
     *
     * @return ({@link Bitmap}) selected origin image byte data
     * @see {@link #storeOrigin(byte[])} or {@link #storeOrigin(ByteArrayInputStream)}
     * {@link #origin()} or {@link #getEncOrigin()}
     */
    public abstract Bitmap getOriginImage();

    public abstract String getOriginImageResolution();

    public abstract byte[] getEncFacePhotoImg();

    public abstract byte[] getEncBacksideImg();

    public abstract byte[] origin();

    public abstract byte[] getEncOrigin();

    public abstract byte[] getEncRecogImg();

    public abstract Bitmap getEditedBitmap();

    public int getCropImageWidth() {
        return cropImageWidth;
    }

    public void setCropImageWidth(int cropImageWidth) {
        this.cropImageWidth = cropImageWidth;
    }

    public int getCropImageHeight() {
        return cropImageHeight;
    }

    public void setCropImageHeight(int cropImageHeight) {
        this.cropImageHeight = cropImageHeight;
    }

    /**
     * @param documentCaptureMode (document capture mode)
     * @param maskingRrn (masking rrn)
     * @param maskingDate (masking date)
     * @return (masking image's byte data)
     */
    public abstract byte[] getBacksideImage(int documentCaptureMode, boolean maskingRrn, int maskingDate);

    /**
     * @param documentCaptureMode (document capture mode)
     * @param rgbBitmap (rgb bitmap)
     * @param maskingRrn (masking rrn)
     * @param maskingDate (masking date)
     * @return (masking image's bitmap)
     */
    public Bitmap getBacksideImage(Bitmap rgbBitmap, int documentCaptureMode, boolean maskingRrn, int maskingDate) {

        // A null input returns before any rotation or masking happens.
        if (rgbBitmap == null) {
            return null;
        }

        // When the profile is in portrait mode and the image is taller than wide, the image is
        // turned 90 degrees clockwise with filtering so the landscape-ratio mask below fits it.
        // The input bitmap is then recycled, so callers must not touch the bitmap they passed in.
        if (MIDReaderProfile.getInstance().SET_USER_SCREEN_PORTRAIT && rgbBitmap.getWidth() < rgbBitmap.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap bitmap = Bitmap.createBitmap(rgbBitmap, 0, 0, rgbBitmap.getWidth(), rgbBitmap.getHeight(), matrix, true);
            rgbBitmap.recycle();

            rgbBitmap = bitmap;
        }

        // 10: id card
        if (maskingRrn && documentCaptureMode == 10) {
            // Only mode 10 with maskingRrn set is masked. Every other mode gets the possibly
            // rotated bitmap back without masking.
            int height = rgbBitmap.getHeight();
            int width = rgbBitmap.getWidth();

            // The mask box uses fixed fractions of the image: x runs from 4% to 40% and y from
            // 37.5% to 93.75%. For example, a 1000x640 image gives Rect(40, 240, 400, 600). The
            // casts truncate toward zero.
            Rect rect = new Rect(
                    (int) (0.04 * width),
                    (int) (0.375 * height),
                    (int) ((0.4) * width),
                    (int) (0.9375*height));
            // maskingDate is passed through as addMasking's third argument, and the returned
            // bitmap replaces the local reference.
            rgbBitmap = CommonUtils.addMasking(rgbBitmap, rect, maskingDate);

        }
        return rgbBitmap;

    }

    /**
     * @param documentCaptureMode (document capture image mode)
     * @param recognizeResultOcr (recognize result for ocr)
     * @param maskingRrn (masking rrn)
     * @param maskingDate (masking date)
     * @param maskingSerialNumber (masking for serial number)
     * @return (add masking image's byte[])
     */
    public abstract byte[] getRecogResultImage(int documentCaptureMode, ResultOCRInterface recognizeResultOcr, boolean maskingRrn, boolean maskingDate, boolean maskingSerialNumber);

    /**
     * @param documentCaptureMode (document capture image mode)
     * @param idCardRecogResult (id card recognize result)
     * @param maskingRrn (masking for rrn)
     * @param maskingDate (masking for date)
     * @param maskingSerialNumber (masking for serial number)
     * @param maskingFace (masking for face)
     * @param maxExcessPerDiv ()
     * @return
     */
    public abstract byte[] getRecogResultImage(int documentCaptureMode, ResultOCRInterface idCardRecogResult,
                                      int maskingRrn, int maskingDate,
                                      int maskingSerialNumber, boolean maskingFace, int maxExcessPerDiv);

    public abstract byte[] getRecogResultImage(int documentCaptureMode,
                                      ResultOCRInterface idCardRecogResult,
                                      int maskingRrn, int maskingDate, int maskingSerialNumber,
                                      int maxExcessPerDiv);

    /**
     * @param documentCaptureMode (document capture image mode)
     * @param recognizeResultOcr (recognize result for ocr)
     * @param checkedRrn (is checked in rrn)
     * @param maskingForTransRrn (masking for transgender person rrn)
     * @param maskingForLicenseNumber (masking for license number)
     * @param maskingForLicenseDate (masking for license date)
     * @return (masking image's bytes)
     */
    public abstract byte[] getRecogResultImageWithMaking(int documentCaptureMode, ResultOCRInterface recognizeResultOcr
            , boolean checkedRrn, boolean maskingForTransRrn, boolean maskingForLicenseNumber, boolean maskingForLicenseDate);

    /**
     *
     * @param captureMode document capture image mode
     * @param bmp bitmap recog image
     * @param resultOCR Result of recognition according to document type
     * @param checkedRrn masking for rrn
     * @param maskingForLicenseDate masking for date
     * @param maskingForLicenseNumber masking for license number
     * @param idPhotoRRNCount masking option
     * @return
     *
     *  add masking
     */
    public Bitmap getRecogResultImage(int captureMode, Bitmap bmp, ResultOCRInterface resultOCR,
                                             boolean checkedRrn, boolean maskingForLicenseDate, boolean maskingForLicenseNumber, int idPhotoRRNCount) {
        // Alien and ID-card modes share one path. It reads the field rectangles from the result
        // class that matches the mode, then masks each field that is switched on. resultOCR must
        // be that class, otherwise the cast throws ClassCastException.
        if (isIdCardType(captureMode) || isAlienType(captureMode)) {
            Rect rrnRect = null;
            Rect dateRect = null;
            Rect originMasking = null;
            Rect serialNumberRect = null;

            if (isAlienType(captureMode)) {
                EtcIdCardRecognizeResult recognizeResult = (EtcIdCardRecognizeResult) resultOCR;
                rrnRect = recognizeResult.getRrnRect();
                dateRect = recognizeResult.getDateRect();
            } else if (isIdCardType(captureMode)) {
                IDCardRecognizeResult recognizeResult = (IDCardRecognizeResult) resultOCR;
                rrnRect = recognizeResult.getRrnRect();
                dateRect = recognizeResult.getDateRect();
                // Only the ID-card result provides a license number rectangle, so alien modes
                // never reach the serial-number mask.
                serialNumberRect = recognizeResult.getLicenseNumberRect();
            } else {
                return bmp;
            }

            if(rrnRect != null && checkedRrn){
                // Only the right half is covered, because the mask starts at left plus half the
                // width. For example, left 100 and width 240 give a mask from x=220 to the right
                // edge.
                int startPosition = rrnRect.left + (int) (rrnRect.width() / 2) ;
                originMasking = new Rect(startPosition, rrnRect.top, rrnRect.right, rrnRect.bottom);
                // idPhotoRRNCount is forwarded as addMasking's third argument for every field in
                // this method. Each returned bitmap feeds the next mask, so the masks add up.
                bmp = CommonUtils.addMasking(bmp, originMasking, idPhotoRRNCount);
            }

            // The date uses the same right-half rule as the RRN.
            if(dateRect != null && maskingForLicenseDate){
                int startPosition = dateRect.left + (int) (dateRect.width() / 2) ;
                originMasking = new Rect(startPosition, dateRect.top, dateRect.right, dateRect.bottom);
                bmp = CommonUtils.addMasking(bmp, originMasking, idPhotoRRNCount);
            }

            // 11: license card
            if (captureMode == 11 && serialNumberRect != null && maskingForLicenseNumber) {
                if(MIDReaderProfile.getInstance().HAS_LICENSE_NUMBER_KR){
                    // With the KR number layout the mask starts 11/17 of the way across, otherwise
                    // 3/5. The width is divided before it is multiplied, so integer truncation
                    // happens first: width 170 gives 170/17*11 = 110, and width 100 gives 100/5*3
                    // = 60.
                    int startPosition = serialNumberRect.left + (int) (serialNumberRect.width() / 17 * 11);
                    originMasking = new Rect(startPosition, serialNumberRect.top, serialNumberRect.right, serialNumberRect.bottom);
                }else {
                    int startPosition = serialNumberRect.left + (int) (serialNumberRect.width() / 5 * 3);
                    originMasking = new Rect(startPosition, serialNumberRect.top, serialNumberRect.right, serialNumberRect.bottom);
                }
                bmp = CommonUtils.addMasking(bmp, originMasking, idPhotoRRNCount);
            }
        } else if (captureMode == 50) {
            // 50: passport
            PassportRecognizeResult recognizeResult = (PassportRecognizeResult) resultOCR;

            // Passport masks cover the whole rectangle with no half-width rule. All three passport
            // masks are controlled by checkedRrn alone.
            Rect krPersonalNumberRect = recognizeResult.getKrPersonalNumberRect();

            if (krPersonalNumberRect != null && checkedRrn) {
                bmp = CommonUtils.addMasking(bmp, krPersonalNumberRect, idPhotoRRNCount);
            }

            Rect mrz1stRowRect = recognizeResult.getMrz1stRowRect();

            if(mrz1stRowRect != null && checkedRrn){
                bmp = CommonUtils.addMasking(bmp, mrz1stRowRect, idPhotoRRNCount);
            }

            Rect mrz2ndRowRect = recognizeResult.getMrz2ndRowRect();

            if(mrz2ndRowRect != null && checkedRrn){
                bmp = CommonUtils.addMasking(bmp, mrz2ndRowRect, idPhotoRRNCount);
            }
        }

        // For modes outside the ID-card, alien and passport groups, bmp comes back unchanged.
        return bmp;
    }

    /**
     *
     * @param documentCaptureMode (document capture image mode)
     * @param byteImage (byte's image)
     * @param idDocumentRecognitionResult (document recognize result)
     * @param maskingRrn (masking for rrn)
     * @param startPosition (masking shape position index)
     * @param endPosition (masking shape end index)
     * @return (add masking image's byte array)
     */
    @Deprecated
    public byte[] getRecogResultImage(int documentCaptureMode,
                                      byte[] byteImage, ResultOCRInterface idDocumentRecognitionResult,
                                      boolean maskingRrn,
                                      int startPosition, int endPosition) {

        Rect originMasking = null;

        // Older masking rule, in which startPosition sets how much of the RRN box is covered. Only
        // the RRN field is handled, and passport mode falls through unchanged.
        if (isIdCardType(documentCaptureMode) || isAlienType(documentCaptureMode)) {

            Rect rrnRect = null;

            if (isAlienType(documentCaptureMode)) {
                EtcIdCardRecognizeResult recognizeResult = (EtcIdCardRecognizeResult) idDocumentRecognitionResult;
                rrnRect = recognizeResult.getRrnRect();
            } else if (isIdCardType(documentCaptureMode)) {
                IDCardRecognizeResult recognizeResult = (IDCardRecognizeResult) idDocumentRecognitionResult;
                rrnRect = recognizeResult.getRrnRect();
            } else {
                return byteImage;
            }

            if(rrnRect != null && maskingRrn){

                // The box is split into 14 slots and the mask covers the rightmost startPosition
                // slots. For example, startPosition 4 with width 140 gives 10*140/14 = 100, so
                // only the last 40 px are masked. Multiplying before dividing keeps precision.
                int maskingWidth = (14 - startPosition) * rrnRect.width() / 14;

                int left = rrnRect.left + maskingWidth;
                int top = rrnRect.top;
                int right = rrnRect.right;
                int bottom = rrnRect.bottom;

                originMasking = new Rect(left, top, right, bottom);
                // Masks the byte array using the crop width set through setCropImageWidth.
                byteImage = CommonUtils.getMaskingImageByte(byteImage, originMasking, getCropImageWidth());
            }
        }

        return byteImage;
    }

    /**
     * @param documentCaptureMode (document capture image mode)
     * @param byteImage (byte's image)
     * @param idDocumentRecognitionResult (document recognize result)
     * @param maskingRrn (masking for rrn)
     * @param maskingDate (masking for date)
     * @param maskingLicenseSerialNumber (masking for license number)
     * @return (add masking image's byte array)
     */
    public byte[] getRecogResultImage(int documentCaptureMode,
                                      byte[] byteImage, ResultOCRInterface idDocumentRecognitionResult,
                                      boolean maskingRrn, boolean maskingDate,
                                      boolean maskingLicenseSerialNumber) {

        // Byte-array form of the boolean masking rules, following the same order as the Bitmap
        // overload: the fields of the matching result type are masked one after another, each on
        // the output of the previous mask.
        if (isIdCardType(documentCaptureMode) || isAlienType(documentCaptureMode)) {

            Rect rrnRect = null;
            Rect dateRect = null;

            if (isAlienType(documentCaptureMode)) {
                EtcIdCardRecognizeResult recognizeResult = (EtcIdCardRecognizeResult) idDocumentRecognitionResult;
                rrnRect = recognizeResult.getRrnRect();
                dateRect = recognizeResult.getDateRect();
            } else if (isIdCardType(documentCaptureMode)) {
                IDCardRecognizeResult recognizeResult = (IDCardRecognizeResult) idDocumentRecognitionResult;
                rrnRect = recognizeResult.getRrnRect();
                dateRect = recognizeResult.getDateRect();
                Rect licenseNumberRect = recognizeResult.getLicenseNumberRect();

                // Mode 11 adds two extra masks inside the ID-card branch, and they run before the
                // RRN and date masks below.
                if (documentCaptureMode == 11) {
                    // When SERIAL_NUMBER_MASKING is on, the security serial area is masked as a
                    // fixed 100 by 25 px box anchored at its top-left corner. The rectangle object
                    // from the result is resized in place, so later reads of it see the new size.
                    if (MIDReaderProfile.getInstance().SERIAL_NUMBER_MASKING) {
                        Rect securitySerialRect = recognizeResult.getSecuritySerialRect();
                        Log.d("serialRect--", "left : " + securitySerialRect.left + " right : " + securitySerialRect.right);
                        Log.d("CropImageWidth()--", "CropImageWidth : " + getCropImageWidth());
                        securitySerialRect.right = securitySerialRect.left + 100;
                        securitySerialRect.bottom = securitySerialRect.top + 25;
                        byteImage = CommonUtils.getMaskingImageByte(byteImage, securitySerialRect, getCropImageWidth());
                    }

                    if (licenseNumberRect != null && maskingLicenseSerialNumber) {
                        int startPosition;
                        // Uses the same 11/17 or 3/5 start fractions as the Bitmap overload, with
                        // the same integer truncation.
                        if (MIDReaderProfile.getInstance().HAS_LICENSE_NUMBER_KR) {
                            startPosition = licenseNumberRect.left + licenseNumberRect.width() / 17 * 11;
                        } else {
                            startPosition = licenseNumberRect.left + licenseNumberRect.width() / 5 * 3;
                        }
                        byteImage = CommonUtils.getMaskingImageByte(byteImage,
                                new Rect(startPosition, licenseNumberRect.top, licenseNumberRect.right, licenseNumberRect.bottom),
                                getCropImageWidth());
                    }
                }
            } else {
                return byteImage;
            }

            // Covers the right half of the RRN. With ENLARGE_MASKING on, the right edge moves out
            // by a thirteenth of the width, so width 260 adds 20 px past rrnRect.right.
            if (rrnRect != null && maskingRrn) {
                int startPosition = rrnRect.left + rrnRect.width() / 2;
                int extraWidth = MIDReaderProfile.getInstance().ENLARGE_MASKING ? rrnRect.width() / 13 : 0;
                byteImage = CommonUtils.getMaskingImageByte(byteImage,
                        new Rect(startPosition, rrnRect.top, rrnRect.right + extraWidth, rrnRect.bottom),
                        getCropImageWidth());
            }

            // The date keeps the plain right-half rule, with no enlargement.
            if (dateRect != null && maskingDate) {
                int startPosition = dateRect.left + dateRect.width() / 2;
                byteImage = CommonUtils.getMaskingImageByte(byteImage,
                        new Rect(startPosition, dateRect.top, dateRect.right, dateRect.bottom),
                        getCropImageWidth());
            }
        } else if (documentCaptureMode == 50) {
            // Passport bytes are treated as an encoded image. They are decoded with BitmapFactory,
            // the decoded pixels are copied into a heap buffer, and that buffer's array is masked
            // using options.outWidth.
            PassportRecognizeResult recognizeResult = (PassportRecognizeResult) idDocumentRecognitionResult;

            Rect krPersonalNumberRect = recognizeResult.getKrPersonalNumberRect();
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, options); /* create bitmap */
            // The buffer size is row bytes times height, which is exactly what copyPixelsToBuffer
            // writes. A smaller buffer would make that call throw.
            ByteBuffer buf = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
            bitmap.copyPixelsToBuffer(buf);

            byte[] targetBuffer = buf.array();

            ((Buffer) buf).clear();

            // Each mask is applied to targetBuffer and its result is assigned to byteImage. Once
            // any passport mask runs, the returned array comes from the masking helper working on
            // the decoded pixel buffer, not from the encoded input.
            if (krPersonalNumberRect != null && maskingRrn) {
                byteImage = CommonUtils.getMaskingImageByte(targetBuffer, krPersonalNumberRect, options.outWidth);
            }

            Rect mrz1stRowRect = recognizeResult.getMrz1stRowRect();

            if(mrz1stRowRect != null && maskingRrn){
                byteImage = CommonUtils.getMaskingImageByte(targetBuffer, mrz1stRowRect, options.outWidth);
            }

            Rect mrz2ndRowRect = recognizeResult.getMrz2ndRowRect();

            if(mrz2ndRowRect != null && maskingRrn){
                byteImage = CommonUtils.getMaskingImageByte(targetBuffer, mrz2ndRowRect, options.outWidth);
            }
        }

        return byteImage;
    }

    public byte[] getRecogResultImageWithMaking(int documentCaptureMode,
                                                byte[] byteImage, ResultOCRInterface idDocumentRecognitionResult,
                                                boolean maskingRrn, boolean maskingDate,
                                                boolean maskingLicenseSerialNumber,
                                                boolean maskingFace
            ) {

        // Text fields are masked first. The face rectangle then comes from the RecognizeResult
        // singleton, not from the passed result, and is masked in full.
        byteImage = getRecogResultImage(documentCaptureMode, byteImage, idDocumentRecognitionResult,
                maskingRrn, maskingDate, maskingLicenseSerialNumber);
        Rect rect = RecognizeResult.getInstance().getFaceRect();

        if((rect != null) && maskingFace) {
            byteImage = CommonUtils.getMaskingImageByte(byteImage, rect, getCropImageWidth());
        }

        return byteImage;
    }

    /**
     *
     * @param documentCaptureMode (docuement capture image mode)
     * @param byteImage (byte's image)
     * @param idDocumentRecognitionResult (document recognize result)
     * @param rrnEndPosition (masking shape end index for rrn)
     * @param serialNumberEndPosition (masking shape end index for serial number)
     * @param dateEndPosition (masking shape end index for date)
     * @param psStartPosition (masking shape position index)
     * @return (add masking image's byte array)
     */
    public byte[] getRecogResultImage(int documentCaptureMode,
                                      byte[] byteImage, ResultOCRInterface idDocumentRecognitionResult,
                                      int rrnEndPosition, int serialNumberEndPosition,
                                      int dateEndPosition, int psStartPosition) {
        // Delegates directly, since the position-based masking logic lives in
        // getRecogResultImageByPoints.
        return getRecogResultImageByPoints(documentCaptureMode, byteImage, idDocumentRecognitionResult,
                rrnEndPosition, serialNumberEndPosition, dateEndPosition, psStartPosition);
    }

    public byte[] getRecogResultImage(int documentCaptureMode,
                                      byte[] byteImage, ResultOCRInterface idDocumentRecognitionResult,
                                      int rrnEndPosition, int serialNumberEndPosition,
                                      int dateEndPosition, boolean maskingFace, int psStartPosition) {
        // Applies the position-based text masks, then covers the whole singleton face rectangle if
        // it exists and maskingFace is set.
        byte[] recogResultImage = getRecogResultImage(documentCaptureMode, byteImage, idDocumentRecognitionResult,
                rrnEndPosition, serialNumberEndPosition, dateEndPosition, psStartPosition);
        Rect rect = RecognizeResult.getInstance().getFaceRect();
        return rect != null && maskingFace
                ? CommonUtils.getMaskingImageByte(recogResultImage, rect, getCropImageWidth())
                : recogResultImage;
    }

    public int getImageQuality() {
        // Clamps the profile value into the 0 to 100 range that Bitmap.compress accepts. For
        // example, 120 becomes 100 and -5 becomes 0.
        int compressionQuality = MIDReaderProfile.getInstance().COMPRESSION_QUALITY_FOR_RECOG_RESULT_IMAGE;
        if (compressionQuality > 100) {
            compressionQuality = 100;
        } else if (compressionQuality < 0) {
            compressionQuality = 0;
        }
        return compressionQuality;
    }

    /**
     *
     * @param documentCaptureMode (docuement capture image mode)
     * @param idDocumentRecognitionResult (document recognize result)
     * @param rrnEndPosition (masking shape end index for rrn)
     * @param serialNumberEndPosition (masking shape end index for serial number)
     * @param dateEndPosition (masking shape end index for date)
     * @param psStartPosition (masking shape position index)
     * @return (add masking image's byte array)
     */
    public abstract byte[] getRecogResultImageByPoints(int documentCaptureMode,
                                                          ResultOCRInterface idDocumentRecognitionResult,
                                                          int rrnEndPosition, int serialNumberEndPosition,
                                                          int dateEndPosition, int psStartPosition);

    public byte[] getRecogResultImageByPoints(int documentCaptureMode,
                                              byte[] byteImage, ResultOCRInterface idDocumentRecognitionResult,
                                              int rrnEndPosition, int serialNumberEndPosition,
                                              int dateEndPosition, int psStartPosition) {

        // Position-based masking, where each end position counts how many characters from the
        // right of a field are covered. A zero or negative end position skips that field.
        if (isIdCardType(documentCaptureMode) || isAlienType(documentCaptureMode)) {

            Rect rrnRect = null;
            Rect dateRect = null;

            if (isIdCardType(documentCaptureMode)) {
                IDCardRecognizeResult recognizeResult = (IDCardRecognizeResult) idDocumentRecognitionResult;
                rrnRect = recognizeResult.getRrnRect();
                dateRect = recognizeResult.getDateRect();

                Rect serialNumberRect = recognizeResult.getLicenseNumberRect();
                // License-number masking runs only in mode 11 with a positive end position. The
                // end position is capped at 12.
                if(documentCaptureMode == 11 && serialNumberRect != null && serialNumberEndPosition > 0) {

                    float maskingWidth;
                    final int end = Math.min(12, serialNumberEndPosition);
                    float total;
                    float subMasking;
                    if (MIDReaderProfile.getInstance().HAS_LICENSE_NUMBER_KR) {
                        subMasking = 1.3f;
                        total = 16.9f;
                    } else {
                        total = 15f;
                        subMasking = 1f;
                    }

                    // pos turns the character count into slots out of total, adding gap slots once
                    // the count passes a separator. (int)(subMasking) is 1 for both 1f and 1.3f,
                    // and (int)(2*subMasking) is 2 for both, so the two layouts differ only in
                    // total. Counts above 10 cover the whole box.
                    float pos = end;
                    if (2 < end && end <= 8) {
                        pos += (int) (subMasking * 1f);
                    } else if (8 < end &&  end <= 10) {
                        pos += (int) (subMasking * 2f);
                    } else if (10 < end) {
                        pos = total;
                    }

                    // The mask grows leftwards from the right edge. For example, non-KR with end 5
                    // and width 150 gives pos 6 and maskingWidth 150*6/15 = 60, so left = right -
                    // 60.
                    maskingWidth = serialNumberRect.width() * pos / total;

                    int left 	= (int) (serialNumberRect.right - maskingWidth);

                    // For exactly 7 characters, left is the right edge minus width*9/total, and
                    // the right edge is then pulled in by 2.5/total of the width. With width 150
                    // and total 15 this gives left = right - 90, with the right edge moved in by
                    // 25. left is computed before right changes, and serialNumberRect itself is
                    // modified.
                    if (end == 7) {
                        left = (int) (serialNumberRect.right
                                - (float) serialNumberRect.width() * ((int) (subMasking * 1f) + 8) / total);
                        serialNumberRect.right = (int) (serialNumberRect.right - 2.5 / total * serialNumberRect.width());
                    }

                    // Ends of 2, 7 and 10 widen the mask by another 2 px to the left.
                    if (end == 2 || end == 10 || end == 7) {
                        left -= 2;
                    }

                    Rect originMasking = new Rect(left, serialNumberRect.top, serialNumberRect.right, serialNumberRect.bottom);
                    byteImage = CommonUtils.getMaskingImageByte(byteImage, originMasking, getCropImageWidth());
                }
            } else if (isAlienType(documentCaptureMode)) {
                EtcIdCardRecognizeResult recognizeResult = (EtcIdCardRecognizeResult) idDocumentRecognitionResult;
                rrnRect = recognizeResult.getRrnRect();
                dateRect = recognizeResult.getDateRect();
            } else {
                return byteImage;
            }

            // The RRN box is treated as 14 slots, and counts above 7 step over one extra slot. For
            // example, width 140 with count 6 gives left = right - 60, while count 8 gives pos 9
            // and left = right - 90. The count is capped at 13, and a count of 7 also moves left
            // by 2 px.
            if(rrnRect != null && rrnEndPosition > 0) {

                int count = Math.min(13, rrnEndPosition);
                float total = 14;
                float pos = (float) (count > 7 ? count + 1 : count);

                float left = rrnRect.right - (rrnRect.width() * (pos / total));

                if (count == 7) {
                    left -= 2f;
                }

                byteImage = CommonUtils.getMaskingImageByte(byteImage,
                        new Rect((int) left, rrnRect.top, rrnRect.right, rrnRect.bottom), getCropImageWidth());
            }

            // Date end positions of 5 or more (capped at 8) cover the whole date box, and 1 to 4
            // cover only the right half. For example, left 200 with width 80 gives a mask starting
            // at 240.
            if(dateRect != null && dateEndPosition > 0) {

                int left;
                if (Math.min(8, dateEndPosition) > 4) {
                    left = dateRect.left;
                } else {
                    left = dateRect.right - (dateRect.width() / 2);
                }
                byteImage = CommonUtils.getMaskingImageByte(byteImage,
                        new Rect(left, dateRect.top, dateRect.right, dateRect.bottom), getCropImageWidth());
            }
        }

        return byteImage;
    }

    /**
     * @param idDocumentType (document type)
     * @return (return boolean)
     */
    public boolean isIdCardType(int idDocumentType) {
        // Modes 10, 11 and 12 take the ID-card masking paths.
        return idDocumentType == 10 ||
                idDocumentType == 11 ||
                idDocumentType == 12;
    }

    /**
     * @param idDocumentType (document type)
     * @return (return boolean)
     */
    public boolean isAlienType(int idDocumentType){
        // These alien modes never overlap the ID-card modes, so the order of the two checks in the
        // masking methods does not change which branch runs.
        return 	idDocumentType == 60 ||
                idDocumentType == 61 ||
                idDocumentType == 63 ||
                idDocumentType == 64 ||
                idDocumentType == 62;
    }

    /**
     * Builds the face bitmap from raw pixel bytes and JPEG-encodes it at the given quality. The
     * finally block closes the stream and recycles the bitmap on every path. Any exception during
     * encoding is logged and turned into a null return.
     */
    public byte[] getFaceImgByteJPG(byte[] imageData, int quality) throws Exception {
        Bitmap bmp = getFaceImgBitmap(imageData);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            if(MIDReaderProfile.getInstance().DEBUGABLE)
                e.printStackTrace();
            else
                CommonUtils.log("e", "error 5");
        } finally {
            if(baos != null)baos.close();
            if(bmp != null)bmp.recycle();
        }

        return null;
    }

    /**
     * @return photo bitmap bytes for face image
     * @throws Exception
     */
    public abstract byte[] getPhotoFaceByteRAW() throws Exception;

    /**
     * @return photo bitmap bytes for face image
     * @throws Exception
     */
    public abstract byte[] getPhotoFaceByteJPG(int quality) throws Exception;

    public abstract byte[] getEncFacePhotoJPG(int cropImageWidth) throws Exception;


    /**
     * Treats byteImage as raw ARGB_8888 pixels sized to the face rectangle, not as an encoded
     * file, so it needs at least width*height*4 bytes: a 200x250 face needs 200,000. Returns null
     * when the data or rect is missing, when the rect is empty, or when allocation fails.
     */
    private Bitmap getFaceImgBitmap(byte[] byteImage) {
        Bitmap bmp = null;

        Rect rect = RecognizeResult.getInstance().getFaceRect();
        //check face rect
        if (byteImage != null && rect != null) {
            if (rect.width() > 0 && rect.height() > 0) {
                try {
                    bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                } catch (Exception e) {
                    CommonUtils.log("e", "getFaceImgBitmap Exception : " + e.getMessage());
                    return bmp;
                }
                // The rewind makes the pixel copy start at index 0 of the array.
                ByteBuffer buf = ByteBuffer.wrap(byteImage); ((Buffer) buf).rewind();

                bmp.copyPixelsFromBuffer(buf); ((Buffer) buf).clear();
            } else {
                CommonUtils.log("e", "Face Rect width and height must be > 0");
            }
        }

        return bmp;
    }

    /**
     * @return face image bytes (important function : face image)
     * @throws Exception
     */
    public byte[] getFaceImgByte(Bitmap sourceBmp) throws Exception {
        // Checks run in order (singleton, source bitmap, face rect), and each failure throws a
        // plain Exception carrying its own message.
        RecognizeResult recognizeResult = RecognizeResult.getInstance();

        if(recognizeResult == null)
            throw new Exception("Recognized failed !!");

        if(sourceBmp == null)
            throw new Exception("Recognized Image is not exsist !!");

        Rect rect = recognizeResult.getFaceRect();
        if(rect == null)
            throw new Exception("ID Face Image Rect is null.. Recognized Failed !!");

        int faceWidth = rect.right - rect.left;
        int faceHeight = rect.bottom - rect.top;

        // The crop is right-left by bottom-top. The rect must lie inside sourceBmp, otherwise
        // createBitmap throws IllegalArgumentException.
        Bitmap faceBitmap = Bitmap.createBitmap(sourceBmp, rect.left, rect.top, faceWidth, faceHeight);
        return getPhotoFaceByte(faceBitmap);
    }

    /**
     * @return face image bytes (important function : face image)
     * @throws NullPointerException
     */
    public byte[] getFaceImgByte(byte[] sourceBmp) throws NullPointerException {

        // Runs the same checks as the Bitmap overload but through requireNonNull, so failures
        // surface as NullPointerException. Cropping is handed to CommonUtils.getFaceImageByte
        // together with the crop width.
        RecognizeResult recognizeResult = RecognizeResult.getInstance();
        Objects.requireNonNull(recognizeResult, "Recognized failed !!");
        Objects.requireNonNull(sourceBmp, "Recognized Image is not exsist !!");
        Rect rect = recognizeResult.getFaceRect();
        Objects.requireNonNull(rect,
                "ID Face Image Rect is null.. Recognized Failed !!");

        return CommonUtils.getFaceImageByte(sourceBmp, rect,
                getCropImageWidth());
    }

    /**
     * return by byte array (BMP)
     *
     * @return
     */
    public byte[] getFaceImgByteBMP(byte[] byteImage){

        // Turns raw-pixel face bytes into BMP file bytes. A null bitmap from getFaceImgBitmap goes
        // straight on to AndroidBmpUtil.save.
        Bitmap bmp = getFaceImgBitmap(byteImage);
        byte[] faceByteArr = getPhotoFaceByte(bmp);

        return faceByteArr;
    }

    public byte[] getPhotoFaceByte(Bitmap bmp) {
        // BMP-encodes the bitmap and then recycles it, so callers give up the bitmap and must not
        // use it after this call.
        byte[] faceByteArr = AndroidBmpUtil.save(bmp);

        if(bmp != null)bmp.recycle();

        return faceByteArr;
    }

    public abstract byte[] getPhotoFaceByte() throws NullPointerException;

    /**
     * @param bitmap (origin image bitmap)
     * @return (return byte's image)
     * @throws Exception
     */
    public byte[] getPassportFaceImgByte(Bitmap bitmap) throws Exception{

        // Uses the passport photo rectangle from the singleton's passport result instead of the
        // generic face rectangle. The checks run in the same order as getFaceImgByte.
        RecognizeResult recognizeResult = RecognizeResult.getInstance();
        PassportRecognizeResult rst = recognizeResult.getPassportRecognizeResult();

        if(rst == null)
            throw new Exception("Recognized failed !!");

        if(bitmap == null)
            throw new Exception("Recognized Image is not exsist !!");

        Rect rect = rst.getPassportPhotoRect();

        if(rect == null)
            throw new Exception("ID Face Image Rect is null.. Recognized Failed !!");

        int faceWidth = rect.right - rect.left;
        int faceHeight = rect.bottom - rect.top;

        Bitmap faceBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, faceWidth, faceHeight);

        return getPhotoFaceByte(faceBitmap);
    }

    /**
     *
     * @param passportResult
     * @return dummy bitmap byte
     */
    public abstract byte[] getPassportEncFacePhtoImg(PassportRecognizeResult passportResult);

    /**
     * @param byteImage (origin image bitmap)
     * @return (return byte's image)
     * @throws Exception
     */
    public byte[] getPassportFaceImgByte(byte[] byteImage) throws Exception{

        // Byte-array form of the passport crop. The bytes must be an encoded image, because the
        // helper decodes them rather than reading raw pixels.
        RecognizeResult recognizeResult = RecognizeResult.getInstance();
        PassportRecognizeResult rst = recognizeResult.getPassportRecognizeResult();

        if(rst == null)
            throw new Exception("Recognized failed !!");

        if(byteImage == null)
            throw new Exception("Recognized Image(byte[]) is not exsist !!");

        Rect rect = rst.getPassportPhotoRect();

        if(rect == null)
            throw new Exception("ID Face Image Rect is null.. Recognized Failed !!");


        return getFaceImageByte(byteImage, rect);
    }

    /**
     * @param bitmap (origin image bitmap)
     * @param rect cropper Rect => PassportPhotoRect
     * @return byte[]
     * @throws Exception
     */
    private byte[] getFaceImageByte(byte[] bitmap, Rect rect) throws Exception {


        // Unlike getFaceImgBitmap, these bytes are decoded with BitmapFactory. A null decode
        // result, meaning the data could not be decoded, becomes an Exception.
        Bitmap srcBmp = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);

        if(srcBmp == null) {
            throw new Exception("Recognized Image(Bitmap) is not exist !!");
        }

        // Crops the passport photo rectangle from the decoded image, and getPhotoFaceByte then
        // encodes and recycles that crop.
        Bitmap faceBitmap = Bitmap.createBitmap(srcBmp, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);

        return getPhotoFaceByte(faceBitmap);
    }

    /**
     * @param passportRecognizeResult (passport recognize result)
     * @return (return byte's image)
     * @throws Exception
     */
    public abstract byte[] getPassportPhotoFaceByte(PassportRecognizeResult passportRecognizeResult) throws Exception;
}
