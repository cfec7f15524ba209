/*
 * Drives KWOTP's PIN registration and PIN authentication end to end against a local RPServer, with
 * UafClientHost supplying the client's answer intent. Each request the library builds is checked
 * for result code "1" and Base64-decoded. It is then posted to the server, and the server's reply
 * is fed back into the matching RESPONSE_ method. The PIN travels in the sealed keypad form made
 * by seal. setUp clears the cached OTPDBHelper and PINDBHelper singletons by reflection, and the
 * result array carries the KWResult out of the REQUEST_MSG3002 callback.
 */
package com.ellazo.android.library.kwotp;

import static com.alnolia.biotp.UafClientHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alnolia.biotp.UafClientHost;
import com.alnolia.biotp.otp.OTPDBHelper;
import com.alnolia.biotp.otp.data.OTPResult;
import com.alnolia.biotp.util.EndPoints;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;
import com.alnolia.fido.uaf.util.Base64Helper;
import com.ellazo.android.library.kwotp.data.KWResult;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;

import rpserver.RPServer;

/** KW OTP's PIN steps against the RP server stand-in: registration with a PIN (1002), authentication by PIN (3002). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UafClientHost.FirstFinishResult.class)
public class KWOTPPinTest {
    private RPServer server;
    private Activity act;
    private UafClientHost client;
    /**
     * One-slot holder filled by the REQUEST_MSG3002 callback; authByPin reads it straight after
     * the call, so the test relies on the callback having run by the time the call returns.
     */
    private final KWResult[] result = new KWResult[1];

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{OTPDBHelper.class, PINDBHelper.class}) {
            // OTPDBHelper keeps its singleton in a static field named instance and PINDBHelper in
            // one named dbHelper; nulling both drops helpers cached by an earlier test, so this
            // test's Activity context is the one they are rebuilt with.
            Field f = c.getDeclaredField(c == OTPDBHelper.class ? "instance" : "dbHelper");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new RPServer();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        client = new UafClientHost(act);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The keypad's sealed input: a SEED key and IV || SEED/CBC/PKCS7 of the typed text. */
    private static HashMap<String, String> seal(String typed) throws Exception {
        byte[] key = new byte[16], iv = new byte[16];
        new java.security.SecureRandom().nextBytes(key);
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
        c.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        // out reserves 16 leading bytes for the IV ahead of the ciphertext, matching the IV ||
        // ciphertext layout; getOutputSize covers the PKCS7 padding, e.g. a 6-byte PIN pads to one
        // 16-byte block, so encData is 32 bytes, 64 hex characters.
        byte[] in = typed.getBytes(), out = new byte[16 + c.getOutputSize(in.length)];
        // Ciphertext is written from offset 16, and doFinal continues at 16 + n, where n is what
        // processBytes already emitted (0 for a 6-byte PIN, since the padded cipher holds back the
        // last block until doFinal).
        int n = c.processBytes(in, 0, in.length, out, 16);
        c.doFinal(out, 16 + n);
        HashMap<String, String> m = new HashMap<>();
        m.put("encKey", Hex.toHexString(key));
        m.put("encData", Hex.toHexString(out));
        return m;
    }

    /**
     * Fails with the message as text unless the code is "1", then reads the message as Base64 of
     * UTF-8 and returns the decoded body that gets posted.
     */
    private static String decoded(KWResult r) throws Exception {
        assertEquals(r.getResultMsg(), "1", r.getResultCode());
        return new String(Base64Helper.decode(r.getResultMsg()), "UTF-8");
    }

    private KWResult authByPin(String pin) throws Exception {
        // Authentication takes two rounds: MSG3001 gets the server's UAF request and
        // RESPONSE_MSG3001 processes it, then MSG3002 answers with client.answer() plus the sealed
        // PIN under auth type "Pin".
        String req = post(EndPoints.getBiotpUAFRequest(server.getBaseUrl()), decoded(KWOTP.REQUEST_MSG3001(act, "alice", "k".getBytes(), "dev-1")));
        assertEquals("1", KWOTP.RESPONSE_MSG3001(act, req).getResultCode());
        KWOTP.REQUEST_MSG3002(act, act, "alice", client.answer(), "dev-1", "Pin", seal(pin), r -> result[0] = r);
        return result[0];
    }

    @Test
    public void registerWithAPinThenAuthenticateByIt() throws Exception {
        String base = server.getBaseUrl();
        // KWOTP's own registration request (no issue code)
        String req = post(EndPoints.getBiotpUAFRequest(base), decoded(KWOTP.REQUEST_MSG1001(act, "alice", "dev-1")));
        assertEquals("1", KWOTP.RESPONSE_MSG1001(act, req).getResultCode());
        // The PIN is sealed the same way for registration; REQUEST_MSG1002 already records alice
        // in the local PIN database with type "Pin" before any server reply, as the next two
        // checks show.
        String send = decoded(KWOTP.REQUEST_MSG1002(act, "alice", client.answer(), "dev-1", seal("135792")));
        assertTrue(PINDBHelper.getInstance(act).checkUser("alice"));
        assertEquals("Pin", PINDBHelper.getInstance(act).getAuthType("alice"));
        // Registration completes by posting to the registration-response endpoint; only a non-null
        // OTPResult is required.
        OTPResult reg = KWOTP.RESPONSE_MSG1002(act, post(EndPoints.getBiotpRegResponse(base), send));
        assertNotNull(reg);

        KWResult auth = authByPin("135792");
        // With the right PIN the request goes to the auth-response endpoint and the reply yields
        // an OTP result carrying a transaction id.
        OTPResult otp = KWOTP.RESPONSE_MSG3002(act, post(EndPoints.getBiotpAuthResponse(base), decoded(auth)));
        assertNotNull(otp.getTid());

        // A different PIN must come back from the library as code "0" with its failure text;
        // nothing is posted for it.
        KWResult wrong = authByPin("975310");
        assertEquals("0", wrong.getResultCode());
        assertEquals("실패", wrong.getResultMsg());
    }
}
