/*
 * Tests PinVerificationActivity's register, authenticate, change and delete flows over the PIN
 * database, typing digits straight into the activity's six static input views. Each test resets
 * the PINDBHelper and ASMDBHelper singletons and runs AsyncTasks inline. It also starts a plain
 * host activity, from which MiraeFingerPrint.settingsPin launches the change flow. The tests show
 * that the stored value differs from the typed PIN and that a wrong PIN raises the fail count,
 * which a right PIN resets to 0. Five failed attempts end a change or an authentication with
 * result code 2, while the count stays at 4.
 */
package com.alnolia.dorvelix.authenticator.pin.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.fidoclient.util.MiraeFingerPrint;
import com.dalronia.certmanager.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** The PIN screen as UserLocalVerificationActivity and MiraeFingerPrint start it, over pin.db. */
@RunWith(RobolectricTestRunner.class)
public class PinVerificationActivityTest {
    /**
     * Plain activity used as the caller's context and as the starter of the change flow.
     */
    private Activity host;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Clearing each helper's static dbHelper field forces a new instance per test instead of
        // reusing one from an earlier test.
        for (Class<?> c : new Class<?>[]{PINDBHelper.class, ASMDBHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("dbHelper");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Running AsyncTasks on the calling thread makes the work they start complete before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        android.provider.Settings.Secure.putString(host.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    private PinVerificationActivity open(String op) {
        // Every intent carries the user and the key ID. When given, the reg extra picks the mode,
        // here reg or auth.
        Intent intent = new Intent(host, PinVerificationActivity.class).putExtra("user", "alice").putExtra("keyid", "keyid");
        if (op != null) intent.putExtra("reg", op);
        return open(intent);
    }

    /**
     * Opens any intent as given, such as the one settingsPin started from the host.
     */
    private static PinVerificationActivity open(Intent intent) {
        return Robolectric.buildActivity(PinVerificationActivity.class, intent).setup().get();
    }

    private static void enter(String pin) {
        // The input views are static fields of PinVerificationActivity, so they belong to the
        // activity created most recently.
        TextView[] boxes = {PinVerificationActivity.pinInput1, PinVerificationActivity.pinInput2, PinVerificationActivity.pinInput3,
                PinVerificationActivity.pinInput4, PinVerificationActivity.pinInput5, PinVerificationActivity.pinInput6};
        // Each box gets one character of the PIN, so the PIN must have at least six characters or
        // substring throws.
        for (int i = 0; i < 6; i++) boxes[i].setText(pin.substring(i, i + 1));
        // Advancing the clock by 200 ms lets delayed work posted after the last digit run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String failCount() {
        // The fail count is read back as a string, such as "0" or "1".
        return PINDBHelper.getInstance(null).getFailCnt("alice");
    }

    /**
     * Registration takes the PIN twice. After the first entry the user row already exists, and the
     * second entry finishes the activity with RESULT_OK.
     */
    private void register(String pin) {
        PinVerificationActivity reg = open("reg");
        enter(pin);
        assertTrue(PINDBHelper.getInstance(reg).checkUser("alice"));
        enter(pin); // once more to confirm
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registerVerifyChangeAndDeleteAPin() {
        register("135792");
        PINDBHelper db = PINDBHelper.getInstance(host);
        // The stored value must not be the PIN as typed.
        assertNotEquals("135792", db.getValue("alice", "keyid"));

        PinVerificationActivity auth = open("auth");
        enter("135792");
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        MiraeFingerPrint.settingsPin(host, "alice");
        // settingsPin starts the change screen from the host, and that started intent is opened
        // here directly.
        PinVerificationActivity change = open(shadowOf(host).getNextStartedActivity());
        String before = db.getValue("alice", "keyid");
        enter("135792");
        // The change takes the old PIN, then the new one. Afterwards the stored value differs, the
        // fail count is 0, and the activity stays open.
        enter("246813");
        assertNotEquals(before, db.getValue("alice", "keyid"));
        assertEquals("0", failCount());
        assertFalse(change.isFinishing());

        PinVerificationActivity auth2 = open("auth");
        enter("246813");
        assertEquals(Activity.RESULT_OK, shadowOf(auth2).getResultCode());

        // Deletion uses auth mode with the delete flag and carries no key ID extra.
        PinVerificationActivity del = open(new Intent(host, PinVerificationActivity.class)
                .putExtra("user", "alice").putExtra("reg", "auth").putExtra("delete", true));
        enter("246813");
        assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
        // deregPin then removes the user, which checkUser confirms.
        assertTrue(MiraeFingerPrint.deregPin(host, "alice"));
        assertFalse(db.checkUser("alice"));
    }

    @Test
    public void aWrongPinIsCountedAndReported() {
        register("135792");
        PinVerificationActivity auth = open("auth");
        // One wrong PIN raises the count to 1, the dialog reports one failure, and the activity
        // stays open.
        enter("975310");
        assertEquals("1", failCount());
        TextView msg = ShadowDialog.getLatestDialog().findViewById(auth.getResources().getIdentifier("txt_dialog", "id", auth.getPackageName()));
        assertEquals("PIN이 일치하지 않습니다. (1회 실패)", msg.getText().toString());
        assertFalse(auth.isFinishing());

        enter("135792"); // the right PIN resets the count
        assertEquals("0", failCount());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    }

    @Test
    public void fiveWrongPinsEndAChangeWithCode2() {
        register("135792");
        MiraeFingerPrint.settingsPin(host, "alice");
        PinVerificationActivity change = open(shadowOf(host).getNextStartedActivity());
        // Four wrong entries take the count from 1 to 4 without finishing the activity.
        for (int i = 1; i <= 4; i++) {
            enter("975310");
            assertEquals(String.valueOf(i), failCount());
            assertFalse(change.isFinishing());
        }
        // The fifth wrong entry finishes the activity with result code 2, and the stored count is
        // 4 at that point.
        enter("975310");
        assertTrue(change.isFinishing());
        assertEquals(2, shadowOf(change).getResultCode());
        assertEquals("4", failCount());
    }

    @Test
    public void confirmingAnIncompletePinAtTheLimitEndsWithCode2() {
        register("135792");
        PinVerificationActivity auth = open("auth");
        for (int i = 1; i <= 5; i++) {
            assertFalse(auth.isFinishing());
            // Only the first box is filled before confirm() is called directly, so each call
            // confirms a one-digit entry. Five such calls reach the same end as five wrong PINs:
            // code 2 and a count of 4.
            PinVerificationActivity.pinInput1.setText("9");
            PinVerificationActivity.confirm();
        }
        assertTrue(auth.isFinishing());
        assertEquals(2, shadowOf(auth).getResultCode());
        assertEquals("4", failCount());
    }
}
