/*
 * Tests a camera-based ID reader under Robolectric, with a back camera registered at index 0
 * through ShadowCamera. It covers three behaviours: the preview screen closing on the licence
 * result, the engine release being deferred while a recognition runs, and the lexicon file chosen
 * for a language type. readerOn registers the camera before building the reader, so every reader
 * in these tests finds one.
 */
package com.obvatro.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.obvatro.R;
import com.quariro.mobile.data.MIDReaderProfile;
import com.quariro.mobile.recogdemolib.CameraPreviewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {

    @Test
    public void previewOpensAndTheReaderLicenceRefusesRecognition() {
        // Registers a back-facing camera at index 0 so the preview has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        CameraPreviewActivity activity = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();

        // The preview layout is inflated before the licence result finishes the screen.
        assertNotNull(activity.findViewById(R.id.ocr_preview));
        // The reader's licence check answers -1 (package licence failed): the screen closes with it.
        assertTrue(activity.isFinishing());
        assertEquals(-1, shadowOf(activity).getResultCode());
    }

    private static CameraPreviewInterface readerOn(Activity activity) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        return new CameraPreviewInterface(activity, null);
    }

    @Test
    public void releaseDuringARecognitionWaitsOneMoreRoundBeforeReleasingTheEngine() {
        CameraPreviewInterface reader = readerOn(Robolectric.buildActivity(Activity.class).setup().get());
        // Marking a recognition as in progress by hand sends release down its waiting branch
        // without running a real recognition.
        reader.setPreviewPictureRecogEnable(true);
        reader.previewRecogInProgress = true;
        // Draining first keeps the messages left from setup from being counted as the release
        // round.
        shadowOf(Looper.getMainLooper()).idle();

        // The first release message finds the recognition still running and sends itself again.
        reader.release();
        // runOneTask handles only the first release message, so recognition still reads as
        // enabled. The full idle that follows runs the re-sent message, which disables it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(CameraPreviewInterface.isPreviewPictureRecogEnabled(reader));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CameraPreviewInterface.isPreviewPictureRecogEnabled(reader));
    }

    @Test
    public void koreanLanguageTypeReadsTheKoreanLexicon() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates empty files in filesDir under the reader's data file names before onCreate runs.
        for (String name : new String[]{"InzIdKr.crm", "InzIdKr.lex", "InzBrKr.lex"}) {
            new File(activity.getFilesDir(), name).createNewFile();
        }
        // The profile is a shared instance, so LEX_FILE_NAME is saved here and restored in finally
        // so later tests see the original name.
        MIDReaderProfile profile = MIDReaderProfile.getInstance();
        String lex = profile.LEX_FILE_NAME;
        try {
            CameraPreviewInterface reader = readerOn(activity);
            // Recognition type 4 with language type 3 must make onCreate choose InzBrKr.lex.
            reader.setRecogType(4);
            reader.setLanguageType(3);
            reader.onCreate();
            assertEquals("InzBrKr.lex", profile.LEX_FILE_NAME);
        } finally {
            profile.LEX_FILE_NAME = lex;
        }
    }
}
