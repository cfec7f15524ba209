/*
 * Checks the ASM manager screen under Robolectric. Each test builds ASMManagerActivity with type
 * and username extras through full setup, then reads what it starts or changes. A pin type must
 * forward at once to the PIN screen in change mode. The hidden button must open the database list
 * only on its fifth tap, and the install and uninstall handlers must add and remove an
 * authenticator record in a freshly emptied database.
 */
package com.alnolia.dorvelix.authenticator.asm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.ui.AuthDBListActivity;
import com.alnolia.dorvelix.authenticator.pin.local.PinVerificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The ASM manager screen: type "pin" hands over to the PIN change screen; the fifth tap on the hidden button opens the DB list. */
@RunWith(RobolectricTestRunner.class)
public class ASMManagerActivityTest {

    private static ASMManagerActivity start(String type) {
        // The username extra is expected to reappear as the user extra of the PIN screen.
        Intent in = new Intent().putExtra("type", type).putExtra("username", "alice");
        // setup() runs create, start and resume, so anything started during startup is already
        // recorded.
        return Robolectric.buildActivity(ASMManagerActivity.class, in).setup().get();
    }

    @Test
    public void pinTypeOpensThePinChangeScreen() {
        ASMManagerActivity act = start("pin");
        // With type pin, the activity must start the PIN screen during setup and finish itself.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(PinVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("change", false));
        assertEquals("alice", next.getStringExtra("user"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void theFifthHiddenTapOpensTheDbList() {
        ASMManagerActivity act = start("voice");
        // Looks up the view id by its resource name at run time.
        View hidden = act.findViewById(act.getResources().getIdentifier("btnHidden", "id", act.getPackageName()));
        // Four taps must start nothing, so the queue of started activities stays empty until the
        // fifth tap.
        for (int i = 0; i < 4; i++) {
            hidden.performClick();
        }
        assertNull(shadowOf(act).getNextStartedActivity());
        hidden.performClick();
        assertEquals(AuthDBListActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installAndUninstallActOnTheVoiceAuthenticator() throws Exception {
        // Empties the databases first so the record is absent before install.
        com.alnolia.biotp.UafClientHost.freshDatabases();
        ASMManagerActivity act = start("voice");
        View button = act.findViewById(act.getResources().getIdentifier("btnRegister", "id", act.getPackageName()));
        AuthDBHelper auth = AuthDBHelper.getInstance(act);

        // Calls the click handlers directly; the record under that id must exist after install and
        // be gone after uninstall.
        act.onClickBtnInstall(button);
        assertNotNull(auth.getAuthenticator("0043#0003".getBytes()));
        act.onClickBtnUninstall(button);
        assertNull(auth.getAuthenticator("0043#0003".getBytes()));
    }
}
