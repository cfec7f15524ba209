package com.alnolia.biotp.fido;

import static com.alnolia.biotp.UafClientHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alnolia.biotp.UafClientHost;
import com.alnolia.biotp.data.RespIssueCode;
import com.alnolia.biotp.util.EndPoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rpserver.RPServer;

/** FIDO without OTP: registration, then authentication ends with the transaction id of the server's JWT. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UafClientHost.FirstFinishResult.class)
public class MiraeFIDOTest {
    private RPServer server;
    private Activity act;
    private UafClientHost client;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, closed in tearDown, keeps registrations from leaking across
        // tests.
        server = new RPServer();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        client = new UafClientHost(act);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void registerThenAuthenticateGivesTheTransactionId() throws Exception {
        String base = server.getBaseUrl();
        String code = RespIssueCode.fromJSON(post(EndPoints.getFidoIssueCode(base), MiraeFIDO.getIssueCodeMsg("carol"))).getIssueCode();
        String req = post(EndPoints.getFidoUAFRequest(base), MiraeFIDO.getUAFRequest_Reg(act, "carol", code));
        // 161 is the code these tests expect whenever a step succeeds.
        assertEquals(161, MiraeFIDO.returnUAFRequest_Reg(act, req, false, null));
        // answer() completes the client launch started by returnUAFRequest_Reg and returns its
        // result intent.
        String send = MiraeFIDO.sendUAFResponse_Reg(act, client.answer());
        // The server's registration reply must also be handled with 161 before authentication can
        // start.
        assertEquals(161, MiraeFIDO.serverResponse_Reg(act, post(EndPoints.getFidoRegResponse(base), send)));

        // Null is passed as the transaction content for authentication.
        req = post(EndPoints.getFidoUAFRequest(base), MiraeFIDO.getUAFRequest_Auth(act, "carol", null));
        assertEquals(161, MiraeFIDO.returnUAFRequest_Auth(act, req, false, null));
        send = MiraeFIDO.sendUAFResponse_Auth(act, client.answer());
        // The authentication reply yields the transaction id, which must consist of digits only.
        assertTrue(MiraeFIDO.serverResponse_Auth(act, post(EndPoints.getFidoAuthResponse(base), send)).matches("\\d+"));
    }

    @Test
    public void aReplayedRegistrationIsRefused() throws Exception {
        String base = server.getBaseUrl();
        String code = RespIssueCode.fromJSON(post(EndPoints.getFidoIssueCode(base), MiraeFIDO.getIssueCodeMsg("dave"))).getIssueCode();
        String req = post(EndPoints.getFidoUAFRequest(base), MiraeFIDO.getUAFRequest_Reg(act, "dave", code));
        // The return value is not asserted here; the test only needs the client launch that this
        // call starts.
        MiraeFIDO.returnUAFRequest_Reg(act, req, false, null);
        String send = MiraeFIDO.sendUAFResponse_Reg(act, client.answer());
        assertEquals(161, MiraeFIDO.serverResponse_Reg(act, post(EndPoints.getFidoRegResponse(base), send)));
        // Posting the identical registration response again must be refused with 228.
        assertEquals(228, MiraeFIDO.serverResponse_Reg(act, post(EndPoints.getFidoRegResponse(base), send)));
    }
}
