/*
 * Drives the FIDO client's discovery against ASMProcessorActivity inside one Robolectric process.
 * ASMManager.init queues a request as an activity started for a result. answerNext runs the ASM on
 * that intent until it finishes, then feeds its result intent back through
 * UAFProcessor.ProcessResponse. The first answer must fill the authenticator list, and one more
 * answer per authenticator must complete the registration lookup. A second test hands
 * ProcessResponse a reply of its own with status 3, which must come out as a UAFException with
 * that code.
 */
package com.alnolia.dorvelix.fidoclient.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alnolia.dorvelix.authenticator.asm.api.ASMProcessorActivity;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMManager;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMRequester;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** Discovery: the client's GetInfo and GetRegistrations go to the ASM and fill ASMManager. */
@RunWith(RobolectricTestRunner.class)
public class UAFProcessorTest {

    @Before
    public void freshDatabases() throws Exception {
        // Runs before each test; the discovery test expects no registration for its relying party,
        // which depends on the state this leaves behind.
        com.alnolia.biotp.UafClientHost.freshDatabases();
    }

    /** Runs the ASM on the client's next request and hands its reply to UAFProcessor. */
    private static void answerNext(Activity client) throws Exception {
        // Consumes the next queued request, so each call answers exactly one request, in the order
        // they were started.
        ShadowActivity.IntentForResult req = shadowOf(client).getNextStartedActivityForResult();
        ASMProcessorActivity asm = Robolectric.buildActivity(ASMProcessorActivity.class, req.intent).create().get();
        // The ASM may finish only after work posted to the main looper, so the loop drains the
        // looper and sleeps briefly, up to 500 × 20 ms (about ten seconds), until the activity is
        // finishing.
        for (int i = 0; i < 500 && !asm.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the ASM answered", asm.isFinishing());
        Intent reply = shadowOf(asm).getResultIntent();
        // The original request code goes back with the reply, as Android does for an activity
        // result.
        UAFProcessor.ProcessResponse(client, req.requestCode, Activity.RESULT_OK, reply);
    }

    @Test
    public void discoveryListsTheAuthenticatorsOfTheASM() throws Exception {
        Activity client = Robolectric.buildActivity(Activity.class).create().get();
        ASMManager.clear();
        ASMManager.init(client);
        // Right after init nothing is initialized yet; the state changes only once the GetInfo
        // reply is processed.
        assertFalse(ASMManager.isInitialized());

        answerNext(client); // GetInfo
        assertTrue(ASMManager.isInitialized());
        AuthenticatorInfo[] infos = ASMManager.getAuthenticatorInfos();
        assertEquals("0043#0005", infos[0].getAAID());
        assertFalse(ASMManager.isGetAppRegistration());

        // Each authenticator gets its own GetRegistrations request, so the loop answers exactly
        // infos.length of them; the flag is expected only after the last one.
        for (int i = 0; i < infos.length; i++) {
            answerNext(client); // GetRegistrations, one per authenticator
        }
        assertTrue(ASMManager.isGetAppRegistration());
        // A relying party with no stored registration selects no authenticator after discovery.
        assertEquals(0, ASMManager.selectAuthenticatorInfos("https://rp.example").length);
    }

    @Test
    public void anASMErrorStatusEndsTheOperationWithThatCode() {
        Activity client = Robolectric.buildActivity(Activity.class).create().get();
        Intent reply = new Intent().putExtra("message", "{\"statusCode\":3}");
        try {
            // No request was started here: the reply goes straight in under the OPERATION request
            // code.
            UAFProcessor.ProcessResponse(client, ASMRequester.OPERATION, Activity.RESULT_OK, reply);
            throw new AssertionError("no UAFException");
        } catch (UAFException e) {
            assertEquals(3, e.getStatusCode());
        }
    }
}
