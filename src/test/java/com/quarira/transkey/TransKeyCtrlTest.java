/*
 * Tests drive the keypad library from the outside under Robolectric. A controller is built over a
 * real layout with a listener, and ciphers are made with freshly generated keys whose output is
 * fed back through the decode calls. Key-derivation results are compared with direct PBKDF2 calls.
 * Expectations rest only on return values, callbacks, view state, vibrator state and toast text,
 * and each test builds its own objects.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.quarira.transkey.crypto.RsaEncryptor;
import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.encrypt.TransKeyEncrypt;
import com.quarira.transkey.pbkdf.PBKDF;
import com.quarira.transkey.pbkdf.Pbkdf64KeyDerivation;
import com.quarira.transkey.pbkdf.PbkdfKeyDerivation;
import com.quarira.transkey.sha.ShaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransKeyCtrlTest {

    /**
     * Without a licence the controller must refuse on its own: the cancel callback must fire, the
     * frame must end up hidden and a toast must carry text containing -1. done throws, so any
     * completion fails the test.
     */
    @Test
    public void showKeypadWithoutALicenceIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        FrameLayout frame = new FrameLayout(activity);
        root.addView(frame);
        activity.setContentView(root);

        // Collects every Intent the cancel callback receives; the test checks only that at least
        // one arrived.
        List<Intent> cancelled = new ArrayList<>();
        TransKeyCtrl ctrl = new TransKeyCtrl(activity);
        // Binds the keypad to the frame inside root; the test later expects that same frame to be
        // GONE.
        ctrl.init(new Intent().putExtra("mTK_maxLength", 8), frame, root);
        ctrl.setTransKeyListener(new ITransKeyActionListener() {
            @Override
            public void cancel(Intent data) {
                cancelled.add(data);
            }

            @Override
            public void done(Intent data) {
                throw new AssertionError("no keypad may complete without a licence");
            }
        });
        // Every check below is made after this call, and its cancel must reach the listener set
        // above.
        ctrl.showKeypad(4);

        assertFalse(cancelled.isEmpty());
        assertEquals(View.GONE, frame.getVisibility());
        assertFalse(ctrl.isShown());
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-1"));
    }

    /**
     * Round trip of one 16-byte key-press block under a newly generated key. Encryption must
     * change the block and decryption must restore it. The hex decode must map it back to the
     * character q. The MAC-prefixed decode must accept a correct MAC and reject one whose first
     * byte has changed.
     */
    @Test
    public void seedCipherRoundTripsAKeyPress() {
        TransKeyCipher cipher = new TransKeyCipher("SEED");
        cipher.generateSecureKey();
        byte[] block = new byte[16];
        block[0] = 5 + 1;   // lower-case qwerty
        block[1] = 10 + 1;  // its 11th key: 'q'
        byte[] enc = cipher.encryptData(block, 16);
        assertFalse(java.util.Arrays.equals(block, enc));
        assertArrayEquals(block, cipher.decryptData(enc, 16));

        byte[] plain = new byte[1];
        // getDecryptCipherData takes the hex text, not the raw bytes, and writes the decoded
        // character into plain.
        assertTrue(cipher.getDecryptCipherData(CipherBase.asHexString(enc), plain));
        assertEquals('q', plain[0]);

        // The Ex form expects the MAC hex in front of the cipher hex. The MAC is computed over the
        // cipher's hex string, using the secure key and length 16.
        String withMac = CipherBase.asHexString(ShaUtil.computeMac(CipherBase.asHexString(enc), cipher.getSecureKey(), 16))
                + CipherBase.asHexString(enc);
        assertTrue(cipher.getDecryptCipherDataEx(withMac, new byte[1]));
        // Changes only the first MAC byte: a MAC starting 00 becomes 01..., and any other, such as
        // a3..., becomes 00.... The altered text therefore always differs from the original and
        // must be refused.
        assertFalse(cipher.getDecryptCipherDataEx((withMac.startsWith("00") ? "01" : "00") + withMac.substring(2), new byte[1]));
    }

    /**
     * Encrypts the same key-press block as the round-trip test under key a, then decodes it under
     * an independently generated key b.
     */
    @Test
    public void anotherKeyCannotReadTheCipherData() {
        TransKeyCipher a = new TransKeyCipher("SEED");
        a.generateSecureKey();
        byte[] block = {6, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        String hex = CipherBase.asHexString(a.encryptData(block, 16));
        TransKeyCipher b = new TransKeyCipher("SEED");
        b.generateSecureKey();
        byte[] out = new byte[1];
        // Passes if b's decode fails or yields any character other than q; a successful but
        // garbled decode is allowed.
        assertFalse(b.getDecryptCipherData(hex, out) && out[0] == 'q');
    }

    /**
     * With a nonzero 16-byte key, three characters in the Ex encoding must give 64 + 3 × 32 = 160
     * hex characters. That is 64 leading characters plus one 16-byte block (32 hex characters) per
     * character. An empty input must give null and set the invalid-plain error.
     */
    @Test
    public void transKeyEncryptGivesMacAndOneBlockAKey() {
        byte[] key = new byte[16];
        key[0] = 9;
        TransKeyEncrypt enc = new TransKeyEncrypt();
        String hashed = enc.encrypt("ab1".toCharArray(), key, TransKeyEncrypt.ENCODING_CIPHER_EX);
        assertEquals(0, enc.getLastError());
        assertEquals(64 + 3 * 32, hashed.length());
        assertNull(enc.encrypt(new char[0], key, TransKeyEncrypt.ENCODING_CIPHER));
        assertEquals(TransKeyEncrypt.ERR_MTKENCRYPT_INVALIDPLAIN, enc.getLastError());
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1, two iterations and a 20-byte output, and checks the result
     * against a fixed expected digest.
     */
    @Test
    public void pbkdf2MatchesRfc6070() throws Exception {
        byte[] dk = PBKDF.pbkdf2("HmacSHA1", "password".getBytes(), "salt".getBytes(), 2, 20);
        assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", CipherBase.asHexString(dk));
    }

    /**
     * With a null third argument and two iterations, the cipher's secure key must equal a direct
     * 16-byte PBKDF2-HMAC-SHA256 derivation from the same password and salt.
     */
    @Test
    public void pbkdfKeySetupDerivesTheSecureKey() throws Exception {
        TransKeyCipher cipher = new TransKeyCipher("SEED");
        cipher.setSecureKeyWithPBKDF("pw".getBytes(), "salt".getBytes(), null, 2);
        assertArrayEquals(PBKDF.pbkdf2("HmacSHA256", "pw".getBytes(), "salt".getBytes(), 2, 16), cipher.getSecureKey());
    }

    /**
     * An argument of 31 must be rejected with IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void pbkdf64RefusesAnExponentThatOverflows() throws Exception {
        new Pbkdf64KeyDerivation().initFromPassword("pw", 31);
    }

    /**
     * Runs the same check on the base derivation class; the anonymous subclass only supplies a
     * transformation string so that an instance can be created.
     */
    @Test(expected = IllegalArgumentException.class)
    public void pbkdfRefusesAnExponentThatOverflows() throws Exception {
        new PbkdfKeyDerivation() {
            @Override
            public String getCipherTransformation() {
                return "AES/CBC/PKCS5Padding";
            }
        }.initFromPassword("pw", 31);
    }

    /**
     * A string that is not a key must make each of the three RSA entry points return null instead
     * of throwing.
     */
    @Test
    public void rsaWrapOfAMalformedKeyGivesNoData() {
        assertNull(RsaHelper.encryptAndWrap("not a key", "seed", new byte[16]));
        assertNull(RsaHelper.encrypt("not a key", "seed", new byte[16], new byte[16]));
        assertNull(RsaEncryptor.encryptRsa("not a key", "seed", new byte[16]));
    }

    /**
     * The wrapper returns the application's Vibrator for every service name, so Utils.vibrate acts
     * on the shadowed one. Zero intensity, zero length and negative length must all leave it idle,
     * and intensity 100 with length 30 must vibrate for 30 ms.
     */
    @Test
    public void vibrateWithNoIntensityOrLengthDoesNotVibrate() {
        Context app = RuntimeEnvironment.getApplication();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return vibrator;
            }
        };
        Utils.vibrate(context, 0, 30);
        Utils.vibrate(context, 100, 0);
        Utils.vibrate(context, 100, -5);
        assertFalse(shadowOf(vibrator).isVibrating());
        Utils.vibrate(context, 100, 30);
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }
}
