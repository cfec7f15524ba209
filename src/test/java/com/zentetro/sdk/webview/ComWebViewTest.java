/*
 * Checks that a page action sent through ComWebView's JavaScript bridge reaches the view's
 * listener and that gocall opens the dialer. It also checks that a back press reports goClose.
 */
package com.zentetro.sdk.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zentetro.sdk.webview.action.WebActionBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComWebViewTest {

    @Test
    public void pageActionsReachTheListenerAndGocallDials() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComWebView webView = new ComWebView(activity);
        List<String> actions = new ArrayList<>();
        webView.addListener(info -> actions.add(info.getActionCode()));

        // The bridge is fetched from the shadow under the interface name the view registers, then
        // called directly as page script would call it.
        WebActionBridge bridge = (WebActionBridge) shadowOf(webView).getJavascriptInterface("ZentetroInterface");
        bridge.callAction("gocall", "{\"_data\":\"0212345678\"}");
        webView.onBackPress();

        assertEquals(List.of("gocall", "goClose"), actions);
        // The dial intent carries the number from the _data field as a tel URI.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
    }
}
