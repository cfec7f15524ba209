/*
 * Checks KWOTP's request builders and response handlers without a server. Each request is decoded
 * from Base64 into JSON, and its inner context is read back together with op. start sets a fixed
 * ANDROID_ID before any call, so device-dependent values come from the same secure setting each
 * run. The other cases confirm that a server UAF request is forwarded to MainActivity by intent,
 * and that bad input comes back as result codes rather than exceptions.
 */
package com.ellazo.android.library.kwotp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.alnolia.biotp.common.DeviceID;
import com.alnolia.dorvelix.fidoclient.MainActivity;
import com.alnolia.fido.uaf.util.Base64Helper;
import com.ellazo.android.library.kwotp.data.KWResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;


/**
 * The KW OTP steps that run here: the UAF requests for the RP server carry the caller's device,
 * and the server's UAF request is handed to the in-app FIDO client with the fingerprint texts.
 * The PIN steps (REQUEST_MSG1002, 3002) are in KWOTPPinTest.
 */
@RunWith(RobolectricTestRunner.class)
public class KWOTPTest {
    private Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private static JSONObject context(KWResult r) throws Exception {
        assertEquals(r.getResultMsg(), "1", r.getResultCode());
        JSONObject req = new JSONObject(new String(Base64Helper.decode(r.getResultMsg()), "UTF-8"));
        // The request JSON holds context as a nested JSON string, so it is parsed a second time;
        // op from the outer object is copied in so one object serves both kinds of check.
        return new JSONObject(req.getString("context")).put("op", req.getString("op"));
    }

    @Test
    public void requestsCarryTheCallersDeviceAsSsaid() throws Exception {
        JSONObject reg = context(KWOTP.REQUEST_MSG1001(activity, "alice", "dev-1"));
        assertEquals("Reg", reg.getString("op"));
        assertEquals("alice", reg.getString("userName"));
        assertEquals("dev-1", reg.getString("deviceId"));
        assertEquals("3", reg.getString("deviceType"));

        // the first authentication records SSAID as the server's device type, so no new device id is sent
        JSONObject auth = context(KWOTP.REQUEST_MSG3001(activity, "alice", "tx".getBytes(), "dev-1"));
        assertEquals("Auth", auth.getString("op"));
        // After the first Auth request the stored server encryption type reads "3", the same value
        // sent as deviceType at registration, and with it no newDeviceId appears in the context.
        assertEquals("3", DeviceID.getBiotpServerEncType(activity));
        assertFalse(auth.has("newDeviceId"));
        // Deregistration is encoded the same way and reports op Dereg.
        assertEquals("Dereg", context(KWOTP.REQUEST_MSG4001(activity, "alice", "dev-1")).getString("op"));
    }

    @Test
    public void serverRequestGoesToTheInAppFidoClient() {
        String uaf = "[{\"header\":{\"op\":\"Reg\"}}]";
        // The reply embeds uafRequest as a quoted JSON string; statusCode 1200 launches the FIDO
        // client, while 1401 in the next test yields "0" and starts no activity.
        KWResult r = KWOTP.RESPONSE_MSG1001(activity, "{\"statusCode\":1200,\"uafRequest\":" + JSONObject.quote(uaf) + "}");
        assertEquals("1", r.getResultCode());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertEquals(uaf, sent.getStringExtra("message"));
        // fingerMsg is a serializable HashMap of fingerprint texts keyed by error name; the
        // lockout entry is checked as a sample.
        assertEquals("지문 인증 시도 횟수를 초과했습니다.",
                ((HashMap<?, ?>) sent.getSerializableExtra("fingerMsg")).get("MIRAE_FG_ERROR_LOCKOUT"));
    }

    @Test
    public void refusalsAndMissingValuesAreCodedNotThrown() {
        // An empty user name or null challenge bytes give "1002" before anything is built, and a
        // null server reply gets the same code.
        assertEquals("1002", KWOTP.REQUEST_MSG1001(activity, "", "dev-1").getResultCode());
        assertEquals("1002", KWOTP.REQUEST_MSG3001(activity, "alice", null, "dev-1").getResultCode());
        assertEquals("1002", KWOTP.RESPONSE_MSG3001(activity, null).getResultCode());
        assertEquals("0", KWOTP.RESPONSE_MSG1001(activity, "{\"statusCode\":1401,\"uafRequest\":\"[]\"}").getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // RESPONSE_MSG1002 returns null, not a coded result, for an empty reply.
        assertNull(KWOTP.RESPONSE_MSG1002(activity, ""));

        // encKey and encData of "00" are no valid sealed input; REQUEST_MSG1002 reports that as
        // "2001", while REQUEST_MSG3002 reports "1001" through its callback for an unregistered
        // user.
        HashMap<String, String> unsealed = new HashMap<>();
        unsealed.put("encKey", "00");
        unsealed.put("encData", "00");
        assertEquals("2001", KWOTP.REQUEST_MSG1002(activity, "alice", new Intent(), "dev-1", unsealed).getResultCode());
        KWResult[] auth = new KWResult[1];
        KWOTP.REQUEST_MSG3002(activity, activity, "nobody", new Intent(), "dev-1", "Pin", unsealed, r -> auth[0] = r);
        assertEquals("1001", auth[0].getResultCode());
    }

}
