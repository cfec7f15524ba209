/*
 * Runs the sample activity's secure-keypad round trip in Robolectric. Clicking btn_numpad starts
 * KICASecureNumPad for a result, and the test drives that activity's view tree directly. The pad's
 * result is then delivered back so the sample writes the decrypted text into edt_numpad_text.
 */
package com.ellazo.android.sample;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.ellazo.smartweb.keypad_secure.KICASecureNumPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 7: the sample opens the secure number pad and shows what was typed, decrypted. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void numPadInputComesBackDecrypted() {
        MainActivity sample = Robolectric.buildActivity(MainActivity.class).setup().get();
        sample.findViewById(com.obvatro.R.id.btn_numpad).performClick();
        ShadowActivity.IntentForResult pad = shadowOf(sample).getNextStartedActivityForResult();
        KICASecureNumPad numPad = Robolectric.buildActivity(KICASecureNumPad.class, pad.intent).setup().get();
        // The pad's controls are found by position under the content view: child 1 is the input
        // field and child 2 the confirm control, so reordering that layout breaks this test.
        ViewGroup root = (ViewGroup) ((ViewGroup) numPad.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("1234567");
        root.getChildAt(2).performClick();
        shadowOf(sample).receiveResult(pad.intent, shadowOf(numPad).getResultCode(), shadowOf(numPad).getResultIntent());
        // Seven digits are typed but six come back, so the round trip keeps only the first six
        // characters.
        assertEquals("123456", ((EditText) sample.findViewById(com.obvatro.R.id.edt_numpad_text)).getText().toString());
    }
}
