package com.alnolia.dorvelix.fidoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.alnolia.dorvelix.authenticator.asm.api.ASMProcessorActivity;
import com.alnolia.dorvelix.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.ui.UserLocalVerificationActivity;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMManager;
import com.alnolia.fido.uaf.application.UAFMessage;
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
import com.dalronia.certmanager.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** The FIDO client: a UAF request in through MainActivity, the ASM and local verification, a UAF response out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.FirstFinishResult.class)
public class MainActivityTest {

    /** As on a device, the result an activity holds at its first finish() is the one delivered. */
    @Implements(Activity.class)
    public static class FirstFinishResult extends ShadowActivity {
        @Implementation
        @Override
        protected void setResult(int resultCode, Intent data) {
            if (!isFinishing()) {
                super.setResult(resultCode, data);
            }
        }
    }

    @Before
    public void freshDatabases() throws Exception {
        com.alnolia.biotp.UafClientHost.freshDatabases();
        AndroidKeyStoreStandIn.install();
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    private static void idleUntilFinished(Activity a) throws InterruptedException {
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(a.getClass().getSimpleName() + " finished", a.isFinishing());
    }

    /** Runs the ASM on the caller's next request, with local verification when the ASM starts it. */
    private static void answerNext(Activity caller) throws Exception {
        ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        ASMProcessorActivity asm = Robolectric.buildActivity(ASMProcessorActivity.class, req.intent).create().get();
        for (int i = 0; i < 500 && !asm.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult uv = shadowOf(asm).peekNextStartedActivityForResult();
            if (uv != null && uv.intent.getComponent() != null
                    && uv.intent.getComponent().getClassName().equals(UserLocalVerificationActivity.class.getName())) {
                shadowOf(asm).getNextStartedActivityForResult(); // (one list for all activities: others' requests stay)
                Activity ulv = Robolectric.buildActivity(UserLocalVerificationActivity.class, uv.intent).create().get();
                assertTrue(ulv.isFinishing());
                shadowOf(asm).receiveResult(uv.intent, shadowOf(ulv).getResultCode(), shadowOf(ulv).getResultIntent());
            }
            Thread.sleep(20);
        }
        idleUntilFinished(asm);
        shadowOf(caller).receiveResult(req.intent, shadowOf(asm).getResultCode(), shadowOf(asm).getResultIntent());
    }

    private static Policy policy(String aaid) {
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

    /** Starts the client on a Reg request with the given policy, and runs discovery (GetInfo, GetRegistrations). */
    private static MainActivity start(String aaid) throws Exception {
        RegistrationRequest r = new RegistrationRequest();
        r.setHeader(header(Operation.Reg));
        r.setChallenge(new byte[32]);
        r.setUserName("alice");
        r.setPolicy(policy(aaid));
        return startOn(r.toJSON());
    }

    private static Signature signer;

    /** Starts the client on the UAF request, and runs discovery (GetInfo, GetRegistrations). */
    private static MainActivity startOn(String uafRequest) throws Exception {
        UAFMessage msg = new UAFMessage();
        msg.setUafProtocolMessage(uafRequest);
        Intent in = new Intent().putExtra("UAFIntentType", "UAF_OPERATION").putExtra("message", msg.toJSON());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, in);
        MainActivity act = c.get(); // the calling app is this package, signed with the test certificate
        PackageInfo info = shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName());
        if (signer == null) {
            signer = new Signature(mirae.BiotpCrypto.certificate().getEncoded());
        }
        info.signatures = new Signature[]{signer};
        shadowOf(act).setCallingPackage(act.getPackageName());
        c.setup();
        answerNext(c.get()); // GetInfo
        while (!ASMManager.isGetAppRegistration()) {
            answerNext(c.get()); // GetRegistrations, one per authenticator
        }
        c.pause().resume(); // back in front: the request is dispatched
        return c.get();
    }

    /** Registers alice with the one authenticator, through the client. */
    private static MainActivity register() throws Exception {
        MainActivity client = start("0043#0005");
        answerNext(client); // Register, through UserLocalVerificationActivity
        idleUntilFinished(client);
        return client;
    }

    @Test
    public void registerEndsWithTheUafRegistrationResponse() throws Exception {
        MainActivity client = register();
        Intent out = shadowOf(client).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        assertEquals("UAF_OPERATION_RESULT", out.getStringExtra("UAFIntentType"));
        assertEquals(0, out.getShortExtra("errorCode", (short) -1));
        RegistrationResponse res = new RegistrationResponse();
        res.fromJSON(UAFMessage.fromJSON(out.getStringExtra("message")).getUafProtocolMessage());
        assertEquals("UAFV1TLV", res.getAssertions()[0].getAssertionScheme());
    }

    @Test
    public void aRequestThePolicyRejectsEndsWithCode5() throws Exception {
        MainActivity client = start("FFFF#FFFF");
        idleUntilFinished(client);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(client).getResultCode());
        Intent out = shadowOf(client).getResultIntent();
        assertEquals("UAF_OPERATION_RESULT", out.getStringExtra("UAFIntentType"));
        assertEquals(5, out.getShortExtra("errorCode", (short) -1));
    }

    @Test
    public void authenticateAfterRegisterEndsWithTheSignAssertion() throws Exception {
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
        String keyID = db.getKeyIdsWithAAID("0043#0005")[0];
        DeregistrationRequest r = new DeregistrationRequest();
        r.setAuthenticators(new DeregisterAuthenticator[]{new DeregisterAuthenticator("0043#0005", keyID)});
        MainActivity client = startOn(r.toJSON());
        answerNext(client); // Deregister
        idleUntilFinished(client);
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        assertEquals(0, shadowOf(client).getResultIntent().getShortExtra("errorCode", (short) -1));
        assertNull(db.getKeyIdsWithAAID("0043#0005"));
    }

    @Test
    public void theSelectorShowsTheOfferedAuthenticatorAndItsChoiceRegisters() throws Exception {
        ASMInstallAuth.installAuthenticatorInfo(RuntimeEnvironment.getApplication(), "0043#0002"); // PIN, as the ASM manager installs it
        MainActivity client = start("0043#0002"); // ASMList now holds the "pin" group
        Intent in = new Intent().putExtra("total", 1).putExtra("uafType", "Reg");
        ASMSelectorActivity selector = Robolectric.buildActivity(ASMSelectorActivity.class, in).setup().get();
        assertEquals(View.VISIBLE, selector.pinLayout.getVisibility());
        assertEquals(View.GONE, selector.fingerLayout.getVisibility());
        selector.pinImg.performClick();
        answerNext(selector); // Register, through UserLocalVerificationActivity
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        RegistrationResponse res = new RegistrationResponse();
        res.fromJSON(UAFMessage.fromJSON(shadowOf(client).getResultIntent().getStringExtra("message")).getUafProtocolMessage());
        assertEquals("UAFV1TLV", res.getAssertions()[0].getAssertionScheme());
    }
}
