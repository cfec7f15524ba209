/*
 * Recognizes an ID card or a credit card from one NV21 preview frame on an AsyncTask worker thread
 * and reports through the passport task's RecognitionCallback. runRecognition first gets four
 * corner points, from the supplied edgePoints, from the engine's edge finder, or from the guide
 * box mapped into frame coordinates. The engine then warps that quadrilateral into an upright RGB
 * image. Auto-crop output must fall within the profile's aspect-ratio limits. The image is
 * recognized, and the result plus a JPEG of the whole frame go to the shared RecognizeResult
 * singleton. When withImage is set, each callback call also carries that JPEG.
 */
package com.quariro.mobile.recognize;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quariro.izmobilereader.IZMobileReaderJNI;
import com.quariro.izmobilereader.IZMobileReaderResult;
import com.quariro.izmobilereader.IZMobileReaderResultRgb;
import com.quariro.mobile.camera.module.CameraUtilities;
import com.quariro.mobile.data.CreditCardRecognizeResult;
import com.quariro.mobile.data.IDCardRecognizeResult;
import com.quariro.mobile.data.MIDReaderProfile;
import com.quariro.mobile.data.RecognizeResult;
import com.quariro.mobile.util.CommonUtils;

import java.io.ByteArrayInputStream;

public class PreviewRecogTask extends AsyncTask<Void, Void, Void>{
	private Activity activity;
	private IZMobileReaderJNI reader;
	private PassportPreviewRecogTask.RecognitionCallback callback;
	private byte[] imageData;
	private Rect screenRect;
	private Rect guideRect;
	private boolean autoCrop;
	/**
	 * When non-null and autoCrop is on, these points are used directly and edge detection is
	 * skipped.
	 */
	public Point[] edgePoints;
	private int width;
	private int height;
	/**
	 * When true, every callback call carries a JPEG of the full original frame; otherwise the
	 * image argument is null.
	 */
	private boolean withImage;
	
	public PreviewRecogTask(Activity activity, byte[] data, int width, int height, IZMobileReaderJNI reader, boolean autocrop, Point[] edgePoints, boolean annotated) {
		this.reader = reader;
		this.activity = activity;
		this.imageData = data;
		this.width = width;
		this.height = height;
		this.autoCrop = autocrop;
		this.edgePoints = edgePoints;
		this.withImage = annotated;
	}

	/**
	 * setCallback must run before execute, and setGuideRect too when autoCrop is false, since that
	 * path reads both rectangles without null checks.
	 */
	private void runRecognition(){
		int ret;
		long startTime = System.currentTimeMillis();
		IZMobileReaderResult result = new IZMobileReaderResult();
		Point []calPoint = new Point[4];
		
		int originWidth, originHeight;
		originWidth = width;
		originHeight = height;
		
		try {
			Point[] points = null;
			Rect calROI = null;
			int rotateValue = 0;
			// These locals shadow the fields; this.width and this.height still hold the frame size
			// used for every JPEG conversion.
			int width,height; // after crop
			if ( autoCrop ) {
				if (edgePoints != null) {
					points = edgePoints;
				} else {
					// Zero rectangles are passed for all three region arguments; a nonzero return
					// ends with code 17.
					ret = reader.findEdgePoints(
							1, imageData,
							imageData.length, originWidth, originHeight, new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0), new Rect(0, 0, 0, 0), calPoint
							);
					if (ret==0) {
						points = calPoint;
					} else {//failed
						/*
						 *	Auto Cap failed
						 */
						if ( withImage ) {
							callback.onComplete(false, 17, CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height)));
						} else
							callback.onComplete(false, 17, null);
						return;
					}
				}
			} else { // set rect...
				CommonUtils.log("v", "mleader guideRect = " + guideRect + " screenRect = " + screenRect);
				// Always assumes a portrait screen over a landscape frame, with no orientation
				// check: the guide is scaled with swapped axes and then turned, e.g. rotateROI
				// (0,0,540,960) on a 1920x1080 frame gives calROI left 0, top 1080-540 = 540,
				// right 960, bottom 1080.
				Rect rotateROI = new Rect(guideRect.left * originHeight
						/ screenRect.right,
						guideRect.top * originWidth / screenRect.bottom,
						guideRect.right * originHeight / screenRect.right,
						guideRect.bottom * originWidth / screenRect.bottom);
				
				calROI = new Rect();
				calROI.left = rotateROI.top;
				calROI.top = originHeight - rotateROI.right;
				calROI.right = rotateROI.bottom;
				calROI.bottom = originHeight - rotateROI.left;
				
				// Corners go clockwise from top-left.
				calPoint[0] = new Point(calROI.left, calROI.top);
				calPoint[1] = new Point(calROI.right, calROI.top);
				calPoint[2] = new Point(calROI.right, calROI.bottom);
				calPoint[3] = new Point(calROI.left, calROI.bottom);
				points = calPoint;
			}
			
			IZMobileReaderResultRgb rgbResult = new IZMobileReaderResultRgb();
			// Warps the quadrilateral into an upright RGB image; failure ends with code 18.
			ret = reader.transformPerspective(
					1, imageData,
					imageData.length, originWidth, originHeight, points, rgbResult
					);
			/*
			 *	UpRight... 
			 */
			if (ret != 0) {
				if ( withImage ) {
					callback.onComplete(false, 18, CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height)));
				} else
					callback.onComplete(false, 18, null);
				return;
			}
			// A warped image taller than wide is recognized with a 90 degree rotation.
			if (rgbResult.rgbWidth < rgbResult.rgbHeight) {
				rotateValue = 90;
			}
			width = rgbResult.rgbWidth;
			height = rgbResult.rgbHeight; // width height reassign
			
			/*
			 * Recog
			 */
			float recogRatio = (float) width / (float) height;
			// Normalized to short side over long side, e.g. 856x540 gives 540/856 ≈ 0.631
			// whichever way round it lies.
			if ( recogRatio > 1 )
				recogRatio = (float) height / (float) width;
			CommonUtils.log("e", "mleader aspectRatio = " + recogRatio);
			// Only auto-crop results are range-checked, against the profile's MIN and MAX aspect
			// ratio; a ratio outside them ends with code 19.
			if (autoCrop && ( recogRatio > MIDReaderProfile.getInstance().MAX_ASPECT_RATIO 
						|| recogRatio < MIDReaderProfile.getInstance().MIN_ASPECT_RATIO )) {
				CommonUtils.log("e", "mleader AutoCropFailed!");
				if (withImage) {
					callback.onComplete(false, 19, CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height)));
				} else {
					callback.onComplete(false, 19, null);
				}
				return;
			}
			RecognizeResult recognizeResult = RecognizeResult.getInstance();
			
			CommonUtils.log("e", "mleader width / height = " + width + " /" + height);
			// Recognition reads the warped RGB buffer and its dimensions rather than the raw
			// frame; a nonzero return ends with code 20.
			ret = reader.recognize(
					6, rgbResult.rgbData,
					rgbResult.rgbDataLen, width, height, new Rect(0, 0, 0, 0), rotateValue, result
					);
			
			CommonUtils.log("d", "mleader recognize ret = " + ret);
			CommonUtils.log("d", "mleader result = " + result);
			
			long endTime = System.currentTimeMillis();
			// Seconds from start through recognition, excluding result storage.
			float timeCheck = (float) (endTime - startTime) / 1000;
			CommonUtils.log("d", "인식, 걸린 시간 : " + timeCheck);

			if (ret == 0) {
				CommonUtils.log("e", "mleader recognize SUCCESS!!!");
				CommonUtils.log("d", "성공, 총 걸린 시간 : " + timeCheck);
			} else {
				if ( withImage ) {
					callback.onComplete(false, 20, CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height)));
				} else {
					callback.onComplete(false, 20, null);
				}
				return;
			}
			
			/*
			 * Set result.
			 */
			
			CommonUtils.log("d", "mleader recongnize success, take times : " + timeCheck);
			
			MIDReaderProfile profile = MIDReaderProfile.getInstance();
			// Grayscale is judged on the warped image, not the raw frame.
			recognizeResult.setIsGrayScale(CommonUtils.isGrayScaleImageExceptOuter(
					rgbResult.rgbData, 20, profile.ISGRAY_CHECK_PIXEL_SPACING, profile.ISGRAY_DETERMINE_RATIO, rgbResult.rgbWidth, rgbResult.rgbHeight
					));

			ByteArrayInputStream inputstream;
			// Auto-crop results are treated as ID cards; guided ones as credit cards, which are
			// rejected with code 24 when no card number was read.
			if ( autoCrop ) {
				IDCardRecognizeResult idcardresult = new IDCardRecognizeResult(result, activity);
				byte[] jpegOriginal = CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height));
				inputstream = new ByteArrayInputStream(jpegOriginal);
				recognizeResult.storeOrigin(activity, inputstream);
			} else {
				CreditCardRecognizeResult creditCardResult = new CreditCardRecognizeResult(result, activity);

				if (TextUtils.isEmpty(creditCardResult.getCardNumber())) {
					if ( withImage ) {
						callback.onComplete(false, 24, CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height)));
					} else {
						callback.onComplete(false, 24, null);
					}
					return;
				}
				byte[] jpegOriginal = CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height));
				inputstream = new ByteArrayInputStream(jpegOriginal);
				recognizeResult.storeOrigin(activity, inputstream);
			}
			recognizeResult.setRecognizeResult(activity, 353637664, result, timeCheck);
			
			if ( withImage ) {
				callback.onComplete(true, 0, CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height)));
			} else {
				callback.onComplete(true, 0, null);
			}
		} catch (Exception e) {
			// Any exception ends with code 16, with the frame JPEG attached when withImage is set.
			if (MIDReaderProfile.getInstance().DEBUGABLE)
				e.printStackTrace();
			else 
				CommonUtils.log("e", "error 1");
			if ( withImage ) {
				callback.onComplete(false, 16, CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(this.width, this.height)));
			} else {
				callback.onComplete(false, 16, null);
			}
		}		
	}
	

	@Override
	public Void doInBackground(Void... params) {
		runRecognition();
		return null;
	}
	
	public void setCallback(PassportPreviewRecogTask.RecognitionCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Only needed when autoCrop is false; screenRoi's right and bottom are taken as the screen
	 * size when mapping guideRoi.
	 */
	public void setGuideRect(Rect guideRoi, Rect screenRoi) {
		this.guideRect = guideRoi;
		this.screenRect = screenRoi;
	}
}
