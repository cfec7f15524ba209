/*
 * Runs passport recognition on one NV21 camera preview frame on an AsyncTask worker thread and
 * reports the outcome through RecognitionCallback. The caller builds the task with the frame and
 * the native reader, sets the callback and optionally the guide and screen rectangles, then
 * executes it; doInBackground calls runRecognition. That method maps the on-screen guide box into
 * frame coordinates and runs the engine. Success also depends on the profile's checksum flags. The
 * frame is then re-encoded, rotated and cropped to the guide region, and both images are stored
 * through the shared RecognizeResult singleton before the callback gets success or an error code.
 */
package com.quariro.mobile.recognize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.quariro.izmobilereader.IZMobileReaderJNI;
import com.quariro.izmobilereader.IZMobileReaderResult;
import com.quariro.mobile.camera.module.CameraUtilities;
import com.quariro.mobile.data.MIDReaderProfile;
import com.quariro.mobile.data.PassportRecognizeResult;
import com.quariro.mobile.data.RecognizeResult;
import com.quariro.mobile.util.AndroidBmpUtil;
import com.quariro.mobile.util.CommonUtils;

import java.io.ByteArrayInputStream;

public class PassportPreviewRecogTask extends AsyncTask<Void, Void, Void> {
	private Activity activity;
	private IZMobileReaderJNI reader;
	private RecognitionCallback callback;
	private byte[] imageData;
	private Rect screenRect;
	private Rect guideRect;
	private int width;
	private int height;
	/**
	 * Called on the worker thread, not the UI thread; result is true only with errorcode 0, and
	 * cropedImage is null on every call this task makes.
	 */
	public interface RecognitionCallback {
		void onComplete(boolean result, int errorcode, byte[] cropedImage);
	}
	
	public PassportPreviewRecogTask(Activity activity, byte[] data, int width, int height, IZMobileReaderJNI reader) {
		this.reader = reader;
		this.activity = activity;
		this.imageData = data;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Each exit path reports through callback.onComplete, so setCallback must run before execute.
	 */
	private void runRecognition(){
		int ret;
		long startTime = System.currentTimeMillis();
		IZMobileReaderResult result = new IZMobileReaderResult();
		// This zero rectangle is what reaches the engine when no screen rectangle is set, and it
		// is also the value the screen rectangle is compared against below.
		Rect calROI = new Rect(0,0,0,0);
		
		int originWidth, originHeight;
		originWidth = width;
		originHeight = height;
		
		int rotateValue = 0;
		CommonUtils.log("i", "mleader guideroi = "+guideRect +" screenroi = " + screenRect);
		if (screenRect != null && !screenRect.equals(calROI)) {
			// Scales the guide box from screen pixels to frame pixels with integer division, e.g.
			// guide left 100 on a 1080-wide screen over a 1920-wide frame gives 100*1920/1080 =
			// 177.
			calROI = new Rect(guideRect.left * originWidth / screenRect.right,
					guideRect.top * originHeight / screenRect.bottom,
					guideRect.right * originWidth / screenRect.right,
					guideRect.bottom * originHeight / screenRect.bottom);
			
			// A screen taller than wide is portrait; a landscape frame then needs the guide scaled
			// with swapped axes and turned a quarter turn into frame coordinates.
			if ( screenRect.right < screenRect.bottom ) {
				Rect rotateROI = null;
				// to check orientation
				if (originWidth <= originHeight) {// to portrait
					rotateValue = 0;
				} else {
					rotateROI = new Rect(guideRect.left * originHeight
							/ screenRect.right,
							guideRect.top * originWidth / screenRect.bottom,
							guideRect.right * originHeight / screenRect.right,
							guideRect.bottom * originWidth / screenRect.bottom);
					
					// Rotates the portrait-space box into the landscape frame: with frame
					// 1920x1080 and rotateROI (100,200,980,800), top becomes left and the right
					// edge measured back from the frame height becomes top, giving calROI
					// (200,100,800,980).
					calROI = new Rect();
					calROI.left = rotateROI.top;
					calROI.top = originHeight - rotateROI.right;
					calROI.right = rotateROI.bottom;
					calROI.bottom = originHeight - rotateROI.left;
					
					rotateValue = 90;
				}
			} else { // Landscape
				// On a landscape screen the rotation follows the profile's portrait setting, not
				// the frame shape.
				if (MIDReaderProfile.getInstance().SET_USER_SCREEN_PORTRAIT) {
					
					rotateValue = 90;
				} else 
					rotateValue = 0;
			}
		}
		
		try {
			// The engine fills result in place; a zero return means success.
			ret = reader.recognize(
					1, imageData,
					imageData.length, width, height, calROI, rotateValue, result
					);
			
			CommonUtils.log("v", "mleader nRet = " + ret);
			CommonUtils.log("d", "mleader result = " + result);
			
			long endTime = System.currentTimeMillis();
			// Elapsed seconds covering ROI setup and the engine call only, e.g. 1250 ms gives
			// 1.25.
			float timeCheck = (float) (endTime - startTime) / 1000;
			CommonUtils.log("d", "mleader timeCheck = " + timeCheck + " " + width + " / " + height);
			if (ret == 0) {//SUCCESS
				
				PassportRecognizeResult passportResult = new PassportRecognizeResult(result, activity);
				MIDReaderProfile profile = MIDReaderProfile.getInstance();
				RecognizeResult recognizeResult = RecognizeResult.getInstance();
				// The grayscale check reads the engine's own RGB output, so it must run before
				// that buffer is replaced by the crop below.
				boolean isGrayScale = CommonUtils.isGrayScaleImageExceptOuter(
						result.rgbData, 20, profile.ISGRAY_CHECK_PIXEL_SPACING, profile.ISGRAY_DETERMINE_RATIO, result.rgbWidth, result.rgbHeight
						);
				recognizeResult.setIsGrayScale(isGrayScale);
				boolean verifiedAll = false;
				// All five verification strings must equal "true"; the encrypted getters, which
				// take the activity, are used when NEED_ENC_TEXT_DATA is set.
				if(profile.NEED_ENC_TEXT_DATA) {
					verifiedAll = passportResult.getEncPassportChecksumVerified(activity).equals("true") 
							&& passportResult.getEncDateOfBirthVerified(activity).equals("true")
							&& passportResult.getEncPassportExpireDateVerified(activity).equals("true")
							&& passportResult.getEncPassportNumberVerified(activity).equals("true")
							&& passportResult.getEncPassportPersonalNumberVerifed(activity).equals("true")
							;
				}else{
					verifiedAll = passportResult.getPassportChecksumVerified().equals("true") 
							&& passportResult.getDateOfBirthVerified().equals("true")
							&& passportResult.getPassportExpireDateVerified().equals("true")
							&& passportResult.getPassportNumberVerified().equals("true")
							&& passportResult.getPassportPersonalNumberVerifed().equals("true")
							;
					
				}
				
				// Passes when checksum checking is off, or when it is on and every flag verified.
				if ( (profile.CHECK_PASSPORT_CHECKSUM && verifiedAll) || !MIDReaderProfile.getInstance().CHECK_PASSPORT_CHECKSUM)
				{
					
					// The frame is re-encoded as JPEG and decoded so it can be rotated and cropped
					// as a Bitmap.
					byte[] jpegOriginal = CameraUtilities.convertYUVtoJPEG(imageData, ImageFormat.NV21, new Point(width, height));
					Bitmap bitmap = BitmapFactory.decodeByteArray(jpegOriginal, 0, jpegOriginal.length);
					
					Rect calRoi = null;
					// Without both rectangles and positive heights no crop is made, calRoi stays
					// null, and the task stores the original and then ends with code 23.
					if (guideRect != null && screenRect != null
							&& screenRect.height() > 0 && guideRect.height() > 0) {
						
						Matrix matrix = new Matrix();
						matrix.postRotate(MIDReaderProfile.getInstance().IMAGE_ROTATE_DEGREE);
						
						// The ROI is computed from the unrotated bitmap's size before rotation; in
						// this branch x is scaled by its height and y by its width.
						if (MIDReaderProfile.getInstance().SET_USER_SCREEN_PORTRAIT) {
							calRoi = new Rect(
									guideRect.left * bitmap.getHeight() / screenRect.right,
									guideRect.top * bitmap.getWidth() / screenRect.bottom,
									guideRect.right * bitmap.getHeight() / screenRect.right,
									guideRect.bottom * bitmap.getWidth() / screenRect.bottom
									);
							
							bitmap = Bitmap.createBitmap(bitmap, 0, 0,
									bitmap.getWidth(), bitmap.getHeight(), 
									matrix, true);
							// Forces a fixed shape with width 1.4204 times height, e.g. a crop 500
							// px tall gets right = left + 710.
							calRoi.right = (int) (calRoi.height() * 1.4204f) + calRoi.left;
							
						}else{
							calRoi = new Rect(
									guideRect.left * bitmap.getWidth() / screenRect.right,
									guideRect.top * bitmap.getHeight() / screenRect.bottom,
									guideRect.right * bitmap.getWidth() / screenRect.right,
									guideRect.bottom * bitmap.getHeight() / screenRect.bottom
									);
							bitmap = Bitmap.createBitmap(bitmap, 0, 0,
									bitmap.getWidth(), bitmap.getHeight(), 
									matrix, true);
							// Forces height to 0.7 times width, e.g. a crop 1000 px wide gets
							// bottom = top + 700.
							calRoi.bottom = (int) (calRoi.width() * 0.7F) + calRoi.top;
						}						
						
						// Only the right edge is clamped, to the rotated bitmap's width.
						if (calRoi.right > bitmap.getWidth()) {
							calRoi.right = bitmap.getWidth();
						}
						
						Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, calRoi.left, calRoi.top, calRoi.right-calRoi.left, calRoi.bottom-calRoi.top);
						// The engine's RGB output is replaced by the BMP-encoded crop, with width
						// and height updated to match.
						result.rgbData = AndroidBmpUtil.save(croppedBitmap);
						result.rgbDataLen = result.rgbData.length;
						result.rgbWidth = calRoi.right-calRoi.left;
						result.rgbHeight = calRoi.bottom-calRoi.top;
					}
					
					// The stored original is the whole rotated frame, not the crop.
					ByteArrayInputStream originRgbStream = new ByteArrayInputStream(CommonUtils.bitmapToByteArray(bitmap));
					recognizeResult.storeOrigin(activity, originRgbStream);
					
					CommonUtils.log("e","mleader calRoi = " + calRoi);
					if (calRoi != null) {
						result.guideRect = calRoi;
						result.screenRect = screenRect;
						recognizeResult.setRecognizeResult(activity, 353637664, result, timeCheck);
					} else {
						callback.onComplete(false, 23, null);
						return;
					}
					
					recognizeResult.getFaceRect();
					callback.onComplete(true, 0, null);
					CommonUtils.log("i", "mleader recog finished");
				} else { //PASSPORT_CHECKSUM_ERROR
					callback.onComplete(false, 22, null);
				}
			} else { //RECOGNIZE_FAILED
				callback.onComplete(false, 20, null);
			}
			
		} catch (Exception e) {
			// Any exception, including one from decoding or cropping, ends with code 16.
			if (MIDReaderProfile.getInstance().DEBUGABLE)
				e.printStackTrace();
			else 
				CommonUtils.log("e", "error");
			
			callback.onComplete(false, 16, null);
		}		
	}

	@Override
	public Void doInBackground(Void... params) {
		runRecognition();
		return null;
	}
	
	public void setCallback(RecognitionCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Both rectangles are read by runRecognition, so call this before execute; with no screen
	 * rectangle the engine gets the zero ROI and rotation 0.
	 */
	public void setGuideRect(Rect guideRoi, Rect screenRoi) {
		this.guideRect = guideRoi;
		this.screenRect = screenRoi;
	}
}
