package com.alnolia.biotp.biotp;

import static com.alnolia.biotp.UafClientHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.alnolia.biotp.UafClientHost;
import com.alnolia.biotp.data.RespIssueCode;
import com.alnolia.biotp.data.RespReturnCode;
import com.alnolia.biotp.fido.message.RPClientHelper;
import com.alnolia.biotp.otp.OTPAlias;
import com.alnolia.biotp.otp.OTPDBHelper;
import com.alnolia.biotp.otp.data.OTPResult;
import com.alnolia.biotp.util.EndPoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import rpserver.RPServer;

/**
 * BIOTP against the RP server stand-in: issue code, registration through the FIDO client with the
 * OTP key pair's extension, the OTP key from the server stored; then authentication gives an OTP
 * the server accepts once; deregistration deletes the OTP key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UafClientHost.FirstFinishResult.class)
public class BIOTPTest {
    /**
     * A new server is created for each test and closed in tearDown, so no registrations carry over
     * between tests.
     */
    private RPServer server;
    private Activity act;
    private UafClientHost client;

    @Before
    public void setUp() throws Exception {
        // Clears the OTP database singleton by reflection so each test opens a fresh one, since
        // UafClientHost resets only the ASM and authenticator databases.
        Field f = OTPDBHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        server = new RPServer();
        // A bare activity acts as the app that launches the FIDO client, so the intents it starts
        // can be read back.
        act = Robolectric.buildActivity(Activity.class).setup().get();
        client = new UafClientHost(act);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void registerThenAuthenticateGivesAnOtpTheServerAccepts() throws Exception {
        String base = server.getBaseUrl();
        // The registration request below needs the issue code returned by the server.
        String code = RespIssueCode.fromJSON(post(EndPoints.getBiotpIssueCode(base), BIOTP.getIssueCodeMsg("alice"))).getIssueCode();
        String req = post(EndPoints.getBiotpUAFRequest(base), BIOTP.getUAFRequest_Reg(act, "alice", code));
        // Each successful flow in these tests expects 161 from handling the server's UAF request.
        assertEquals(161, BIOTP.returnUAFRequest_Reg(act, req, false, null));
        // answer() takes the launch made by returnUAFRequest_Reg, runs discovery and then
        // registration with local verification, and returns the client's RESULT_OK intent.
        String send = BIOTP.sendUAFResponse_Reg(act, "alice", client.answer());
        assertNotNull(send);
        OTPResult reg = BIOTP.serverResponse_Reg(act, post(EndPoints.getBiotpRegResponse(base), send));
        assertFalse(reg.isEmpty());
        // A token under the OTP alias's key name shows that the OTP key from the server was
        // stored.
        assertNotNull(BIOTP.getToken(act, OTPAlias.getInstance().getKeyName()));

        // No transaction content is passed for this authentication.
        req = post(EndPoints.getBiotpUAFRequest(base), BIOTP.getUAFRequest_Auth(act, "alice", null));
        assertEquals(161, BIOTP.returnUAFRequest_Auth(act, req, false, null));
        send = BIOTP.sendUAFResponse_Auth(act, "alice", client.answer());
        OTPResult auth = BIOTP.serverResponse_Auth(act, post(EndPoints.getBiotpAuthResponse(base), send));
        assertNotNull(auth.getTid());
        String otp = BIOTP.getSendOtpData("alice", auth, true);
        assertEquals("0000", RespReturnCode.fromJSON(post(EndPoints.getVerifyOtpURL(base), otp)).getReturnCode());
        // Verifying the same OTP a second time must give a different return code, "1001", so the
        // server accepts an OTP only once.
        assertEquals("used once", "1001", RespReturnCode.fromJSON(post(EndPoints.getVerifyOtpURL(base), otp)).getReturnCode());

        req = post(EndPoints.getBiotpUAFRequest(base), BIOTP.getUAFRequest_Dereg(act, "alice"));
        // No client round trip is run for deregistration; after the request is handled,
        // checkRegOTP must report no OTP key.
        assertEquals(161, BIOTP.returnUAFRequest_Dereg(act, req));
        assertFalse("OTP key deleted", BIOTP.checkRegOTP(act));
    }

    @Test
    public void cancellingTheFidoClientGivesNoResponse() throws Exception {
        String base = server.getBaseUrl();
        String code = RespIssueCode.fromJSON(post(EndPoints.getBiotpIssueCode(base), BIOTP.getIssueCodeMsg("carol"))).getIssueCode();
        String req = post(EndPoints.getBiotpUAFRequest(base), BIOTP.getUAFRequest_Reg(act, "carol", code));
        assertEquals(161, BIOTP.returnUAFRequest_Reg(act, req, false, null));
        RPClientHelper rp = RPClientHelper.getInstance();
        // A cancelled result with no data, under request code 176, must produce nothing to send
        // and leave a failure description on the shared RP result.
        assertNull(rp.getSendUAFResponseData(act, 176, Activity.RESULT_CANCELED, null));
        assertEquals("Result Code is Fail", rp.getRPResult().getDescription());
    }

    @Test
    public void aWrongIssueCodeIsRefused() throws Exception {
        String base = server.getBaseUrl();
        post(EndPoints.getBiotpIssueCode(base), BIOTP.getIssueCodeMsg("bob"));
        // The test passes eight zeros instead of the issued code, and the handler must then return
        // 229 rather than 161.
        String req = post(EndPoints.getBiotpUAFRequest(base), BIOTP.getUAFRequest_Reg(act, "bob", "00000000"));
        assertEquals(229, BIOTP.returnUAFRequest_Reg(act, req, false, null));
    }
}
