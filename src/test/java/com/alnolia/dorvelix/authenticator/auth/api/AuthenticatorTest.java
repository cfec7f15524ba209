/*
 * Drives the authenticator's Register and Sign commands directly. Before each test the databases
 * are cleared and an authenticator record is installed, and every command addresses that record's
 * index. The registration response is decoded, and its attestation signature is checked over the
 * KRD with the certificate's public key. The returned key handle then goes back into Sign. The
 * resulting TLV assertion is parsed and verified with the registered public key, must fail against
 * another final challenge hash, and a Sign with another KHAccessToken must come back with status
 * 1.
 */
package com.alnolia.dorvelix.authenticator.auth.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alnolia.dorvelix.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.fido.uaf.auth.assertion.RegAssertion;
import com.alnolia.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.alnolia.fido.uaf.util.Base64URLHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.cert.X509Certificate;

/**
 * The authenticator's Register and Sign as the ASM calls them: the registration's KRD carries the
 * attestation signature and certificate, and the server side verifies the authentication
 * assertion with the registered key, but not for another challenge or another KHAccessToken.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    /**
     * AAID under which the authenticator is installed, and which the parsed sign assertion must
     * carry back.
     */
    private static final String AAID = "0043#0001";
    private Context ctx;
    /**
     * Index read from the installed record in install(). Register and Sign both address the
     * authenticator by it, so it must be set before any command is built.
     */
    private byte index;

    @Before
    public void install() throws Exception {
        // Clears the databases first, so the installation and the registration start with no
        // records from an earlier test.
        com.alnolia.biotp.UafClientHost.freshDatabases();
        ctx = RuntimeEnvironment.getApplication();
        assertTrue(ASMInstallAuth.installAuthenticatorInfo(ctx, AAID));
        // The index is looked up by the AAID's bytes after installation, so it matches whatever
        // index the database assigned.
        index = AuthDBHelper.getInstance(ctx).getAuthenticator(AAID.getBytes()).getAuthenticatorIndex();
    }

    /**
     * Builds a Sign command for a single key handle and returns the encoded response bytes. The
     * app ID matches the one used at registration; only the challenge and the token vary between
     * calls.
     */
    private byte[] sign(byte[] keyHandle, byte[] fch, byte[] khat) throws Exception {
        SignCmd cmd = new SignCmd();
        cmd.setAuthenticatorIndex(index);
        cmd.setAppId("https://127.0.0.1/app".getBytes());
        cmd.setFinalChallenge(fch);
        cmd.setKHAccessToken(khat);
        cmd.setKeyHandles(new byte[][]{keyHandle});
        return new Auth_Sign().process(ctx, cmd.encode(), true, null);
    }

    @Test
    public void registerThenSignVerifies() throws Exception {
        // Both values are SHA-256 digests, so the final challenge and the KHAccessToken are 32
        // bytes each. The same pair is reused for Sign, so the key handle is opened with the token
        // it was registered under.
        byte[] fch = CryptoHelper.hashWithSHA256("fcp".getBytes());
        byte[] khat = CryptoHelper.hashWithSHA256("khat".getBytes());
        RegisterCmd reg = new RegisterCmd();
        reg.setAuthenticatorIndex(index);
        reg.setAppId("https://127.0.0.1/app".getBytes());
        reg.setFinalChallenge(fch);
        reg.setUserName("alice".getBytes());
        reg.setAttestationType((short) 15879);
        reg.setKHAccessToken(khat);
        Auth_Register auth = new Auth_Register();
        // preProcess runs first and its output is what process consumes. The response bytes are
        // then decoded, where status 0 means success.
        RegisterCmdResp regResp = RegisterCmdResp.decode(auth.process(ctx, auth.preProcess(ctx, reg.encode()), null));
        assertEquals(0, regResp.getStatusCode().shortValue());
        RegAssertion ra = regResp.getRegAssertion();
        // The first certificate in the assertion is the attestation certificate, and its public
        // key checks the KRD signature.
        X509Certificate cert = CryptoHelper.getX509Certificate(ra.getCertificates()[0]);
        assertTrue("attestation signature over the KRD",
                CryptoHelper.verify(ra.getKRD(), ra.getSignature(), cert.getPublicKey(), ra.getSignatureAlgAndEncoding()));

        SignCmdResp signResp = SignCmdResp.decode(sign(regResp.getKeyHandle(), fch, khat));
        assertEquals(0, signResp.getStatusCode());
        AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
        assertion.setAssertionScheme("UAFV1TLV");
        // The TLV bytes are base64url-encoded into a UAFV1TLV assertion, the form the server-side
        // parser reads. parseTLV must succeed before the AAID and key ID can be read.
        assertion.setAssertion(Base64URLHelper.encodeToString(signResp.getAuthAssertionTLV()));
        assertTrue(assertion.parseTLV());
        assertEquals(AAID, assertion.getAAID());
        assertEquals(Base64URLHelper.encodeToString(ra.getKeyId()), assertion.getKeyID());
        // The public key, its format and the signature algorithm all come from the registration
        // assertion, as a server would keep them from registration.
        assertion.setPublicKey(ra.getPublicKey());
        assertion.setPublicKeyFormat(ra.getPublicKeyAlgAndEncoding());
        assertion.setSignAlgorithm(ra.getSignatureAlgAndEncoding());
        assertion.setFCHHash(fch);
        assertTrue(assertion.verify(null));
        // Only the expected final challenge hash changes, and the same signature now fails, which
        // shows the signature covers the challenge.
        assertion.setFCHHash(CryptoHelper.hashWithSHA256("other".getBytes()));
        assertFalse("another challenge", assertion.verify(null));

        // A Sign with a different KHAccessToken is refused with status 1 instead of producing an
        // assertion.
        SignCmdResp wrongToken = SignCmdResp.decode(sign(regResp.getKeyHandle(), fch, CryptoHelper.hashWithSHA256("x".getBytes())));
        assertEquals(1, wrongToken.getStatusCode());
    }
}
