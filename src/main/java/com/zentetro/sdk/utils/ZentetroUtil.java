/*
 * Static helpers for unit conversion, stack-trace text, resolving server paths against
 * ZentetroConfig.serviceUrl, reading bundled TTS text from assets, and building a device-info JSON
 * string.
 */
package com.zentetro.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

import com.zentetro.sdk.ZentetroConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZentetroUtil {

    public static int convertDPtoPX(Context context, int dp) {
        // The cast truncates: 10 dp at density 2.625 gives 26.25, returned as 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String getExceptionLog(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** A path from the server is taken under the service address; a full address is kept. */
    public static String getUrl(String url) {
        // The scheme check is case-sensitive; url api/x gives serviceUrl + /api/x, and /api/x
        // gives the same result without doubling the slash.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return ZentetroConfig.serviceUrl + (url.startsWith("/") ? "" : "/") + url;
    }

    /** TTS audio bundled in assets/tts/NAME (base64 text), or "" when there is none. */
    public static String loadTTSBinary(Context context, String name) {
        try (java.io.InputStream in = context.getAssets().open("tts/" + name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Any failure, including a missing asset, yields an empty string instead of an
            // exception.
            return "";
        }
    }

    public static String getDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("os", "android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            json.put("appId", context.getPackageName());
        } catch (JSONException e) {
            // Only logged; the keys put before the failure are still returned.
            Logger.error(e);
        }
        return json.toString();
    }
}
