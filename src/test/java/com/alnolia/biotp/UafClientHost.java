package com.alnolia.biotp;

import com.dalronia.certmanager.AndroidKeyStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.alnolia.dorvelix.authenticator.asm.api.ASMProcessorActivity;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.ui.UserLocalVerificationActivity;
import com.alnolia.dorvelix.fidoclient.MainActivity;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test host for the BIOTP / FIDO jobs: the device's "AndroidKeyStore" (the JVM has none), HTTP to
 * the RP server stand-in, and the framework's part in the in-app FIDO client: each Activity of the
 * chain (fidoclient.MainActivity, ASMProcessorActivity, UserLocalVerificationActivity) is started on
 * the intent its caller started, and its result handed back to that caller.
 */
public final class UafClientHost {
    private static Signature signer;
    private final Activity act;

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

    /** Drops the ASM and authenticator database singletons, so each test starts with empty databases. */
    public static void freshDatabases() throws Exception {
        for (Class<?> c : new Class<?>[]{ASMDBHelper.class, AuthDBHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("dbHelper");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A device with a device id, its key store and no authenticator data yet. */
    public static void freshDevice(Context context) throws Exception {
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        AndroidKeyStoreStandIn.install();
        freshDatabases();
    }

    public UafClientHost(Activity act) throws Exception {
        this.act = act;
        freshDevice(act);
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

    public static void idleUntilFinished(Activity a) throws InterruptedException {
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(a.getClass().getSimpleName() + " finished", a.isFinishing());
    }

    /** Runs the ASM on the caller's next request, with local verification when the ASM starts it. */
    public static void answerNext(Activity caller) throws Exception {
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

    /**
     * Starts the client on the intent this app started it with (the app is its caller, signed with
     * the test certificate), and runs discovery (GetInfo, GetRegistrations) until it is back in front.
     */
    public static MainActivity startClient(Intent in) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, in);
        MainActivity client = c.get();
        PackageInfo info = shadowOf(client.getPackageManager()).getInternalMutablePackageInfo(client.getPackageName());
        if (signer == null) {
            signer = new Signature(mirae.BiotpCrypto.certificate().getEncoded());
        }
        info.signatures = new Signature[]{signer};
        shadowOf(client).setCallingPackage(client.getPackageName());
        c.setup();
        answerNext(client); // GetInfo
        while (!ASMManager.isGetAppRegistration()) {
            answerNext(client); // GetRegistrations, one per authenticator
        }
        c.pause().resume(); // back in front: the request is dispatched
        return client;
    }

    /** The in-app client's result to the launch the app made last, through its ASM and local verification. */
    public Intent answer() throws Exception {
        MainActivity client = startClient(shadowOf(act).getNextStartedActivityForResult().intent);
        answerNext(client); // Register or Authenticate, through UserLocalVerificationActivity
        idleUntilFinished(client);
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        return shadowOf(client).getResultIntent();
    }
}
