/*
 * End-to-end tests of the FIDO client. A UAF message is wrapped into a UAF_OPERATION intent, and
 * MainActivity runs discovery and then the operation through the ASM. UafClientHost answers local
 * verification and runs the looper until the client finishes. Results are read from the finishing
 * intent: UAFIntentType, an errorCode short, and a message whose UAF protocol payload is parsed
 * back into a response. Registering alice under 0043#0005 is the setup that authentication and
 * deregistration build on. Further tests cover a policy no authenticator matches, a caller whose
 * signature does not belong to the facet, the PIN selector, and Discover and check-policy sent
 * through RPClientHelper.
 */
package com.alnolia.dorvelix.fidoclient;

import static com.alnolia.biotp.UafClientHost.answerNext;
import static com.alnolia.biotp.UafClientHost.idleUntilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;

import com.alnolia.biotp.UafClientHost;
import com.alnolia.biotp.fido.message.OTPConstants;
import com.alnolia.biotp.fido.message.RPClientHelper;
import com.alnolia.biotp.fido.message.RPResult;
import com.alnolia.dorvelix.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.fidoclient.process.UAFFacetID;
import com.alnolia.fido.uaf.application.UAFMessage;
import com.alnolia.fido.uaf.exception.ErrorCode;
import com.alnolia.fido.uaf.protocol.AuthenticationRequest;
import com.alnolia.fido.uaf.protocol.AuthenticationResponse;
import com.alnolia.fido.uaf.protocol.DeregisterAuthenticator;
import com.alnolia.fido.uaf.protocol.DeregistrationRequest;
import com.alnolia.fido.uaf.protocol.MatchCriteria;
import com.alnolia.fido.uaf.protocol.Operation;
import com.alnolia.fido.uaf.protocol.OperationHeader;
import com.alnolia.fido.uaf.protocol.Policy;
import com.alnolia.fido.uaf.protocol.RegistrationRequest;
import com.alnolia.fido.uaf.protocol.RegistrationResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The FIDO client: a UAF request in through MainActivity, the ASM and local verification, a UAF response out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UafClientHost.FirstFinishResult.class)
public class MainActivityTest {

    @Before
    public void freshDevice() throws Exception {
        // Each test begins with UafClientHost.freshDevice on the application context.
        UafClientHost.freshDevice(RuntimeEnvironment.getApplication());
    }

    private static Policy policy(String aaid) {
        // Builds a policy accepting exactly one AAID: a single match criteria in the only accepted
        // row.
        MatchCriteria m = new MatchCriteria();
        m.setAAIDs(new String[]{aaid});
        Policy p = new Policy();
        p.setAccepted(new MatchCriteria[][]{{m}});
        return p;
    }

    private static OperationHeader header(Operation op) {
        OperationHeader h = new OperationHeader();
        h.setOp(op);
        return h;
    }

    /** A Reg request for alice with the given policy. */
    private static String regRequest(String aaid) {
        RegistrationRequest r = new RegistrationRequest();
        r.setHeader(header(Operation.Reg));
        r.setChallenge(new byte[32]);
        r.setUserName("alice");
        r.setPolicy(policy(aaid));
        return r.toJSON();
    }

    private static String message(String uafRequest) {
        // Wraps a UAF protocol request in the UAFMessage JSON envelope that the message extra
        // carries.
        UAFMessage msg = new UAFMessage();
        msg.setUafProtocolMessage(uafRequest);
        return msg.toJSON();
    }

    /** Starts the client on a Reg request with the given policy, and runs discovery (GetInfo, GetRegistrations). */
    private static MainActivity start(String aaid) throws Exception {
        return startOn(regRequest(aaid));
    }

    /** Starts the client on the UAF request, and runs discovery (GetInfo, GetRegistrations). */
    private static MainActivity startOn(String uafRequest) throws Exception {
        return UafClientHost.startClient(new Intent().putExtra("UAFIntentType", "UAF_OPERATION").putExtra("message", message(uafRequest)));
    }

    /** The client on the launch the app made last, to its end; what the app's RPClientHelper reads of its result. */
    private static String readByTheApp(Activity app) throws Exception {
        // The intent is the one the app launched for a result, so the client handles exactly the
        // call the app made.
        MainActivity client = UafClientHost.startClient(shadowOf(app).getNextStartedActivityForResult().intent);
        idleUntilFinished(client);
        // The client's result code and intent go through the app's RPClientHelper under
        // REG_REQUEST_CODE, which returns the data string the app would receive.
        return RPClientHelper.getInstance().getSendUAFResponseData(app, OTPConstants.REG_REQUEST_CODE,
                shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
    }

    /** Registers alice with the one authenticator, through the client. */
    private static MainActivity register() throws Exception {
        // 0043#0005 is the AAID the discover test finds installed, so this policy matches it.
        MainActivity client = start("0043#0005");
        answerNext(client); // Register, through UserLocalVerificationActivity
        idleUntilFinished(client);
        return client;
    }

    @Test
    public void registerEndsWithTheUafRegistrationResponse() throws Exception {
        MainActivity client = register();
        Intent out = shadowOf(client).getResultIntent();
        // Success is RESULT_OK with errorCode 0. The -1 default would show up if the extra were
        // missing.
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        assertEquals("UAF_OPERATION_RESULT", out.getStringExtra("UAFIntentType"));
        assertEquals(0, out.getShortExtra("errorCode", (short) -1));
        RegistrationResponse res = new RegistrationResponse();
        // The message extra holds a UAFMessage whose protocol message parses as a
        // RegistrationResponse.
        res.fromJSON(UAFMessage.fromJSON(out.getStringExtra("message")).getUafProtocolMessage());
        assertEquals("UAFV1TLV", res.getAssertions()[0].getAssertionScheme());
    }

    @Test
    public void aRequestThePolicyRejectsEndsWithCode5() throws Exception {
        // No installed authenticator has this AAID, so policy matching fails. The client ends with
        // RESULT_CANCELED and errorCode 5 without any verification being answered.
        MainActivity client = start("FFFF#FFFF");
        idleUntilFinished(client);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(client).getResultCode());
        Intent out = shadowOf(client).getResultIntent();
        assertEquals("UAF_OPERATION_RESULT", out.getStringExtra("UAFIntentType"));
        assertEquals(5, out.getShortExtra("errorCode", (short) -1));
    }

    @Test
    public void authenticateAfterRegisterEndsWithTheSignAssertion() throws Exception {
        // Authentication needs a registered key first, and the same policy AAID leads to that key.
        register();
        AuthenticationRequest r = new AuthenticationRequest();
        r.setHeader(header(Operation.Auth));
        r.setChallenge(new byte[32]);
        r.setPolicy(policy("0043#0005"));
        MainActivity client = startOn(r.toJSON());
        answerNext(client); // Authenticate, through UserLocalVerificationActivity
        idleUntilFinished(client);
        Intent out = shadowOf(client).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        assertEquals(0, out.getShortExtra("errorCode", (short) -1));
        AuthenticationResponse res = new AuthenticationResponse();
        res.fromJSON(UAFMessage.fromJSON(out.getStringExtra("message")).getUafProtocolMessage());
        assertEquals("UAFV1TLV", res.getAssertions()[0].getAssertionScheme());
    }

    @Test
    public void deregisterAfterRegisterRemovesTheKeyFromTheASM() throws Exception {
        register();
        ASMDBHelper db = ASMDBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The key ID registered above is read from the ASM, so the request names a real key.
        String keyID = db.getKeyIdsWithAAID("0043#0005")[0];
        DeregistrationRequest r = new DeregistrationRequest();
        r.setAuthenticators(new DeregisterAuthenticator[]{new DeregisterAuthenticator("0043#0005", keyID)});
        MainActivity client = startOn(r.toJSON());
        answerNext(client); // Deregister
        idleUntilFinished(client);
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        assertEquals(0, shadowOf(client).getResultIntent().getShortExtra("errorCode", (short) -1));
        // After success, the ASM holds no key IDs for the AAID.
        assertNull(db.getKeyIdsWithAAID("0043#0005"));
    }

    @Test
    public void anotherAppCannotDeregisterTheKeysOfThisAppsFacet() throws Exception {
        MainActivity owner = register();
        // The facet ID comes from the registering client and is set as the request's app ID.
        String facet = UAFFacetID.getFacetID(owner);
        ASMDBHelper db = ASMDBHelper.getInstance(RuntimeEnvironment.getApplication());
        String keyID = db.getKeyIdsWithAAID("0043#0005")[0];
        DeregistrationRequest r = new DeregistrationRequest();
        r.getHeader().setAppID(facet);
        r.setAuthenticators(new DeregisterAuthenticator[]{new DeregisterAuthenticator("0043#0005", keyID)});
        // The host's caller signature is swapped through reflection for one built from a different
        // certificate, so the request comes from an app whose signature does not belong to the
        // facet.
        Field signer = UafClientHost.class.getDeclaredField("signer");
        signer.setAccessible(true);
        Object ownSigner = signer.get(null);
        signer.set(null, new Signature(mirae.BiotpCrypto.certificate().getEncoded())); // another app calls
        // The finally block restores the original signature, so later tests see the host's own
        // caller.
        try {
            MainActivity client = startOn(r.toJSON());
            idleUntilFinished(client);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(client).getResultCode());
            // The client refuses with UNTRUSTED_FACET_ID.
            assertEquals(ErrorCode.UNTRUSTED_FACET_ID, shadowOf(client).getResultIntent().getShortExtra("errorCode", (short) -1));
        } finally {
            signer.set(null, ownSigner);
        }
        // The key is still in the ASM under the same ID.
        assertEquals(keyID, db.getKeyIdsWithAAID("0043#0005")[0]);
    }

    @Test
    public void theSelectorShowsTheOfferedAuthenticatorAndItsChoiceRegisters() throws Exception {
        ASMInstallAuth.installAuthenticatorInfo(RuntimeEnvironment.getApplication(), "0043#0002"); // PIN, as the ASM manager installs it
        MainActivity client = start("0043#0002"); // ASMList now holds the "pin" group
        // The selector is started with a total of 1 and uafType Reg.
        Intent in = new Intent().putExtra("total", 1).putExtra("uafType", "Reg");
        ASMSelectorActivity selector = Robolectric.buildActivity(ASMSelectorActivity.class, in).setup().get();
        // Only the PIN offering's layout is visible; the fingerprint layout is gone.
        assertEquals(View.VISIBLE, selector.pinLayout.getVisibility());
        assertEquals(View.GONE, selector.fingerLayout.getVisibility());
        // Choosing the PIN image continues the registration. Once verification is answered, the
        // selector finishes and the result lands on the client started above.
        selector.pinImg.performClick();
        answerNext(selector); // Register, through UserLocalVerificationActivity
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        RegistrationResponse res = new RegistrationResponse();
        res.fromJSON(UAFMessage.fromJSON(shadowOf(client).getResultIntent().getStringExtra("message")).getUafProtocolMessage());
        assertEquals("UAFV1TLV", res.getAssertions()[0].getAssertionScheme());
    }

    @Test
    public void discoverAnswersTheInstalledAuthenticators() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // A DISCOVER request, sent through the app's helper with a server response carrying only
        // statusCode 1200, must be accepted.
        assertEquals(RPResult.SUCCESS, RPClientHelper.getInstance().startUafOperation(app, "{\"statusCode\":1200}",
                OTPConstants.REG_REQUEST_CODE, "DISCOVER", OTPConstants.CALL_FIDO_BIOTP_INAPP, false, null));
        JsonObject data = JsonParser.parseString(readByTheApp(app)).getAsJsonObject();
        // The first available authenticator in the answer is 0043#0005.
        assertEquals("0043#0005", data.getAsJsonArray("availableAuthenticators").get(0).getAsJsonObject().get("aaid").getAsString());
    }

    @Test
    public void checkPolicyAnswersWhetherAnInstalledAuthenticatorMatchesAndRegistersNothing() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        RPClientHelper rp = RPClientHelper.getInstance();
        JsonObject server = new JsonObject();
        server.addProperty("statusCode", 1200);
        server.addProperty("uafRequest", message(regRequest("0043#0005")));
        // A check-policy request whose policy matches an installed authenticator reads back
        // SUCCESS.
        assertEquals(RPResult.SUCCESS, rp.requestCheckPolicy(app, server.toString(), OTPConstants.REG_REQUEST_CODE, OTPConstants.CALL_FIDO_BIOTP_INAPP));
        assertEquals("SUCCESS", readByTheApp(app));
        // Check-policy registers nothing, so the ASM has no key IDs for the AAID afterwards.
        assertNull(ASMDBHelper.getInstance(app).getKeyIdsWithAAID("0043#0005"));

        // With an unmatched AAID, the app reads no data, and the helper's last result holds
        // NO_SUITABLE_AUTHENTICATOR.
        server.addProperty("uafRequest", message(regRequest("FFFF#FFFF")));
        rp.requestCheckPolicy(app, server.toString(), OTPConstants.REG_REQUEST_CODE, OTPConstants.CALL_FIDO_BIOTP_INAPP);
        assertNull(readByTheApp(app));
        assertEquals(ErrorCode.NO_SUITABLE_AUTHENTICATOR, rp.getRPResult().getErrorCode());
    }
}
