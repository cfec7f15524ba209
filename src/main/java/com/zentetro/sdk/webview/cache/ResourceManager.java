/*
 * Starts saving every resource string listed in a WebResourceModel through the shared
 * WebviewResourceMappingHelper, handing it this class's thread pool. Results are not awaited, and
 * failures are only logged.
 */
package com.zentetro.sdk.webview.cache;

import android.content.Context;
import android.util.Log;

import com.zentetro.sdk.data.response.WebResourceModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceManager {
    private static final String TAG = "ResourceManager";
    /**
     * A cached pool makes new threads as tasks arrive and reuses idle ones; nothing here shuts it
     * down.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public void initWebResource(Context context, WebResourceModel webResourceModel) {
        downLoadResource(webResourceModel);
    }

    public void downLoadResource(WebResourceModel webResourceModel) {
        List<String> resourceList = webResourceModel.getResource();
        WebviewResourceMappingHelper helper = WebviewResourceMappingHelper.getInstance();

        // Each entry gets its own callback, and the method returns without waiting for any of
        // them.
        for (String resourceData : resourceList) {
            helper.saveWebResourceFile(resourceData, executorService, new ResourceCallback() {
                @Override
                public void onSuccess(String result) {
                    // 성공
                }

                // The captured loop variable lets the log name the exact resource that failed.
                @Override
                public void onFailure() {
                    // 실패
                    Log.e(TAG, "Error downloading resource: " + resourceData);
                }
            });
        }
    }
}
