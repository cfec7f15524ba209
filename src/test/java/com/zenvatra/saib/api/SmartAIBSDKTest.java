/*
 * Runs SmartAIBSDK jobs against a local HttpServer that serves step scripts and the pages those
 * steps fetch, and checks the key and certificate helpers the SDK exposes. setUp starts the
 * server, points KWJS_SCRIPT_URL at its scripts path and initialises the SDK. tearDown destroys
 * the SDK and stops the server. A job's MODULE and FCODE select the script at
 * scripts/MODULE/FCODE.json, whose steps are requested in order and logged in calls. Results come
 * back through callbacks, which waitFor collects while idling the main looper.
 */
package com.zenvatra.saib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartAIBSDKTest {

    private HttpServer site;
    private final List<String> calls = new ArrayList<>();
    /**
     * The /slow handler opens this latch when its request arrives, so the cancel test knows the
     * job is inside a step.
     */
    private final java.util.concurrent.CountDownLatch slowStarted = new java.util.concurrent.CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The BANK script posts a form whose id field is the {LOGINID} placeholder, then fetches
        // the account list. The SLOW script puts the delayed page before that same account fetch.
        serve("/scripts/1/BANK.json", "{\"steps\":[{\"url\":\"/login\",\"method\":\"POST\",\"form\":{\"id\":\"{LOGINID}\"}},{\"url\":\"/accounts\"}]}");
        serve("/login", "{\"ok\":true}");
        serve("/accounts", "{\"accounts\":[{\"no\":\"110-1\",\"balance\":5000}]}");
        serve("/scripts/1/SLOW.json", "{\"steps\":[{\"url\":\"/slow\"},{\"url\":\"/accounts\"}]}");
        // Holds the response for 800 ms, giving the cancel test a window while the first step is
        // in flight. This handler does not log to calls.
        site.createContext("/slow", ex -> {
            slowStarted.countDown();
            try {
                Thread.sleep(800);
            } catch (InterruptedException ignored) {
            }
            byte[] b = "{}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        site.start();
        SmartAIBSDKSettings settings = new SmartAIBSDKSettings("access", "shared");
        settings.set("KWJS_SCRIPT_URL", "http://127.0.0.1:" + site.getAddress().getPort() + "/scripts/");
        SmartAIBSDK.initialize(settings, RuntimeEnvironment.getApplication());
    }

    /**
     * Logs each request as its method and path, plus the request body after a question mark if
     * there is one, so a posted form shows as POST /login?id=kim. calls is locked because the
     * handlers run on a server thread, not the test thread.
     */
    private void serve(String path, String body) {
        site.createContext(path, ex -> {
            String query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (calls) {
                calls.add(ex.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query));
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
    }

    @After
    public void tearDown() {
        SmartAIBSDK.destroy();
        site.stop(0);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each round, then
     * idles once more. On timeout it returns quietly.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only callbacks of type 1 are collected. LOGINID kim is the value that fills the {LOGINID}
     * placeholder in the login step.
     */
    private AIBScrapping bankJob(List<AIBResult> results) throws Exception {
        AIBScrapping job = new AIBScrapping(RuntimeEnvironment.getApplication(), (type, result) -> {
            if (type == 1) {
                results.add(result);
            }
        });
        job.put("FCODE", "BANK");
        job.put("MODULE", "1");
        job.put("LOGINID", "kim");
        return job;
    }

    @Test
    public void runsAJobScriptAgainstTheLocalSite() throws Exception {
        List<AIBResult> results = new ArrayList<>();
        SmartAIBSDK.run(bankJob(results));
        waitFor(results, 1);

        assertEquals(1, results.size());
        // The result JSON carries RESULT, and under DATA the body of the last step: here the
        // account list with balance 5000.
        JSONObject out = new JSONObject(results.get(0).getResult());
        assertEquals("SUCCESS", out.getString("RESULT"));
        assertEquals(5000, out.getJSONObject("DATA").getJSONArray("accounts").getJSONObject(0).getInt("balance"));
        assertTrue(calls.toString(), calls.contains("POST /login?id=kim"));
    }

    @Test
    public void runMultiHandsBackEveryResult() throws Exception {
        List<ArrayList<AIBResult>> done = new ArrayList<>();
        List<AIBResult> ignored = new ArrayList<>();
        // Both jobs share one throwaway list, because the test checks only that onResult fires
        // once holding both results.
        SmartAIBSDK.runMulti(Arrays.asList(bankJob(ignored), bankJob(ignored)), new AIBMultiEvents() {
            @Override
            public void onProgress(int type, AIBResult result) {
            }

            @Override
            public void onResult(ArrayList<AIBResult> results) {
                done.add(new ArrayList<>(results));
            }
        }, 10000);
        waitFor(done, 1);
        assertEquals(1, done.size());
        assertEquals(2, done.get(0).size());
    }

    @Test
    public void cancelStopsARunningJob() throws Exception {
        List<AIBResult> results = new ArrayList<>();
        AIBScrapping job = bankJob(results);
        job.put("FCODE", "SLOW");
        SmartAIBSDK.run(job);
        // Cancelling only after the slow handler has started ensures the job is mid-script. The
        // result must be FAIL with ECODE CANCEL, and the following account step must never be
        // requested.
        assertTrue(slowStarted.await(5, java.util.concurrent.TimeUnit.SECONDS));
        SmartAIBSDK.cancel();
        waitFor(results, 1);
        JSONObject out = new JSONObject(results.get(0).getResult());
        assertEquals("FAIL", out.getString("RESULT"));
        assertEquals("CANCEL", out.getString("ECODE"));
        synchronized (calls) {
            assertFalse(calls.toString(), calls.contains("GET /accounts"));
        }
    }

    @Test
    public void aCopyTakesItsOwnJsonAndTaskIdAndEncodesNothingAgain() throws Exception {
        // The job starts from JSON whose ENC_FIELDS entry describes how LOGINPW is encoded. fields
        // keeps ENC_FIELDS as the first build() leaves it.
        AIBScrapping job = new AIBScrapping(RuntimeEnvironment.getApplication(), "{\"FCODE\":\"BANK\",\"LOGINPW\":\"pw\","
                + "\"ENC_FIELDS\":{\"LOGINPW\":{\"ENC_TYPE\":\"SEED128\",\"ENC_PARAM\":\"key\"}}}");
        String fields = new JSONObject(new String(job.build())).getJSONObject("ENC_FIELDS").toString();

        AIBScrapping copy = new AIBScrapping(job);

        // Building the copy, or building the original again, must leave ENC_FIELDS unchanged, so
        // neither the copy constructor nor build() may encode the password a second time. The copy
        // still gets its own task id.
        assertEquals(fields, new JSONObject(new String(copy.build())).getJSONObject("ENC_FIELDS").toString());
        assertEquals(fields, new JSONObject(new String(job.build())).getJSONObject("ENC_FIELDS").toString());
        assertNotEquals(job.getTaskId(), copy.getTaskId());
    }

    @Test(expected = AIBException.class)
    public void runMultiRefusesAnEmptyList() throws Exception {
        // An empty job list is rejected with AIBException before the events object would be used,
        // so null is passed for it.
        SmartAIBSDK.runMulti(new ArrayList<>(), null, 1000);
    }

    @Test
    public void aMissingScriptEndsInAFailure() throws Exception {
        List<AIBResult> results = new ArrayList<>();
        AIBScrapping job = bankJob(results);
        job.put("FCODE", "NOSUCH");
        SmartAIBSDK.run(job);
        waitFor(results, 1);
        assertEquals("FAIL", new JSONObject(results.get(0).getResult()).getString("RESULT"));
    }

    @Test
    public void splitThenMergeGivesTheKeyBack() throws Exception {
        List<AIBResult> split = new ArrayList<>();
        // splitKey and mergeKey return null once the work has started and report through the
        // callback. The FIRST and SECOND parts from the split go straight into the merge, which
        // must give back the original hex key. A key that cannot be split returns an error string
        // directly.
        assertNull(SmartAIBSDK.splitKey(RuntimeEnvironment.getApplication(), "00112233445566778899aabbccddeeff",
                (type, r) -> { if (type == 1) split.add(r); }));
        waitFor(split, 1);
        JSONObject parts = new JSONObject(split.get(0).getResult());

        List<AIBResult> merged = new ArrayList<>();
        assertNull(SmartAIBSDK.mergeKey(RuntimeEnvironment.getApplication(), parts.getString("FIRST"),
                parts.getString("SECOND"), (type, r) -> { if (type == 1) merged.add(r); }));
        waitFor(merged, 1);
        assertEquals("00112233445566778899aabbccddeeff", new JSONObject(merged.get(0).getResult()).getString("KEY"));
        assertEquals("ERROR: key wrong", SmartAIBSDK.splitKey(RuntimeEnvironment.getApplication(), "", (t, r) -> { }));
    }

    @Test
    public void aesKeywrapUnwrapsUnderTheKek() throws Exception {
        byte[] kek = new byte[16];
        Arrays.fill(kek, (byte) 7);
        // The KEK is set on a fresh settings object rather than the one passed to initialize, and
        // AESKeywrap is expected to use it.
        new SmartAIBSDKSettings("access", "shared").set("KWJS_KEK", Base64.encodeToString(kek, Base64.NO_WRAP));
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 3);
        String wrapped = SmartAIBSDK.AESKeywrap(key);

        // Unwrapping with the JCE AESWrap cipher under the same KEK must give back the original
        // key bytes.
        Cipher unwrap = Cipher.getInstance("AESWrap");
        unwrap.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
        assertTrue(Arrays.equals(key, unwrap.unwrap(Base64.decode(wrapped, Base64.NO_WRAP), "AES", Cipher.SECRET_KEY).getEncoded()));
    }

    @Test
    public void generateRSAKeyKeepsThePrivateKey() {
        // The public key bytes are returned, the private key remains retrievable under the alias,
        // and an empty alias returns null.
        byte[] pub = SmartAIBSDK.generateRSAKey("k1");
        assertNotNull(pub);
        assertEquals("RSA", SmartAIBSDK.getRSAKey("k1").getAlgorithm());
        assertNull(SmartAIBSDK.generateRSAKey(""));
    }

    @Test
    public void checkCertPasswordIsFalseWithoutACertificateOrAfterDestroy() {
        // A missing certificate path and a destroyed SDK both give false rather than an exception,
        // and tearDown then calls destroy a second time.
        assertFalse(SmartAIBSDK.checkCertPassword("/nonexistent/NPKI/cert", "pw"));
        SmartAIBSDK.destroy();
        assertFalse(SmartAIBSDK.checkCertPassword("/nonexistent/NPKI/cert", "pw"));
    }
}
