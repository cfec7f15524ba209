/*
 * Downloads a URL on the caller's executor into cacheDir/webresource under the last segment of the
 * URL path, then reports the saved path or a failure through the callback on that executor thread.
 */
package com.zentetro.sdk.webview.cache;

import com.zentetro.sdk.ZentetroSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * 웹 리소스를 내려받아 캐시 폴더(webresource/파일명)에 저장한다.
 */
public class WebviewResourceMappingHelper {
    private static final WebviewResourceMappingHelper INSTANCE = new WebviewResourceMappingHelper();

    public static WebviewResourceMappingHelper getInstance() {
        return INSTANCE;
    }

    public void saveWebResourceFile(String resourceUrl, ExecutorService executorService, ResourceCallback callback) {
        executorService.execute(() -> {
            try {
                File dir = new File(ZentetroSDK.getInstance().getContext().getCacheDir(), "webresource");
                if (!dir.exists() && !dir.mkdirs()) throw new java.io.IOException("no cache dir");
                // Files are named only by their last path segment, so two URLs ending in the same
                // name write to one file.
                File file = new File(dir, new File(new URL(resourceUrl).getPath()).getName());
                HttpURLConnection connection = (HttpURLConnection) new URL(resourceUrl).openConnection();
                try {
                    // Any status other than 200 counts as failure; the error stream is closed so
                    // the connection can be released.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        InputStream err = connection.getErrorStream();
                        if (err != null) err.close();
                        callback.onFailure();
                        return;
                    }
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                } finally {
                    // Runs on every exit; onFailure for a bad status is called before it, and
                    // onSuccess after it.
                    connection.disconnect();
                }
                callback.onSuccess(file.getPath());
            } catch (Exception e) {
                // Every exception becomes onFailure.
                callback.onFailure();
            }
        });
    }
}
