/*
 * Checks the secure keypad in its dialog form and its web-embedded form, hosted by a plain
 * Application. Without a valid licence, each form refuses to show and leaves a toast ending in -1.
 * Cancelling before any keypad has been shown sends nothing. OPTIONS supplies the shared init
 * extras, the SEED algorithm and a maximum length of 8. recorder collects cancel callbacks and
 * fails the test on any done.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeypadViewsTest {

    /**
     * Shared by every test. The capture test copies it before adding its own extra, so the other
     * tests keep the base options.
     */
    private static final Intent OPTIONS = new Intent().putExtra("mTK_cryptAlgorithm", "SEED").putExtra("mTK_maxLength", 8);

    /**
     * The list shows whether cancel was called. done throws, so any completed input fails the
     * test.
     */
    private static ITransKeyActionListener recorder(List<Intent> cancelled) {
        return new ITransKeyActionListener() {
            @Override
            public void cancel(Intent data) {
                cancelled.add(data);
            }

            @Override
            public void done(Intent data) {
                throw new AssertionError("no keypad may complete without a licence");
            }
        };
    }

    @Test
    public void dialogKeypadIsRefusedAtItsLicenceCheck() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Intent> cancelled = new ArrayList<>();
        TransKeyDialog dialog = new TransKeyDialog(host);
        dialog.init(OPTIONS);
        dialog.setTransKeyListener(recorder(cancelled));
        // The licence check fails, so the dialog never shows and the latest toast ends with -1.
        dialog.showKeypad(4, 0);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("-1"));
    }

    @Test
    public void webKeypadIsRefusedAtItsLicenceCheck() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(host);
        FrameLayout frame = new FrameLayout(host);
        root.addView(frame);
        host.setContentView(root);
        TransKeyWebCtrl ctrl = new TransKeyWebCtrl(host);
        ctrl.init(OPTIONS, frame, root);
        // Both showKeypad overloads are refused and add no child to the frame. Resetting
        // ShadowToast between them means the second check sees only its own toast.
        ctrl.showKeypad(4);
        assertEquals(0, frame.getChildCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("-1"));
        ShadowToast.reset();
        ctrl.showKeypad(4, 0);
        assertEquals(0, frame.getChildCount());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("-1"));
    }

    @Test
    public void webKeypadCancelledBeforeAnyKeypadIsShownDoesNothing() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(host);
        FrameLayout frame = new FrameLayout(host);
        root.addView(frame);
        List<Intent> cancelled = new ArrayList<>();
        TransKeyWebCtrl ctrl = new TransKeyWebCtrl(host);
        ctrl.init(OPTIONS, frame, root);
        ctrl.setTransKeyListener(recorder(cancelled));
        // With no keypad shown, neither cancel nor finishTransKey(false) may call the listener.
        ctrl.cancel();
        ctrl.finishTransKey(false);
        assertTrue(cancelled.isEmpty());
    }

    @Test
    public void webKeypadPreventCaptureSecuresTheWindow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(host);
        FrameLayout frame = new FrameLayout(host);
        root.addView(frame);
        // A copy of OPTIONS with mTK_Prevent_Capture set to true must make init set FLAG_SECURE on
        // the host window.
        new TransKeyWebCtrl(host).init(new Intent(OPTIONS).putExtra("mTK_Prevent_Capture", true), frame, root);
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
