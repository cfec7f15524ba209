package com.zenvatra.saib.core;

/** What the scraping engine reports of a task it runs. */
public interface KWJSEventCallback {
    void onProgress(int progressQty, String progressMsg, String taskId);

    void onTrash(String taskId);

    /** base64Result: the task's result JSON, base64. */
    void onSuccess(String base64Result, String taskId);

    void onError(String message, String taskId);

    /** Asks the app for input (captcha, SMS ...); returns its answer or a queued marker. */
    String onInterAction(String action, String message, String taskId);
}
