/*
 * Callback contract for the voice client, reporting status changes, raw audio frames, recognized
 * text, parsed commands with intent, errors and log lines.
 */
package com.zentetro.sdk.stt.inside;

import com.zentetro.sdk.stt.inside.conf.InsideConst;
import com.kt.gigagenie.inside.network.grpc.model.Payload;

import org.json.JSONObject;

public interface OnInsideListener {
    void onChangeStatus(InsideConst.Status status);
    void onVoice(short[] voice, int sampleSize);
    void onVoiceResult(String text);
    void onCommand(Payload payload, String firstKey, JSONObject params, String intent);
    void onError(int code, String message);
    void onLog(String logMsg);
}
