/*
 * Holds what the KICA tests share: a fixed device id, a callback holder that waits for its result,
 * a bare Robolectric activity, and a KICACert named "KICA". It also has helpers that drive the
 * input screens KICACert opens. issue places an order and issues with the PIN passed as data,
 * returning the folder that other calls take. certReg, typePin and drawPattern each pick up the
 * next activity started by the step before, so they must be called in the order the screens open.
 * Each helper feeds its screen's result back into CertReg.
 */
package com.ellazo.kezc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ellazo.kezc.sign.common.util.UIConvertor;
import com.ellazo.kezc.sign.pattern.Pattern;
import com.ellazo.kezc.sign.pattern.PatternView;
import com.ellazo.kezc.sign.service.CertReg;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.smartweb.keypad_secure.KICASecureNumPad;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kicaserver.IssueServer;
import kicaserver.TestCA;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Shared setup of the KICA tests: the servers, a KICACert as the app makes it, and the input screens. */
final class KicaTestSupport {

    /**
     * Every order and parameter map uses this id, and pinPassword mixes it into the key password,
     * so keys made here open only with this id.
     */
    static final String DEVICE = "device-0001";

    /** One result of a KICACertCallback, waited for while the main looper runs. */
    static final class Result implements KICACertCallback {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * volatile because onResult may run on a thread other than the one that reads value.
         */
        volatile String value;

        @Override
        public void onResult(String result) {
            value = result;
            latch.countDown();
        }

        /**
         * Waits in 20 ms steps and idles the main looper between them so posted work can run. It
         * fails the test after 60 seconds without a result. The JSON is parsed only after the
         * latch has been released.
         */
        JSONObject json() throws Exception {
            long end = System.currentTimeMillis() + 60000;
            while (!latch.await(20, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("no result in time", System.currentTimeMillis() < end);
            }
            return new JSONObject(value);
        }
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static KICACert kicaCert(Activity activity, IssueServer issue) {
        KICACert cert = new KICACert(activity, "KICA");
        // A null server leaves the KICACert on whatever issue URL it already has.
        if (issue != null) cert.setIssueCertUrl(issue.url());
        return cert;
    }

    /** Issues a certificate for subject cn with the PIN, as the app does with an outside keypad; returns the folder. */
    static String issue(KICACert cert, IssueServer issue, String cn, String pin) throws Exception {
        String refNo = "ref-" + cn;
        issue.addOrder(refNo, "auth-" + cn, DEVICE, "cn=" + cn + ",ou=personal,o=KICA,c=KR");
        HashMap<String, String> p = new HashMap<>();
        p.put(KicaDefine.KEY_REFNUMBER, refNo);
        p.put(KicaDefine.KEY_AUTHCODE, "auth-" + cn);
        p.put(KicaDefine.KEY_DEVICEID, DEVICE);
        p.put(KicaDefine.KEY_CERTTXID, "tx-" + cn);
        p.put(KicaDefine.KEY_CERT_ENC_DATA, pin);
        p.put(KicaDefine.KEY_SAFEMODE, KicaDefine.KEYPAD_SAFE_MODE_NONE);
        Result r = new Result();
        // Uses the activity the KICACert holds, so callers need not pass one in.
        cert.issueCertWithPinExternalKeypadData(cert.mActivity, p, r);
        JSONObject json = r.json();
        // Any result code other than 1 fails the caller, with the raw JSON as the message.
        if (json.getInt("resultCode") != 1) throw new AssertionError(r.value);
        return json.getString("certPath");
    }

    /** The PIN-derived key password that unlocks the PIN key of a certificate. */
    static String pinPassword(String pin) throws Exception {
        return com.ellazo.kezc.util.KicaUtil.getPINSecuValue(pin, DEVICE);
    }

    static HashMap<String, String> params(String certPath, int authType, String authPassword) {
        HashMap<String, String> p = new HashMap<>();
        p.put(KicaDefine.KEY_CERTPATH, certPath);
        p.put(KicaDefine.KEY_DEVICEID, DEVICE);
        p.put(KicaDefine.KEY_AUTHTYPE, String.valueOf(authType));
        // A null password leaves the key out of the map entirely instead of storing null.
        if (authPassword != null) p.put(KicaDefine.KEY_AUTHPASS, authPassword);
        p.put(KicaDefine.KEY_SAFEMODE, KicaDefine.KEYPAD_SAFE_MODE_NONE);
        return p;
    }

    /** The input step that KICACert started from activity: CertReg, created from its intent. */
    static ActivityController<CertReg> certReg(Activity activity) {
        // Takes the intent KICACert started and creates CertReg from it without resuming it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(CertReg.class, started).create();
    }

    /** Types the PIN on the keypad that CertReg opened and hands the keypad's answer back to CertReg. */
    static void typePin(CertReg reg, String pin) {
        ShadowActivity.IntentForResult pad = shadowOf(reg).getNextStartedActivityForResult();
        KICASecureNumPad numPad = Robolectric.buildActivity(KICASecureNumPad.class, pad.intent).setup().get();
        // Reaches the keypad's views by child index under the content root: child 1 takes the PIN
        // text and child 2 is clicked. Any change in the order of the keypad layout breaks this.
        ViewGroup root = (ViewGroup) ((ViewGroup) numPad.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText(pin);
        root.getChildAt(2).performClick();
        // Delivers the keypad's result code and intent to CertReg as if it had returned from
        // startActivityForResult.
        shadowOf(reg).receiveResult(pad.intent, shadowOf(numPad).getResultCode(), shadowOf(numPad).getResultIntent());
    }


    /** Draws the cells (0..8, row by row) on the pattern screen that CertReg opened and hands its answer back. */
    static void drawPattern(CertReg reg, int... cells) {
        ShadowActivity.IntentForResult step = shadowOf(reg).getNextStartedActivityForResult();
        Pattern screen = Robolectric.buildActivity(Pattern.class, step.intent).setup().get();
        PatternView view = screen.findViewById(UIConvertor.getResourceID(screen, "pl_pattern"));
        // A 300 by 300 view splits into 100-pixel cells, so cell n has its centre at x = (n % 3) *
        // 100 + 50 and y = (n / 3) * 100 + 50. For example, cell 5 gives (250, 150).
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        for (int i = 0; i < cells.length; i++) {
            // The first cell presses down and the later cells move. The event time is set to the
            // index so the events stay in order.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, (cells[i] % 3) * 100 + 50, (cells[i] / 3) * 100 + 50, 0));
        }
        int last = cells[cells.length - 1];
        // Lifting the finger on the last cell ends the drawing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, cells.length, MotionEvent.ACTION_UP, (last % 3) * 100 + 50, (last / 3) * 100 + 50, 0));
        shadowOf(reg).receiveResult(step.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private KicaTestSupport() {
    }
}
