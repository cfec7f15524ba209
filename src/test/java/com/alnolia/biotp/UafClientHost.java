package com.alnolia.biotp;

import com.dalronia.certmanager.AndroidKeyStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.alnolia.dorvelix.authenticator.auth.api.Auth_Register;
import com.alnolia.dorvelix.authenticator.auth.api.Auth_Sign;
import com.alnolia.dorvelix.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.fidoclient.MainActivity;
import com.alnolia.fido.uaf.application.UAFMessage;
import com.alnolia.fido.uaf.protocol.AuthenticationRequest;
import com.alnolia.fido.uaf.protocol.AuthenticationResponse;
import com.alnolia.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.alnolia.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.alnolia.fido.uaf.protocol.FinalChallengeParams;
import com.alnolia.fido.uaf.protocol.RegistrationRequest;
import com.alnolia.fido.uaf.protocol.RegistrationResponse;
import com.alnolia.fido.uaf.util.Base64URLHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test host for the BIOTP / FIDO jobs: the device's "AndroidKeyStore" (the JVM has none), HTTP to
 * the RP server stand-in, and the FIDO client's answer to the request the app launched, made with
 * the in-app authenticator directly (the client's ASM activities can't be driven under Robolectric).
 */
public final class UafClientHost {
    private static final String AAID = "0043#0001";
    private static final byte[] KHAT = "khat".getBytes(StandardCharsets.UTF_8);
    private final Activity act;
    private final byte index;
    private byte[] keyHandle;

    /** Drops the ASM and authenticator database singletons, so each test starts with empty databases. */
    public static void freshDatabases() throws Exception {
        for (Class<?> c : new Class<?>[]{ASMDBHelper.class, AuthDBHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("dbHelper");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public UafClientHost(Activity act) throws Exception {
        this.act = act;
        android.provider.Settings.Secure.putString(act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        AndroidKeyStoreStandIn.install();
        freshDatabases();
        ASMInstallAuth.installAuthenticatorInfo(act, AAID);
        index = AuthDBHelper.getInstance(act).getAuthenticator(AAID.getBytes()).getAuthenticatorIndex();
    }

    public static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    /** Answers the UAF request of the client launch the app made last, as the client's result Intent. */
    public Intent answer() throws Exception {
        Intent launched = shadowOf(act).getNextStartedActivityForResult().intent;
        String uaf = UAFMessage.fromJSON(launched.getStringExtra("message")).getUafProtocolMessage();
        FinalChallengeParams fcp = new FinalChallengeParams();
        fcp.setFacetID("android:apk-key-hash:test");
        String response;
        if (uaf.contains("\"Reg\"")) {
            RegistrationRequest req = new RegistrationRequest();
            req.fromJSON(uaf);
            fcp.setChallenge(req.getChallenge());
            String fc = fcp.toJSON();
            RegisterCmd cmd = new RegisterCmd();
            cmd.setAuthenticatorIndex(index);
            cmd.setAppId(act.getPackageName().getBytes());
            cmd.setFinalChallenge(CryptoHelper.hashWithSHA256(fc.getBytes()));
            cmd.setUserName(req.getUsername().getBytes());
            cmd.setAttestationType((short) 15879);
            cmd.setKHAccessToken(KHAT);
            Auth_Register auth = new Auth_Register();
            RegisterCmdResp r = RegisterCmdResp.decode(auth.process(act, auth.preProcess(act, cmd.encode()), null));
            keyHandle = r.getKeyHandle();
            AuthenticatorRegistrationAssertion a = new AuthenticatorRegistrationAssertion();
            a.setAssertionScheme("UAFV1TLV");
            a.setAssertion(Base64URLHelper.encodeToString(r.getRegAssertionTLV()));
            RegistrationResponse res = new RegistrationResponse();
            res.setHeader(req.getHeader());
            res.setFCParams(fc);
            res.addAssertion(a);
            response = res.toJSON();
        } else {
            AuthenticationRequest req = new AuthenticationRequest();
            req.fromJSON(uaf);
            fcp.setChallenge(req.getChallenge());
            String fc = fcp.toJSON();
            SignCmd cmd = new SignCmd();
            cmd.setAuthenticatorIndex(index);
            cmd.setAppId(act.getPackageName().getBytes());
            cmd.setFinalChallenge(CryptoHelper.hashWithSHA256(fc.getBytes()));
            cmd.setKHAccessToken(KHAT);
            cmd.setKeyHandles(new byte[][]{keyHandle});
            SignCmdResp r = SignCmdResp.decode(new Auth_Sign().process(act, cmd.encode(), true, null));
            AuthenticatorSignAssertion a = new AuthenticatorSignAssertion();
            a.setAssertionScheme("UAFV1TLV");
            a.setAssertion(Base64URLHelper.encodeToString(r.getAuthAssertionTLV()));
            AuthenticationResponse res = new AuthenticationResponse();
            res.setHeader(req.getHeader());
            res.setFCParams(fc);
            res.addAssertion(a);
            response = res.toJSON();
        }
        UAFMessage msg = new UAFMessage();
        msg.setUafProtocolMessage(response);
        return new Intent().putExtra("UAFIntentType", "UAF_OPERATION_RESULT")
                .putExtra("componentName", new ComponentName(act, MainActivity.class).flattenToString())
                .putExtra("errorCode", (short) 0)
                .putExtra("message", msg.toJSON());
    }
}
