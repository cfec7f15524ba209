/*
 * Exercises the ASM through its activity alone. Each test starts ASMProcessorActivity with a JSON
 * request in the message extra, runs the main looper until the activity finishes, and parses the
 * message extra of its result intent. The ASM and authenticator databases are emptied before each
 * test, so results cannot depend on an earlier test.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The ASM: an ASM request JSON in through ASMProcessorActivity, the ASM response JSON out. */
@RunWith(RobolectricTestRunner.class)
public class ASMProcessorActivityTest {

    @Before
    public void freshDatabases() throws Exception {
        // Clears the database singletons by reflection so state from an earlier test cannot leak
        // in.
        com.alnolia.biotp.UafClientHost.freshDatabases();
    }

    /**
     * The activity is built through create() only, so just onCreate has run before response()
     * starts polling.
     */
    static ASMProcessorActivity start(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASMProcessorActivity.class);
        intent.putExtra("message", message);
        return Robolectric.buildActivity(ASMProcessorActivity.class, intent).create().get();
    }

    /** Runs the main looper until the activity finishes (the install runs on a background thread). */
    static JsonObject response(ASMProcessorActivity activity) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, about ten seconds, idling the looper each
        // time so posted work can finish the activity.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the ASM answered", activity.isFinishing());
        // The result intent must carry the response JSON in its message extra; otherwise
        // getStringExtra returns null and parsing fails.
        Intent result = shadowOf(activity).getResultIntent();
        return JsonParser.parseString(result.getStringExtra("message")).getAsJsonObject();
    }

    @Test
    public void getInfoListsTheInstalledAuthenticator() throws Exception {
        JsonObject resp = response(start("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}"));
        // GetInfo must answer status 0, after which the fields of the first listed authenticator
        // are checked.
        assertEquals(0, resp.get("statusCode").getAsInt());
        JsonObject auth = resp.getAsJsonObject("responseData").getAsJsonArray("Authenticators").get(0).getAsJsonObject();
        assertEquals("0043#0005", auth.get("aaid").getAsString());
        assertEquals(4, auth.get("userVerification").getAsInt());
        assertEquals("UAFV1TLV", auth.get("assertionScheme").getAsString());
    }

    @Test
    public void unknownRequestAndBadIndexAnswerStatus1() throws Exception {
        // An unknown request type answers statusCode 1.
        assertEquals(1, response(start("{\"requestType\":\"Unknown\"}")).get("statusCode").getAsInt());
        // Index 9 names no authenticator, so GetRegistrations also answers 1.
        assertEquals(1, response(start("{\"requestType\":\"GetRegistrations\",\"authenticatorIndex\":9}")).get("statusCode").getAsInt());
    }
}
