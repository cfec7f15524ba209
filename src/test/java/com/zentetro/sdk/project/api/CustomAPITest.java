/*
 * Exercises CustomAPI's version check and menu DB upload against three servers: a
 * VoiceServiceStandIn, an unreachable port, and a local HttpServer that delays its body. setUp
 * initialises ZentetroSDK with one callback that turns each result into a code:value string in
 * results, then initialises CustomAPI. Each test points ZentetroConfig.serviceUrl at its target
 * before calling, and waitFor idles the main looper until enough strings have arrived. tearDown
 * clears the engine and stops the service.
 */
package com.zentetro.sdk.project.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zentetro.sdk.ZentetroConfig;
import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.core.ZentetroEngine;
import com.zentetro.sdk.data.response.ErrorData;
import com.zentetro.sdk.project.data.response.AppVersionResponse;
import com.zentetro.sdk.project.db.DBHelper;
import com.zentetro.sdk.project.db.DBHelperTest;
import com.zentetro.standin.VoiceServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CustomAPITest {
    private VoiceServiceStandIn service;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = new VoiceServiceStandIn();
        Context context = RuntimeEnvironment.getApplication();
        ZentetroSDK.getInstance().init(context, new ZentetroEngine.Callback() {
            @Override
            public void onResult(int code, Object data) {
                // A version response records its result flag, an error records its ErrorData code,
                // and the menu-insert code records saved. Any other result is dropped, so an
                // unexpected code shows up only as a missing entry.
                if (data instanceof AppVersionResponse) results.add(code + ":" + ((AppVersionResponse) data).getResultYN());
                else if (data instanceof ErrorData) results.add(code + ":" + ((ErrorData) data).getCode());
                else if (code == CustomAPI.CODE.API_INS_MENU_INFO) results.add(code + ":saved");
            }
        });
        CustomAPI.getInstance().init();
    }

    @After
    public void tearDown() {
        ZentetroSDK.getInstance().clearEngine();
        service.stop();
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, idling the main looper each round. On
     * timeout it returns quietly, and it does no extra idle at the end.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void checkAppVersionTellsWhetherTheServiceHasTheMenuDb() throws Exception {
        ZentetroConfig.serviceUrl = service.url();
        Context context = RuntimeEnvironment.getApplication();
        DBHelperTest.createMenuDb(context);

        // The sequence is check, upload, check. The first check gives N because the service has no
        // DB for this version, the upload gives saved, and the second check gives Y. Each waitFor
        // lets one result land before the next call, which fixes the order in results.
        CustomAPI.getInstance().checkAppVersion("20240101");
        waitFor(1);
        CustomAPI.getInstance().uploadMenuDB("20240101", new DBHelper().getDBPath(context));
        waitFor(2);
        CustomAPI.getInstance().checkAppVersion("20240101");
        waitFor(3);
        assertEquals(List.of("1003:N", "1004:saved", "1003:Y"), results);
    }

    @Test
    public void unreachableServiceIsReportedAsError() throws Exception {
        // Nothing listens on this loopback port, so the check ends as 999 carrying ErrorData code
        // 1003.
        ZentetroConfig.serviceUrl = "http://127.0.0.1:1";
        CustomAPI.getInstance().checkAppVersion("20240101");
        waitFor(1);
        assertEquals(List.of("999:1003"), results);
    }

    @Test
    public void mainThreadRunsOnWhileTheResponseBodyIsStillArriving() throws Exception {
        byte[] body = "{\"success\":true,\"body\":{\"result_yn\":\"N\"}}".getBytes(StandardCharsets.UTF_8);
        CountDownLatch sendBody = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the request, sends headers with the full body length and flushes them, then holds
        // the body until the latch opens or 3 seconds pass.
        slow.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.flush();
            try {
                sendBody.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body);
            out.close();
        });
        slow.start();
        try {
            ZentetroConfig.serviceUrl = "http://127.0.0.1:" + slow.getAddress().getPort();
            CustomAPI.getInstance().checkAppVersion("20240101");

            // While the headers are in and the body is held back, the main looper must not block.
            long start = System.nanoTime();
            // When nothing on the main looper waits for the body, twenty rounds of idle plus a 25
            // ms sleep take about 500 ms. If the body were read on the main thread, idle would
            // block until the 3-second await expires, pushing mainBusyMs past the 2000 ms limit.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            long mainBusyMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            // The body is released only after the timing is taken, and then the single N result
            // arrives.
            sendBody.countDown();
            waitFor(1);

            assertTrue("main thread held for " + mainBusyMs + " ms", mainBusyMs < 2000);
            assertEquals(List.of("1003:N"), results);
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            slow.stop(0);
        }
    }
}
